package oracle.dbtools.rt.oauth;

/**
 * A user's approval of a client's access to scopes.
 */
public class ApprovalRequest
{
  /**
   * Where an approval stands.
   */
  public enum Status
  {
    PENDING, APPROVED, DENIED
  }

  /**
   * What a client asks for at the authorization endpoint: a code or a token.
   */
  public enum ResponseType
  {
    CODE, TOKEN
  }
}
