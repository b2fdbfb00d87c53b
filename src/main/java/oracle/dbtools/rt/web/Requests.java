/*
 * Adapts servlet requests into RequestEntity objects and offers static helpers that reach back to
 * the servlet request for sessions, form fields, logging and body-type checks. Every helper casts
 * the entity to the private Request class, so it works only with entities made here. A Request
 * copies the servlet headers once, when it is built, and adds the path and, for a user who is not
 * anonymous, the user name. Derived requests from principal and forward build a new Request over
 * the same servlet request. A static switch decides whether SECURE resources reject plain HTTP.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.common.diagnostics.Diagnostics;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.AnonymousPrincipal;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;

/**
 * The requests of the RESTful side, made from servlet requests.
 */
public final class Requests
{
  /**
   * The request as it is seen below the context root: its base is the context root's URL, its
   * path the path info, its principal anonymous with the database pool of the request (the
   * jdbcPrincipal attribute).
   */
  public static RequestEntity request( HttpServletRequest request ) throws IOException
  {
    // The database pool comes from a request attribute. Without it the principal is wholly
    // anonymous; with it the pool is kept as the second principal.
    JDBCPrincipal jdbc = (JDBCPrincipal) request.getAttribute( "jdbcPrincipal" );
    CompoundPrincipal principal = jdbc == null ? CompoundPrincipal.anonymous() : CompoundPrincipal.compound( AnonymousPrincipal.ANONYMOUS, jdbc );
    String path = request.getPathInfo() == null ? "" : request.getPathInfo();
    // Path info /a/b becomes a/b, and missing path info becomes the empty path; such a request
    // always keeps its body.
    return new Request( request, request.getMethod(), path.startsWith( "/" ) ? path.substring( 1 ) : path, principal, true );
  }

  /**
   * When false, resources that need a secure channel are served over any.
   */
  public static void verifyTransport( boolean verify )
  {
    // The flag is static and volatile, so it applies to all requests at once and other threads see
    // a change.
    verifyTransport = verify;
  }

  public static void log( RequestEntity request, CharSequence message )
  {
    // Logging is skipped when no Diagnostics service is registered.
    Diagnostics diagnostics = ServiceLocator.acquire( Diagnostics.class );
    if( diagnostics != null )
    {
      diagnostics.diagnosticContext( servletRequest( request ) ).log( message );
    }
  }

  /**
   * The request made by the user; the principals that were not the user's stay.
   */
  public static RequestEntity principal( RequestEntity request, CompoundPrincipal user )
  {
    // The headers are rebuilt, so the user header then carries the new user's name.
    Request r = (Request) request;
    return new Request( r.servlet, r.method, r.path, r.principal.identifiedAs( user ), r.hasBody );
  }

  /**
   * A GET, without body, of another path of the context.
   */
  public static RequestEntity forward( RequestEntity request, String relativePath, boolean get, Object unused )
  {
    Request r = (Request) request;
    // With get false the method and body are kept from the original; the path is always replaced
    // by relativePath.
    return new Request( r.servlet, get ? HttpMethod.GET.method() : r.method, relativePath, r.principal, !get && r.hasBody );
  }

  /**
   * The URL that relative links of the entity resolve against: a request's own URL; null for
   * others.
   */
  public static String documentBase( Entity entity )
  {
    return entity instanceof RequestEntity ? ( (RequestEntity) entity ).base() + ( (RequestEntity) entity ).path() : null;
  }

  public static FormFields formFields( RequestEntity request )
  {
    // Parameters come from the servlet, which merges the query string with the parameters of a
    // form body.
    return new FormFields( servletRequest( request ).getParameterMap() );
  }

  public static boolean isHtmlForm( RequestEntity request )
  {
    ContentType type = request.contentType();
    // Parameters such as charset are ignored; only the type and subtype are compared.
    return type != null && type.matches( ContentType.contentType( "application/x-www-form-urlencoded" ) );
  }

  public static Object sessionAttribute( RequestEntity request, String name )
  {
    // Reads with getSession(false), so that reading never creates a session.
    HttpSession session = servletRequest( request ).getSession( false );
    return session == null ? null : session.getAttribute( name );
  }

  public static void sessionAttribute( RequestEntity request, String name, Object value )
  {
    // Writing creates a session when there is none.
    servletRequest( request ).getSession( true ).setAttribute( name, value );
  }

  public static void invalidateSession( RequestEntity request )
  {
    HttpSession session = servletRequest( request ).getSession( false );
    if( session != null )
    {
      session.invalidate();
    }
  }

  /**
   * The new session was made after the old one was invalidated, so its id is new; its cookie is
   * the container's own, sent HttpOnly.
   */
  public static void secure( RequestEntity request, HttpServletResponse response )
  {
    servletRequest( request ).getSession( true );
  }

  public static HttpServletRequest servletRequest( RequestEntity request )
  {
    return ( (Request) request ).servlet;
  }

  /**
   * Throws 415 when the request's body is not of one of the types.
   */
  public static void acceptable( RequestEntity request, CharSequence... mediaTypes )
  {
    // Each string is parsed, so callers may pass plain strings such as ContentTypes.JSON.
    ContentType[] types = new ContentType[mediaTypes.length];
    for( int i = 0; i < types.length; i++ )
    {
      types[i] = ContentType.contentType( mediaTypes[i] );
    }
    acceptable( request.contentType(), types );
  }

  public static void acceptable( RequestEntity request, ContentType... acceptable )
  {
    acceptable( request.contentType(), acceptable );
  }

  /**
   * @throws WebException 415 when the content type is none of the acceptable ones.
   */
  public static void acceptable( ContentType contentType, ContentType... acceptable )
  {
    // A request without a body type, such as one forwarded as GET, always fails with 415.
    if( contentType == null || !contentType.matches( acceptable ) )
    {
      throw WebException.webException( HttpStatusCode.UNSUPPORTED_MEDIA_TYPE );
    }
  }

  private Requests()
  {
  }

  /**
   * Starts true, so secure channels are enforced until verifyTransport(false) is called.
   */
  private static volatile boolean verifyTransport = true;

  /**
   * Keeps the servlet request it was made from, and the helpers above read it back through
   * servletRequest.
   */
  private static final class Request implements RequestEntity
  {
    Request( HttpServletRequest servlet, String method, String path, CompoundPrincipal principal, boolean hasBody )
    {
      this.servlet = servlet;
      this.method = method;
      this.path = path;
      this.principal = principal;
      this.hasBody = hasBody;
      EntityHeadersBuilder headers = Entities.headers();
      // Every value of every header is kept under the name the container reports. A null
      // enumeration, which containers may return, is treated as no headers.
      for( Enumeration<String> names = servlet.getHeaderNames(); names != null && names.hasMoreElements(); )
      {
        String name = names.nextElement();
        headers.header( name, Collections.list( servlet.getHeaders( name ) ) );
      }
      // Adds the runtime's path header, carrying the path below the context root.
      headers.header( "X-APEX-PATH", path );
      // Anonymous users get no user header.
      if( !( principal.primary() instanceof AnonymousPrincipal ) )
      {
        headers.header( "X-APEX-USER", principal.getName() );
      }
      this.headers = headers.build();
    }

    @Override
    public InputStream body() throws IOException
    {
      // A request without a body, such as a forwarded GET, reads as an empty stream.
      return hasBody ? servlet.getInputStream() : StreamCopy.emptyStream();
    }

    @Override
    public EntityHeaders headers()
    {
      return headers;
    }

    /**
     * Closing does nothing and leaves the servlet input stream open.
     */
    @Override
    public void close() throws IOException
    {
    }

    @Override
    public String base()
    {
      String scheme = servlet.getScheme();
      int port = servlet.getServerPort();
      boolean standard = ( "http".equals( scheme ) && port == 80 ) || ( "https".equals( scheme ) && port == 443 );
      return scheme + "://" + servlet.getServerName() + ( standard ? "" : ":" + port ) + servlet.getContextPath() + "/";
    }

    @Override
    public String path()
    {
      return path;
    }

    @Override
    public String method()
    {
      return method;
    }

    @Override
    public CompoundPrincipal principal()
    {
      return principal;
    }

    @Override
    public ContentType contentType()
    {
      // Parsed again from the servlet's Content-Type on each call, and null when the request has
      // no body.
      return hasBody && servlet.getContentType() != null ? ContentType.contentType( servlet.getContentType() ) : null;
    }

    @Override
    public void verifySecurityConstraint( SecurityConstraint constraint, LogonRealm realm )
    {
      // A request that is not HTTPS and asks for a SECURE resource gets 403 with a transport
      // reason, unless verification was switched off.
      if( SecurityConstraint.SECURE == constraint && verifyTransport && !servlet.isSecure() )
      {
        throw WebException.forbidden().reasons( Reason.reason( "transport", new oracle.dbtools.common.TranslatableMessage( "HTTPS is required" ) ) );
      }
    }

    @Override
    public String toString()
    {
      return method + " " + base() + path;
    }

    private final HttpServletRequest servlet;
    private final String method;
    private final String path;
    private final CompoundPrincipal principal;
    private final boolean hasBody;
    private final EntityHeaders headers;
  }
}
