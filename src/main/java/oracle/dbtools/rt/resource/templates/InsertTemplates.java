package oracle.dbtools.rt.resource.templates;

import oracle.dbtools.common.x3p.InsertAfter;
import oracle.dbtools.common.x3p.X3PReader;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplatesProfile;

/**
 * Inserts version 1 template elements into a version 2 module document
 */
class InsertTemplates extends InsertAfter {
  /**
   * Each reader in content is inserted after the element selected by MODULE_PATH.
   */
  public InsertTemplates (Iterable<X3PReader> content) {
    super (ResourceTemplatesProfile.MODULE_PATH, content);
  }
}
