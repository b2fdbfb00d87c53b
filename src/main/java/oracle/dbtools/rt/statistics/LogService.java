/*
 * Holds only the metadata for the runtime's log endpoint; the class cannot be instantiated.
 */
package oracle.dbtools.rt.statistics;

import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestHandlerMetaData;

/**
 * The log of the runtime.
 */
public abstract class LogService
{
  /**
   * A GET of "_/log" that requires the secure REST service configuration.
   */
  public static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData.builder( "_/log", HttpMethod.GET ).securityConfig( SecurityConfigs.SECURE_REST_SERVICE ).build();

  private LogService()
  {
  }
}
