/*
 * Adds CORS headers to the response of a simple cross-origin request. simpleRequest reads the
 * Origin header through requestOrigin and checks the dispatcher score for CORS and for its allowed
 * origins. When all of these pass, it merges in the headers that corsEnableErrorResponseHeaders
 * writes. That writer is public and static, so other code can put the same three headers into any
 * builder.
 */
package oracle.dbtools.rt.cors;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher.Score;

/**
 * Cross-origin resource sharing of simple requests: a resource that enables it answers a
 * request from an allowed origin (any, when it names none) with Access-Control-Allow-Origin.
 */
@Service
public class CrossOriginResourceSharing
{
  /**
   * The response, with the CORS headers when they apply; the same response otherwise.
   */
  public Entity simpleRequest( RequestEntity request, Entity response, Score score )
  {
    String origin = requestOrigin( request );
    // The null test comes first, so allowed never sees a null origin.
    if( origin == null || !score.isCorsEnabled() || !allowed( origin, score.originsAllowed() ) )
    {
      return response;
    }
    EntityHeadersBuilder headers = Entities.headers();
    corsEnableErrorResponseHeaders( origin, headers );
    return Entities.merge( response, headers.build() );
  }

  /**
   * The Origin header of the request, or null.
   */
  public static String requestOrigin( RequestEntity request )
  {
    EntityHeader origin = request == null ? null : request.headers().header( HttpHeader.ORIGIN );
    return origin == null ? null : origin.value();
  }

  /**
   * Echoes the request's own origin and allows credentials; Vary: Origin tells caches that the
   * response depends on that header.
   */
  public static void corsEnableErrorResponseHeaders( String origin, EntityHeadersBuilder headers )
  {
    headers.header( "Access-Control-Allow-Origin", origin );
    headers.header( "Access-Control-Allow-Credentials", "true" );
    headers.header( "Vary", "Origin" );
  }

  private static boolean allowed( String origin, Iterable<String> originsAllowed )
  {
    if( originsAllowed == null || !originsAllowed.iterator().hasNext() )
    {
      return true;
    }
    for( String allowed : originsAllowed )
    {
      // Each entry is trimmed and matched ignoring case, but the origin is used as sent, so an
      // entry ' Foo ' matches foo and does not match ' foo'.
      if( allowed.trim().equalsIgnoreCase( origin ) )
      {
        return true;
      }
    }
    return false;
  }
}
