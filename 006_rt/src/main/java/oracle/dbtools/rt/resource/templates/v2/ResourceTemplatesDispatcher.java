package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.WebException;

/**
 * Dispatches requests to the handlers of resource templates.
 */
public class ResourceTemplatesDispatcher
{
  /**
   * A 400 when the path still holds a {parameter} of a URI template, as a link made from a
   * template without its values does; null otherwise.
   */
  public static WebException checkForUnboundParameters( String pathInfo )
  {
    if( pathInfo != null && pathInfo.matches( ".*\\{[^/{}]+\\}.*" ) )
    {
      return WebException.badRequest( Reason.reason( "request_path", new TranslatableMessage( "The request path holds an unbound URI template parameter: " + pathInfo ) ) );
    }
    return null;
  }
}
