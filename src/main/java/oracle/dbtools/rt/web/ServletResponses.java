/*
 * Writes an Entity onto a servlet response. The request-level sendResponse stores any session
 * attributes, adds CORS headers when the request has an origin and the entity lacks
 * Access-Control-Allow-Origin, then passes the request path along. The path-level overload guesses
 * a missing Content-Type from the servlet MIME mapping of the Location or the request path. The
 * Entity overload copies headers, status and body onto the servlet response and flushes it.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.cors.CrossOriginResourceSharing;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;

class ServletResponses {

  /**
   * The context is used only for MIME type lookups in determineContentType.
   */
  ServletResponses( ServletContext ctx, HttpServletResponse response )
  {
    this.ctx = ctx;
    this.response = response;
  }
  
  HttpServletResponse response()
  {
    return response;
  }
  
  /**
   * Content-Type and Content-Disposition are set first by their own setters. The loop then skips
   * those two, Location, and every header whose upper-cased name starts with "X-APEX-", so the
   * internal control headers never reach the client. The remaining headers use addHeader, so each
   * value of a multi-valued header is sent.
   */
  void sendResponse( Entity response ) throws IOException
  {
    EntityHeaders headers = response.headers();
    setContentType(this.response, headers);
    setContentDisposition(this.response, headers);

    for ( String header : headers ) {
      if (!header.toUpperCase().startsWith("X-APEX-") &&
              !HttpHeader.CONTENT_TYPE.matches( header ) &&
              !HttpHeader.CONTENT_DISPOSITION.matches( header ) &&
              !HttpHeader.LOCATION.matches( header )) {
        Iterable<String> values = headers.header( header ).values();
        for ( String value : values ) {
          this.response.addHeader( header, value );
        }
      }
    }

    Version.setServerHeader(this.response);
    EntityHeader loc = headers.header( HttpHeader.LOCATION );
    if (loc != null) {
      // Location is written once with setHeader, using the first value returned by location().
      this.response.setHeader( HttpHeader.LOCATION.text(), location(response));
    }
    // The status comes from the internal X-APEX-STATUS-CODE header; without it the response's
    // current status is left unchanged.
    EntityHeader statusCode = headers.header( "X-APEX-STATUS-CODE" );
    if (statusCode != null) {
      this.response.setStatus(statusCode.intValue());
    }
    
    // Only obtain the servlet output stream when there is a body to write
    InputStream body = response.body();
    // isEmpty compares by reference, so only the exact object returned by StreamCopy.emptyStream()
    // skips fetching the output stream.
    if (!isEmpty(body)) {
      ServletOutputStream outputStream = this.response.getOutputStream();
      StreamCopy.drain(response.body(), outputStream);
    } 
    // Commits the response even when no body was written.
    this.response.flushBuffer();
  }

  /**
   * Session attributes are stored before the resource builds its entity; with a null request both
   * the session step and the request path are skipped.
   */
  void sendResponse( RequestEntity request, HasResponse resource ) throws IOException
  {
    if (request != null) {
      if (resource instanceof HasSessionAttributes) {
        storeSessionState(request, this.response, (HasSessionAttributes)resource);
      }
    }

    String requestPath = null;
    if (request != null) {
      requestPath = request.path();
    }
    String requestOrigin = CrossOriginResourceSharing.requestOrigin(request);
    Entity response = resource.response(request);
    EntityHeader allowOrigin = response.headers().header("Access-Control-Allow-Origin");
    // Responses that already carry CORS headers are left alone; otherwise CORS headers are added
    if (requestOrigin != null && allowOrigin == null) { 
      EntityHeadersBuilder corsEnabled = Entities.headers();
      corsEnabled.headers(response.headers());
      CrossOriginResourceSharing.corsEnableErrorResponseHeaders(requestOrigin, corsEnabled);
      response = Entities.entity(response.body(), corsEnabled.build());
    }
    sendResponse( requestPath, response );
  }

  void sendResponse( String requestPath, Entity response ) throws IOException
  {
    Entity withContentType = determineContentType( requestPath, response );
    sendResponse( withContentType );
  }

  /**
   * A type is guessed only when Content-Type is missing or "content/unknown", the status allows a
   * body and the body is not empty. Location takes precedence over the request path; for example,
   * with no Content-Type and a request path of "/files/report.pdf", the type is whatever the
   * container maps that name to. A guess that is still unknown is not merged. An IOException
   * becomes an internal-error WebException.
   */
  private Entity determineContentType( String requestPath, Entity entity )
  {
    try {
      EntityHeaders headers = entity.headers();

      String contentType = null;
      EntityHeader ct = headers.header( HttpHeader.CONTENT_TYPE );
      if ( ! NullOrEmpty.nullOrEmpty( ct ) ) {
        contentType = ct.value();
      }

      if ( unknown( contentType ) ) {
        HttpStatusCode sc = HttpStatusCode.statusCode( entity );
        if ( sc.hasBody() && !StreamCopy.isEmptyStream( entity.body() ) ) {
          String location = location( entity );

          if ( location != null ) {
            contentType = this.ctx.getMimeType( location );
          }
          else if ( requestPath != null ) {
            contentType = this.ctx.getMimeType( requestPath );
          }
          if ( !unknown( contentType ) ) {
            entity = Entities.merge( entity, Entities.headers( HttpHeader.CONTENT_TYPE, contentType ) );
          }
        }
      }
      return entity;
    } catch ( IOException e ) {
      throw WebException.internalError( e );
    }
  }

  
  private boolean isEmpty(InputStream body)
  {
    return StreamCopy.emptyStream() == body;
  }


  private String location( Entity entity )
  {
    EntityHeader loc = entity.headers().header( HttpHeader.LOCATION );
    String location = null;
    if ( !NullOrEmpty.nullOrEmpty( loc ) ) {
      location = loc.value();
    }
    return location;
  }
  
  /**
   * The Content-Disposition value is normalized before it is sent, and both the original and the
   * normalized values are logged at fine level; nothing is set when the header is absent or empty.
   */
  private void setContentDisposition( HttpServletResponse response, EntityHeaders headers )
  {
    String contentDisposition = null;
    EntityHeader cd = headers.header( HttpHeader.CONTENT_DISPOSITION );
    if ( !NullOrEmpty.nullOrEmpty( cd ) ) {
      contentDisposition = cd.value();
    }
    if ( contentDisposition != null ) {
      CharSequence normalized = ContentDisposition.normalize( contentDisposition );
      LOG.fine(
        "Normalized Content-Disposition from: " + contentDisposition + " to : " + normalized );
      response.setHeader( HttpHeader.CONTENT_DISPOSITION.text(), normalized.toString() );
    }
  }

  /**
   * The character encoding is applied only when a Content-Type was set.
   */
  private void setContentType( HttpServletResponse response, EntityHeaders headers )
  {
    String contentType = null;
    EntityHeader ct = headers.header( HttpHeader.CONTENT_TYPE );
    if ( !NullOrEmpty.nullOrEmpty( ct ) ) {
      contentType = ct.value();
    }
    if ( contentType != null ) {
      response.setContentType( contentType );
      Text.setCharacterEncoding( response );
    }
  }
  
  /**
   * With no attributes, the existing session is left untouched. Otherwise the session is
   * invalidated, each attribute is copied into the new session under its name, and then
   * Requests.secure is applied to the request and response.
   */
  private void storeSessionState( RequestEntity request, HttpServletResponse response, HasSessionAttributes sessionState )
  {
    AssociativeArray<String, Object> servletSession = sessionState.session();
    if (!NullOrEmpty.nullOrEmpty(servletSession)) {
      // Start from a fresh session, then copy the attributes into it
      Requests.invalidateSession(request);
      for (Iterator<String> iterator = servletSession.iterator(); iterator.hasNext();) {
        String attributeName = iterator.next();
        Requests.sessionAttribute(request, attributeName, servletSession.get(attributeName));
      }
      Requests.secure(request, response);
    }
  }
  
  private boolean unknown( String contentType )
  {
    return null == contentType || "content/unknown".equals( contentType );
  }
  
  private final ServletContext ctx;
  private final HttpServletResponse response;

  private static final Log LOG = Log.get( ServletResponses.class );

}
