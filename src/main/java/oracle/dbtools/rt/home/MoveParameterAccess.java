/*
 * Registers a Berkeley DB JE Renamer so that stored records of class
 * "oracle.dbtools.rt.stmt.ParameterAccess", version 0, are read as ParameterAccess under its
 * current class name.
 */
package oracle.dbtools.rt.home;

import com.sleepycat.persist.evolve.Renamer;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.ParameterAccess;

@Service(provides = Renamer.class)
public class MoveParameterAccess
extends Renamer {
  
  /*
   * PUBLIC
   */
  
  public MoveParameterAccess() {
    super("oracle.dbtools.rt.stmt.ParameterAccess", 0, ParameterAccess.class.getName());
  }
  
  /*
   * PRIVATE
   */
  
  private static final long serialVersionUID = 1L;

}
