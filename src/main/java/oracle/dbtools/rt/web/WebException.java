/*
 * Represents an HTTP error as a throwable that can also answer the request itself. The static
 * factories fix the status and may attach reasons, a cause or the allowed methods, and the chained
 * setters keep adding to the same instance. response() turns the collected state into an entity
 * with an empty body whose headers carry the status, plus an Allow header for 405. getMessage()
 * joins the status code, the status message and the reasons.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;

/**
 * An HTTP error status, with the reasons for it. Its response carries the status; the page that
 * shows it is made by WebErrorResponses.
 */
public class WebException extends ResponseException
{
  /**
   * Protected, so only subclasses call it; other code goes through webException() and the named
   * factories.
   */
  protected WebException( HttpStatusCode statusCode )
  {
    this.statusCode = statusCode;
  }

  public static WebException webException( HttpStatusCode statusCode )
  {
    return new WebException( statusCode );
  }

  public static WebException notFound()
  {
    return webException( HttpStatusCode.NOT_FOUND );
  }

  public static WebException forbidden()
  {
    return webException( HttpStatusCode.FORBIDDEN );
  }

  public static WebException notAuthorized()
  {
    return webException( HttpStatusCode.UNAUTHORIZED );
  }

  public static WebException serviceUnavailable()
  {
    return webException( HttpStatusCode.SERVICE_UNAVAILABLE );
  }

  public static WebException internalError( Throwable cause )
  {
    return webException( HttpStatusCode.INTERNAL_SERVER_ERROR ).cause( cause );
  }

  public static WebException badRequest( Reason... reasons )
  {
    return webException( HttpStatusCode.BAD_REQUEST ).reasons( reasons );
  }

  public static WebException badRequest( Iterable<Reason> reasons )
  {
    WebException e = webException( HttpStatusCode.BAD_REQUEST );
    // The reasons arrive as an Iterable, so they are added to this instance's own list rather than
    // through the varargs reasons(...) setter.
    Iterables.add( e.reasons, reasons );
    return e;
  }

  /**
   * The cause's message, translatable when it is, is the reason.
   */
  public static WebException badRequest( Throwable cause )
  {
    // The reason's target is always "request". A cause that is not a TranslatableException
    // contributes its raw getMessage() wrapped as an untranslated message. The throwable itself is
    // also attached as the cause.
    return badRequest( Reason.reason( "request", cause instanceof TranslatableException ? ( (TranslatableException) cause ).getTranslatableMessage()
        : new TranslatableMessage( cause.getMessage() ) ) ).cause( cause );
  }

  public static WebException methodNotAllowed( Iterable<String> allowed )
  {
    WebException e = webException( HttpStatusCode.METHOD_NOT_ALLOWED );
    // Only this factory fills the allowed list, and response() adds an Allow header only when that
    // list is non-empty, so only a 405 ever carries one.
    Iterables.add( e.allowed, allowed );
    return e;
  }

  public HttpStatusCode statusCode()
  {
    return statusCode;
  }

  public WebException cause( Throwable cause )
  {
    // Throwable.initCause may be called at most once and throws IllegalStateException after that.
    // The check makes repeated calls keep the first cause, and it ignores null.
    if( cause != null && getCause() == null )
    {
      initCause( cause );
    }
    return this;
  }

  public WebException reasons( Reason... reasons )
  {
    // Reasons are appended in call order and duplicates are kept; getMessage() joins them in this
    // same order.
    for( Reason reason : reasons )
    {
      this.reasons.add( reason );
    }
    return this;
  }

  public Iterable<Reason> reasons()
  {
    // The list is handed out as an Iterable, in the order the reasons were added.
    return reasons;
  }

  public void publicResource( boolean isPublic )
  {
    this.publicResource = isPublic;
  }

  public boolean isPublicResource()
  {
    return publicResource;
  }

  /**
   * The status, and for 405 the methods allowed; no body.
   */
  @Override
  public Entity response( RequestEntity request ) throws IOException
  {
    EntityHeadersBuilder headers = Entities.headers().header( "X-APEX-STATUS-CODE", statusCode );
    if( !allowed.isEmpty() )
    {
      // Example: with allowed ["GET", "POST"] the header reads "Allow: GET, POST".
      headers.header( HttpHeader.ALLOW, Iterables.join( allowed, ", " ) );
    }
    return Entities.entity( StreamCopy.emptyStream(), headers.build() );
  }

  @Override
  public String getMessage()
  {
    // Example: a 400 with reasons r1 and r2 gives "400 <message>: r1, r2", each reason rendered by
    // the join. With no reasons, nothing follows the status message.
    return statusCode.statusCode() + " " + statusCode.message() + ( reasons.isEmpty() ? "" : ": " + Iterables.join( reasons, ", " ) );
  }

  private final HttpStatusCode statusCode;
  /**
   * Never null and possibly empty; filled by reasons(...) and the badRequest factories.
   */
  private final List<Reason> reasons = new ArrayList<Reason>();
  /**
   * Non-empty only for exceptions made by methodNotAllowed.
   */
  private final List<String> allowed = new ArrayList<String>();
  private boolean publicResource;

  private static final long serialVersionUID = 1L;
}
