/*
 * Records a pending error for a request and turns it into the response. Each error method stores a
 * ResponseException in cause, replacing any earlier one. response delegates to that exception, and
 * session exposes its session attributes when it has any. getOutputStream wraps the real stream so
 * that bytes written after an error is recorded go to an in-memory buffer instead of the client.
 */
package oracle.dbtools.rt.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;

import oracle.dbtools.apex.ErrorResponse;
import oracle.dbtools.common.Translatable;
import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.rt.entity.Entity;

class WebErrorResponse implements ErrorResponse, HasResponse, HasSessionAttributes {

  public void badRequest( String target, TranslatableMessage msg )
  {
    error( WebException.badRequest( Reason.reason( target, msg) ) );
  }

  public void error( int statusCode )
  {
    // The int is converted to an HttpStatusCode before the exception is built.
    error(WebException.webException( HttpStatusCode.valueOf( statusCode )));
  }

  public void error( ResponseException cause )
  {
    this.cause = cause;
  }

  public void error( Throwable cause )
  {
    // A ResponseException is stored as is; any other throwable is logged as severe and wrapped as
    // an internal error.
    if (cause instanceof ResponseException) {
      error((ResponseException)cause);
    } else {
      internalError( cause );
    }
  }

  public ServletOutputStream getOutputStream( ServletOutputStream target ) throws IOException
  {
    return new DeferErrorOuput(target);
  }
  
  public void internalError( Throwable cause )
  {
    LOG.severe( cause );
    error( WebException.internalError( cause ));
  }

  public void methodNotAllowed( String method, String... supportedMethods )
  {
    error(WebException.methodNotAllowed( Iterables.iterable( supportedMethods)) );
  }

  public void notFound()
  {
    error(WebException.notFound());
  }
  
  public void notFound( Throwable cause )
  {
    error(WebException.notFound().cause( cause ));
  }
  
  /**
   * Clears the error and discards buffered bytes; closing a ByteArrayOutputStream has no effect,
   * so the buffer stays usable after reset.
   */
  public void reset() throws IOException
  {
    this.cause = null;
    this.errorContent.close();
    this.errorContent.reset();
  }

  @Override
  public Entity response( RequestEntity request ) throws IOException
  {
    // Returns null when no error is recorded, so callers must check before writing.
    if ( this.hasError() ) {
      return this.cause.response( request );      
    } else {
      return null;
    }
  }

  /**
   * Records a 503 Service Unavailable error, adding the cause's message as a reason when it is translatable.
   */
  public void serviceUnavailable( Throwable cause )
  {
    WebException e = WebException.serviceUnavailable().cause( cause );
    if (cause instanceof TranslatableException) {
      Translatable msg = ((TranslatableException)cause).getTranslatableMessage();
      e.reasons(Reason.reason("cause", msg));
    }
    error( e );
  }

  @Override
  public AssociativeArray<String, Object> session(){
    // Empty when there is no cause or when the cause carries no session attributes.
    if (cause instanceof HasSessionAttributes){
      return ((HasSessionAttributes) cause).session();
    } else {
      return AssociativeArrays.empty();
    }
  }

  protected boolean hasError()
  {
    return cause != null;
  }

  ResponseException cause()
  {
    return this.cause;
  }
  
  InputStream errorContent()
  {
    // Each call returns a new stream over a copy of the bytes buffered so far.
    return new ByteArrayInputStream( this.errorContent.toByteArray() );
  }

  
  private ResponseException cause;
  private final ByteArrayOutputStream errorContent = new ByteArrayOutputStream();

  private static final Log               LOG        = Log.get( WebErrorResponse.class );

  /**
   * Routing is decided on every call. For example, if 10 bytes are written, then error(404) is
   * called, then 5 more bytes are written, the target gets the first 10 and the buffer gets the
   * last 5. flush follows the same rule.
   */
  final class DeferErrorOuput extends ServletOutputStream {

    private DeferErrorOuput( ServletOutputStream target )
    {
    this.target = target;
    }
    
    public void flush() throws IOException
    {
      if ( WebErrorResponse.this.hasError()) {
        errorContent.flush();
      } else {
        target.flush();
      }
    }

    public void write( byte[] b ) throws IOException
    {
      if ( WebErrorResponse.this.hasError()) {
        errorContent.write( b );
      } else {
        target.write( b );
      }
    }

    public void write( byte[] b, int off, int len ) throws IOException
    {
      if ( WebErrorResponse.this.hasError()) {
        errorContent.write( b, off, len );
      } else {
        target.write( b, off, len );
      }
    }

    public void write( int b ) throws IOException
    {
      if ( WebErrorResponse.this.hasError()) {
        errorContent.write( b );
      } else {
        target.write( b );
      }
    }

    private final ServletOutputStream target;
  }
}
