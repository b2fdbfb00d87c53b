/*
 * Wraps a servlet response so that every Location value, whether set, added or sent as a redirect,
 * is resolved against the request's full URL before it reaches the container. Other headers pass
 * through unchanged, and a null value is never resolved.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Makes the Location headers, and redirects, of a response absolute URLs, resolved against the
 * request's URL as the request sees it (https when it was forced).
 */
abstract class AbsoluteLocationHeader
{
  /**
   * The anonymous wrapper keeps the request and reads its URL again on each Location write.
   */
  static HttpServletResponse apply( final HttpServletRequest request, HttpServletResponse response )
  {
    return new HttpServletResponseWrapper( response )
    {
      @Override
      public void setHeader( String name, String value )
      {
        super.setHeader( name, absolute( name, value ) );
      }

      @Override
      public void addHeader( String name, String value )
      {
        super.addHeader( name, absolute( name, value ) );
      }

      @Override
      public void sendRedirect( String location ) throws IOException
      {
        super.sendRedirect( absolute( HttpHeader.LOCATION.text(), location ) );
      }

      private String absolute( String name, String value )
      {
        if( value == null || !HttpHeader.LOCATION.matches( name ) )
        {
          return value;
        }
        return URI.create( request.getRequestURL().toString() ).resolve( value ).toString();
      }
    };
  }

  private AbsoluteLocationHeader()
  {
  }
}
