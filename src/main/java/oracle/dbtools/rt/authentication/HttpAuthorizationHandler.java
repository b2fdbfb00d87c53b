/*
 * Turns the request's Authorization header into the name and password pair that BaseHandler holds.
 * credentials runs once, in the constructor. It gives null for a header that is absent, not Basic
 * or not decodable, so the callbacks then get no name or password.
 */
package oracle.dbtools.rt.authentication;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * Answers the callbacks of authenticators for a request; the name and password are those of its
 * Authorization: Basic header, when it has one.
 */
class HttpAuthorizationHandler extends BaseHandler
{
  HttpAuthorizationHandler( RequestEntity request )
  {
    super( request, credentials( request ) );
  }

  private static Pair<String, char[]> credentials( RequestEntity request )
  {
    EntityHeader authorization = request.headers().header( HttpHeader.AUTHORIZATION );
    String value = authorization == null ? null : authorization.value();
    // The scheme is matched ignoring case, so basic and BASIC both pass, but the single space
    // after it must be present.
    if( value == null || !value.regionMatches( true, 0, BASIC, 0, BASIC.length() ) )
    {
      return null;
    }
    try
    {
      String decoded = Text.toString( Base64.base64ToByteArray( value.substring( BASIC.length() ).trim() ) );
      int colon = decoded.indexOf( ':' );
      // Splits at the first colon only: bob:a:b gives user bob and password a:b. Decoded text with
      // no colon gives null.
      return colon == -1 ? null : Pair.pair( decoded.substring( 0, colon ), decoded.substring( colon + 1 ).toCharArray() );
    }
    catch( IllegalArgumentException e )
    {
      // Base64 that the decoder rejects with IllegalArgumentException counts as no credentials
      // rather than failing the request.
      return null;
    }
  }

  private static final String BASIC = "Basic ";
}
