/*
 * Holds only the metadata for the runtime's errors endpoint; the class cannot be instantiated.
 */
package oracle.dbtools.rt.statistics;

import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestHandlerMetaData;

/**
 * The errors of the runtime's requests.
 */
public abstract class ErrorsService
{
  /**
   * A GET of "_/errors" that requires the secure REST service configuration.
   */
  public static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData.builder( "_/errors", HttpMethod.GET ).securityConfig( SecurityConfigs.SECURE_REST_SERVICE ).build();

  private ErrorsService()
  {
  }
}
