package oracle.dbtools.rt.resource.templates;

import com.sleepycat.persist.evolve.Deleter;

import oracle.dbtools.common.service.model.Service;

/**
 * Removes the {@code roles} field from a {@link ResourceHandler}.
 * <br/><br/>
 * @deprecated Version 1 of resource templates are deprecated. The database entities is no longer required.
 */
@Deprecated
@Service (
    provides = Deleter.class
)
public class RemoveResourceHandlerRolesField extends Deleter {
  // Drops the roles field from ResourceHandler records stored at class version 0; the entity
  // itself is at version 1.
  public RemoveResourceHandlerRolesField () {
    super (ResourceHandler.class.getName (), 0, "roles");
  }
  
  private static final long serialVersionUID = -3649167592577322544L;
}
