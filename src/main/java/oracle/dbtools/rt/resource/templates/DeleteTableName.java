/*
 * Registers, as a Deleter service, a Berkeley DB class evolution mutation that deletes the stored
 * class named below at class version 0.
 */
package oracle.dbtools.rt.resource.templates;

import com.sleepycat.persist.evolve.Deleter;

import oracle.dbtools.common.service.model.Service;

@Service (
    provides = Deleter.class
)
public class DeleteTableName extends Deleter {
  public DeleteTableName () {
    super ("oracle.dbtools.rt.resource.tables.TableName", 0);
  }

  private static final long serialVersionUID = -268990583593130462L;
}
