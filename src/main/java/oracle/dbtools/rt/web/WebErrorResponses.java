/*
 * Creates per-request error responses and wraps them in error pages that choose a body. An error
 * page first gets the status entity from its error response, and passes it through when the status
 * has no body, is not an error, or came from a response exception other than WebException.
 * Otherwise it prefers a page supplied by the error response, and failing that builds JSON or HTML
 * that lists the reasons in the request's locales. The page also exposes the error response's
 * session attributes.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.json.JSONBuilder;
import oracle.dbtools.rt.json.JSONOptions;
import oracle.dbtools.rt.locale.LocalePreference;

/**
 * The error responses of requests, and the pages that show them: JSON when the request accepts
 * JSON and not HTML, HTML otherwise. A redirect, or a status without a body, goes out as it is.
 */
@Service
public class WebErrorResponses
{
  /**
   * A new error response for one phase of a request.
   */
  public WebErrorResponse errorResponse()
  {
    return new WebErrorResponse();
  }

  public HasResponse errorPage( final WebErrorResponse errors, final String diagnosticLog )
  {
    return new ErrorPage( errors, diagnosticLog );
  }

  /**
   * The request given to response may be null, and the locales and the format then fall back to
   * their defaults.
   */
  private static final class ErrorPage implements HasResponse, HasSessionAttributes
  {
    ErrorPage( WebErrorResponse errors, String log )
    {
      this.errors = errors;
      this.log = log;
    }

    @Override
    public Entity response( RequestEntity request ) throws IOException
    {
      Entity status = errors.response( request );
      // The status comes from the entity's status-code header, and statusCode gets null when that
      // header is absent.
      HttpStatusCode code = HttpStatusCode.statusCode( status.headers().header( "X-APEX-STATUS-CODE" ) == null ? null : status.headers().header( "X-APEX-STATUS-CODE" ).value() );
      // a response exception other than a WebException, such as an OAuth error, makes its own body
      if( !code.hasBody() || !code.isError() || ( errors.cause() != null && !( errors.cause() instanceof WebException ) ) )
      {
        return status;
      }
      InputStream gatewayPage = errors.errorContent();
      String page = StreamCopy.string( gatewayPage );
      Closeables.close( gatewayPage );
      // A nonempty page from errorContent takes precedence over the generated body and is sent as
      // text/html with the status headers.
      if( !page.isEmpty() )
      {
        return Entities.merge( Entities.entity( StreamCopy.toInputStream( page ), status.headers() ), Entities.headers( HttpHeader.CONTENT_TYPE, ContentTypes.HTML ) );
      }
      ResponseException cause = errors.cause();
      // Only a WebException carries reasons; with no cause the list is empty.
      Iterable<Reason> reasons = cause instanceof WebException ? ( (WebException) cause ).reasons() : java.util.Collections.<Reason>emptyList();
      Iterable<Locale> locales = request == null ? LocalePreference.DEFAULT : LocalePreference.preference( request );
      String body;
      String type;
      if( prefersJson( request ) )
      {
        // Each reason becomes a property named by its target, after code and message.
        JSONBuilder json = JSONBuilder.o( JSONOptions.DEFAULT_JSON_OPTIONS ).p( "code", code.statusCode() ).p( "message", code.message() );
        for( Reason reason : reasons )
        {
          json.p( reason.target(), reason.toString( locales ) );
        }
        body = JSONBuilder.render( json.build() );
        type = ContentTypes.JSON;
      }
      else
      {
        StringBuilder html = new StringBuilder( "<!DOCTYPE html><html><head><title>" ).append( code.statusCode() ).append( ' ' ).append( code.message() )
            .append( "</title></head><body><h1>" ).append( code.statusCode() ).append( ' ' ).append( code.message() ).append( "</h1><ul>" );
        for( Reason reason : reasons )
        {
          // Reason texts and the diagnostic log are HTML-escaped, so their content is shown as
          // text rather than read as markup.
          html.append( "<li>" ).append( Text.escapeHtml( reason.toString( locales ) ) ).append( "</li>" );
        }
        html.append( "</ul>" );
        if( log != null && !log.isEmpty() )
        {
          html.append( "<pre>" ).append( Text.escapeHtml( log ) ).append( "</pre>" );
        }
        body = html.append( "</body></html>" ).toString();
        type = ContentTypes.HTML;
      }
      // The status headers are kept, and Content-Type is set with charset UTF-8.
      return Entities.entity( StreamCopy.toInputStream( body ), Entities.merge( status.headers(), Entities.headers( HttpHeader.CONTENT_TYPE, type + "; charset=UTF-8" ) ) );
    }

    @Override
    public AssociativeArray<String, Object> session()
    {
      return errors.session();
    }

    /**
     * True when the request accepts JSON and does not accept HTML.
     */
    private static boolean prefersJson( RequestEntity request )
    {
      // A null request or a missing Accept header means HTML.
      EntityHeader accept = request == null ? null : request.headers().header( HttpHeader.ACCEPT );
      if( accept == null )
      {
        return false;
      }
      boolean json = false;
      for( String value : accept.values() )
      {
        for( String type : value.split( "," ) )
        {
          ContentType t = ContentType.contentType( type );
          if( !type.contains( "*" ) && t.matches( ContentTypes.HTML_TYPES ) )
          {
            return false;
          }
          json |= !type.contains( "*" ) && t.matches( ContentTypes.JSON_TYPES );
        }
      }
      return json;
    }

    private final WebErrorResponse errors;
    private final String log;
  }
}
