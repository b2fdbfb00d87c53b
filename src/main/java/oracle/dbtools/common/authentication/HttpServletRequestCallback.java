/*
 * A mutable holder passed through a callback handler; the request stays null until setRequest is
 * called.
 */
package oracle.dbtools.common.authentication;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

/**
 * Asks for the servlet request being authenticated.
 */
public class HttpServletRequestCallback implements Callback
{
  public HttpServletRequest getRequest()
  {
    return request;
  }

  public void setRequest( HttpServletRequest request )
  {
    this.request = request;
  }

  private HttpServletRequest request;
}
