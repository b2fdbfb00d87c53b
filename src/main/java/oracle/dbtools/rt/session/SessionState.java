/*
 * The value a session keeps under one attribute key: a CSRF token together with a serializable
 * state. It is stored and read back by the class name, and the fields are final, so a changed
 * state needs a new instance.
 */
package oracle.dbtools.rt.session;

import java.io.Serializable;

import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;

/**
 * What the session of a person keeps: the token that its forms must post back, and a state, the
 * user who logged on or what the logon form needs.
 */
public class SessionState implements Serializable
{
  public SessionState( String csrfToken, Serializable state )
  {
    this.csrfToken = csrfToken;
    this.state = state;
  }

  /**
   * Null when the request's session holds none.
   */
  public static SessionState session( RequestEntity request )
  {
    Object state = Requests.sessionAttribute( request, ATTRIBUTE );
    // Anything else stored under the key is treated the same as nothing stored.
    return state instanceof SessionState ? (SessionState) state : null;
  }

  public String csrfToken()
  {
    return csrfToken;
  }

  public Serializable state()
  {
    return state;
  }

  /**
   * The class name is the key, so only one session state is kept per session.
   */
  public static final String ATTRIBUTE = SessionState.class.getName();

  private final String csrfToken;
  private final Serializable state;

  private static final long serialVersionUID = 1L;
}
