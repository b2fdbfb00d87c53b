package oracle.dbtools.rt.resource.templates;

import com.sleepycat.persist.evolve.Renamer;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.web.SecurityConstraint;

/**
 * @deprecated Version 1 of resource templates are deprecated. The database entities is no longer required.
 *
 */
@Deprecated
@Service (
    provides = Renamer.class
)
public class MakeSecurityConstraintTopLevelClass extends Renamer {
  // Stored records of the nested class ResourceHandler$SecurityConstraint at class version 0 are
  // read as the top-level SecurityConstraint class.
  public MakeSecurityConstraintTopLevelClass () {
    super ("oracle.dbtools.rt.resource.templates.ResourceHandler$SecurityConstraint", 0, SecurityConstraint.class.getName ());
  }
  
  private static final long serialVersionUID = -3855346106718346863L;
}
