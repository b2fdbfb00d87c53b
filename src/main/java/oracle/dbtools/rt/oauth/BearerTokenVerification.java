/*
 * Carries the outcome of a bearer-token check as a status and the user it was checked for. The
 * constructor is package-private, so unknown() is the only way code outside the package can build
 * one.
 */
package oracle.dbtools.rt.oauth;

/**
 * What a check of a bearer token found: valid for a user, expired, without the scope asked for,
 * or not known.
 */
public final class BearerTokenVerification
{
  public enum Status
  {
    VALID, EXPIRED, INSUFFICENT_AUTHORITY, UNKNOWN
  }

  public static BearerTokenVerification unknown()
  {
    // An unknown token has no user, so user() returns null here.
    return new BearerTokenVerification( Status.UNKNOWN, null );
  }

  BearerTokenVerification( Status status, String user )
  {
    this.status = status;
    this.user = user;
  }

  public Status status()
  {
    return status;
  }

  public String user()
  {
    return user;
  }

  private final Status status;
  private final String user;
}
