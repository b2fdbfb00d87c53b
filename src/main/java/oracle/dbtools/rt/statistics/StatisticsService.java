/*
 * Holds only the metadata for the runtime's statistics endpoint; the class cannot be instantiated.
 */
package oracle.dbtools.rt.statistics;

import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestHandlerMetaData;

/**
 * The statistics of the runtime's requests.
 */
public abstract class StatisticsService
{
  /**
   * A GET of "_/statistics" that requires the secure REST service configuration.
   */
  public static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData.builder( "_/statistics", HttpMethod.GET ).securityConfig( SecurityConfigs.SECURE_REST_SERVICE ).build();

  private StatisticsService()
  {
  }
}
