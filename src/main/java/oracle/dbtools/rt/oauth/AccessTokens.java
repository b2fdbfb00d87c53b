/*
 * Creates a pair of independent random tokens and reports the access token's fixed lifetime.
 */
package oracle.dbtools.rt.oauth;

import java.security.SecureRandom;

/**
 * A new access token and refresh token, random, and how long the access token lasts.
 */
public final class AccessTokens
{
  public static AccessTokens accessAndRefreshTokens()
  {
    return new AccessTokens( token(), token() );
  }

  public String accessToken()
  {
    return accessToken;
  }

  public String refreshToken()
  {
    return refreshToken;
  }

  /**
   * In milliseconds.
   */
  public long accessDuration()
  {
    return ACCESS_DURATION;
  }

  private static String token()
  {
    byte[] bytes = new byte[16];
    // One shared SecureRandom serves both tokens of every pair.
    RANDOM.nextBytes( bytes );
    StringBuilder token = new StringBuilder();
    for ( byte b : bytes )
    {
      // Each byte becomes two lowercase hex digits, negative ones included, so 16 bytes give a
      // 32-character token.
      token.append( String.format( "%02x", b ) );
    }
    return token.toString();
  }

  private AccessTokens( String accessToken, String refreshToken )
  {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
  }

  private final String accessToken;
  private final String refreshToken;
  /**
   * 3600000 ms is one hour.
   */
  private static final long ACCESS_DURATION = 3600000L;
  private static final SecureRandom RANDOM = new SecureRandom();
}
