/*
 * A service that returns the folder from the ConfigurationFolder singleton, asking it again on
 * every call.
 */
package oracle.dbtools.rt.home;

import java.io.File;

import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.service.model.Service;

/**
 * The configuration folder of the running application.
 */
@Service
public class Home {

  public File home() {
    return ConfigurationFolder.INSTANCE.getFolder();
  }

}
