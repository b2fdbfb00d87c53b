/*
 * Registers, as a Deleter service, a Berkeley DB class evolution mutation that deletes the stored
 * class named below at its class version 1.
 */
package oracle.dbtools.rt.resource.templates;

import com.sleepycat.persist.evolve.Deleter;

import oracle.dbtools.common.service.model.Service;

@Service (
    provides = Deleter.class
)
public class DeleteTableResource extends Deleter {
  public DeleteTableResource () {
    super ("oracle.dbtools.rt.resource.tables.TableResource", 1);
  }
  
  private static final long serialVersionUID = -9075303659918599558L;
}
