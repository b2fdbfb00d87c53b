/*
 * Tags a dispatched resource's response with an ETag and evaluates the request's If-None-Match and
 * If-Match headers against it. The resource's version picks the tag: null skips tagging, an empty
 * string asks for a SHA-256 digest of the body, and anything else is used quoted. The result is
 * wrapped in a fixed resource, so callers get the entity already built here instead of a second
 * response.
 */
package oracle.dbtools.rt.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;

/**
 * Entity tags: the version of a resource as its ETag header, and the If-None-Match and If-Match
 * preconditions of requests.
 */
class ETags
{
  /**
   * The resource that the dispatcher found; 304 when its version is one that the request has
   * (If-None-Match), 412 when it is not the one the request needs (If-Match).
   */
  HttpResource checkPrecondition( final RequestEntity request, ResourceDispatcher dispatcher ) throws IOException
  {
    // A null score makes the dispatcher score the request itself.
    final HttpResource resource = dispatcher.dispatch( null, request );
    String version = resource.version();
    if( version == null )
    {
      return resource;
    }
    final Entity response = resource.response( request );
    // A response without a body gets no tag and skips both preconditions.
    if( response.body() == null )
    {
      return resource;
    }
    // An empty version first marks the entity with an empty ETag, which is the signal etag() needs
    // to replace it with the digest.
    final Entity tagged = version.isEmpty() ? etag( Entities.merge( response, Entities.headers( HttpHeader.ETAG, "" ) ) )
        : Entities.merge( response, Entities.headers( HttpHeader.ETAG, quote( version ) ) );
    String etag = tagged.headers().header( HttpHeader.ETAG ).value();
    EntityHeader ifNoneMatch = request.headers().header( HttpHeader.IF_NONE_MATCH );
    EntityHeader ifMatch = request.headers().header( HttpHeader.IF_MATCH );
    // Only GET is answered with 304; other methods go on even when the tag matches.
    if( ifNoneMatch != null && matches( ifNoneMatch, etag ) && ( HttpMethod.GET.equals( request.method() ) ) )
    {
      // The tagged body is closed because the 304 entity carries an empty stream instead.
      Closeables.close( tagged );
      return fixed( resource, Entities.entity( StreamCopy.emptyStream(), Entities.headers( "X-APEX-STATUS-CODE", HttpStatusCode.NOT_MODIFIED.toString(), HttpHeader.ETAG.text(), etag ) ) );
    }
    // If-Match fails with 412 unless one of its tags, or *, equals this one.
    if( ifMatch != null && !matches( ifMatch, etag ) )
    {
      Closeables.close( tagged );
      throw WebException.webException( HttpStatusCode.PRECONDITION_FAILED );
    }
    return fixed( resource, tagged );
  }

  /**
   * The entity, its empty ETag replaced by a digest of its body.
   */
  Entity etag( Entity response ) throws IOException
  {
    EntityHeader etag = response.headers().header( HttpHeader.ETAG );
    // Leaves the entity unchanged unless it has an ETag header whose value is null or empty and
    // also has a body to hash.
    if( etag == null || !( etag.value() == null || etag.value().isEmpty() ) || response.body() == null )
    {
      return response;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    InputStream body = response.body();
    try
    {
      // The whole body is read into memory and closed, so the returned entity gets a fresh stream
      // over the same bytes.
      StreamCopy.drain( body, bytes );
    }
    finally
    {
      Closeables.close( body );
    }
    byte[] content = bytes.toByteArray();
    String digest;
    try
    {
      digest = Base64.byteArrayToBase64( java.security.MessageDigest.getInstance( "SHA-256" ).digest( content ) );
    }
    catch( java.security.NoSuchAlgorithmException e )
    {
      throw new IOException( e );
    }
    return Entities.entity( new java.io.ByteArrayInputStream( content ), Entities.merge( response.headers(), Entities.headers( HttpHeader.ETAG, quote( digest ) ) ) );
  }

  private static boolean matches( EntityHeader header, String etag )
  {
    for( String value : header.values() )
    {
      for( String tag : value.split( "," ) )
      {
        String t = tag.trim();
        // Accepts *, the exact quoted tag, or its weak form: "W/\"abc\", \"x\"" matches the tag
        // "abc".
        if( t.equals( "*" ) || t.equals( etag ) || t.equals( "W/" + etag ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  private static String quote( String version )
  {
    // An already quoted version is kept: abc becomes "abc", and "abc" stays "abc".
    return version.startsWith( "\"" ) ? version : "\"" + version + "\"";
  }

  private static HttpResource fixed( final HttpResource resource, final Entity response )
  {
    // Always returns the given entity, whatever the request, and reports the original resource's
    // version.
    return new HttpResource()
    {
      @Override
      public Entity response( RequestEntity request )
      {
        return response;
      }

      @Override
      public String version()
      {
        return resource.version();
      }
    };
  }
}
