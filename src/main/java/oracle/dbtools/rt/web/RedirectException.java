/*
 * Builds 301 or 302 redirect exceptions and turns them into an empty response whose Location is
 * absolute when a request is given.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;

/**
 * A redirect; a relative location is resolved against the base of the request.
 */
public class RedirectException extends WebException
{
  public static RedirectException permanentRedirect( String location )
  {
    return new RedirectException( HttpStatusCode.MOVED_PERMANENTLY, location );
  }

  public static RedirectException temporaryRedirect( String location )
  {
    return new RedirectException( HttpStatusCode.FOUND, location );
  }

  @Override
  public Entity response( RequestEntity request ) throws IOException
  {
    String resolved = request == null ? location : URIs.resolve( URIs.create( request.base() ), location ).toString();
    // The status travels in the status-code header, and the body is empty.
    return Entities.entity( StreamCopy.emptyStream(), Entities.headers( "X-APEX-STATUS-CODE", statusCode(), HttpHeader.LOCATION, resolved ) );
  }

  public String location()
  {
    return location;
  }

  private RedirectException( HttpStatusCode status, String location )
  {
    super( status );
    this.location = location;
  }

  private final String location;

  private static final long serialVersionUID = 1L;
}
