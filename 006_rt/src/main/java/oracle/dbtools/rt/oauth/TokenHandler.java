package oracle.dbtools.rt.oauth;

import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestHandlerMetaData;

/**
 * The OAuth 2 token endpoint.
 */
public abstract class TokenHandler
{
  public static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData.builder( "oauth2/token", HttpMethod.POST ).build();

  private TokenHandler()
  {
  }
}
