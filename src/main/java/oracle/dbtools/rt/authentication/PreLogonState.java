/*
 * Immutable and Serializable so it can sit inside a SessionState in the session. signOnMessage
 * stays null until a failed logon in LogonHandler sets it.
 */
package oracle.dbtools.rt.authentication;

import java.io.Serializable;

/**
 * The session of a user who has not logged on yet: the page first asked for, and the message the
 * sign-on form shows.
 */
public final class PreLogonState implements Serializable
{
  public PreLogonState( final String location, final String signOnMessage )
  {
    this.location = location;
    this.signOnMessage = signOnMessage;
  }

  public String location()
  {
    return location;
  }

  public String signOnMessage()
  {
    return signOnMessage;
  }

  private final String location;
  private final String signOnMessage;

  private static final long serialVersionUID = 1L;
}
