/*
 * Describes services that first score how well they fit a request and then dispatch it. The score
 * carries a security realm, CORS settings and a handle of the dispatcher's choice from the first
 * step to the second.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.rt.authentication.SecurityConfig;

/**
 * A service that serves the requests it scores best at.
 */
public interface ResourceDispatcher
{
  /**
   * How well a dispatcher fits a request, and how the request must be secured. A negative score
   * does not match.
   */
  public static final class Score
  {
    public Score( int score, SecurityConfig securityRealm, Object handle, Iterable<String> originsAllowed, boolean corsEnabled )
    {
      this.score = score;
      this.securityRealm = securityRealm;
      this.handle = handle;
      this.originsAllowed = originsAllowed;
      this.corsEnabled = corsEnabled;
    }

    public static boolean isMatch( Score score )
    {
      // A null score or a negative one, such as NO_MATCH's -1, is no match, while zero counts as a
      // match.
      return score != null && score.score() >= 0;
    }

    public int score()
    {
      return score;
    }

    public SecurityConfig securityRealm()
    {
      return securityRealm;
    }

    /**
     * What the dispatcher keeps of its choice.
     */
    public Object handle()
    {
      return handle;
    }

    public Iterable<String> originsAllowed()
    {
      return originsAllowed;
    }

    public boolean isCorsEnabled()
    {
      return corsEnabled;
    }

    @Override
    public String toString()
    {
      // Only the number is printed, not the realm or origins.
      return Integer.toString( score );
    }

    private final int score;
    private final SecurityConfig securityRealm;
    private final Object handle;
    private final Iterable<String> originsAllowed;
    private final boolean corsEnabled;
  }

  /**
   * A shared score with no realm, handle or origins, and with CORS off.
   */
  Score NO_MATCH = new Score( -1, null, null, null, false );

  Score canDispatch( RequestEntity request );

  /**
   * A null score means: score the request again.
   */
  HttpResource dispatch( Score score, RequestEntity request ) throws IOException;
}
