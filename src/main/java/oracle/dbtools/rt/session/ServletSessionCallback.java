/*
 * A JAAS callback that carries a session attribute name to its handler and brings the attribute's
 * value back.
 */
package oracle.dbtools.rt.session;

import javax.security.auth.callback.Callback;

/**
 * Asks for an attribute of the request's session.
 */
public class ServletSessionCallback implements Callback
{
  public ServletSessionCallback( String attributeName )
  {
    this.attributeName = attributeName;
  }

  public String getAttributeName()
  {
    return attributeName;
  }

  public Object getAttribute()
  {
    return attribute;
  }

  public void setAttribute( Object attribute )
  {
    // Filled in by whoever handles the callback; until then getAttribute returns null.
    this.attribute = attribute;
  }

  private final String attributeName;
  private Object attribute;
}
