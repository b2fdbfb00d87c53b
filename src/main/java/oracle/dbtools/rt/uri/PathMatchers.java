/*
 * Combines path matchers.
 */
package oracle.dbtools.rt.uri;

/**
 * PathMatcher helpers.
 */
public abstract class PathMatchers
{
  /**
   * Matches the paths that any of the matchers matches.
   */
  public static PathMatcher compose( final PathMatcher... matchers )
  {
    return new PathMatcher()
    {
      @Override
      public boolean matches( String path )
      {
        // Stops at the first match; with no matchers, no path matches.
        for( PathMatcher matcher : matchers )
        {
          if( matcher.matches( path ) )
          {
            return true;
          }
        }
        return false;
      }
    };
  }

  private PathMatchers()
  {
  }
}
