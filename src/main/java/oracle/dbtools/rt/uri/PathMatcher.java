/*
 * Tests a request path; URITemplate is one implementation, and PathMatchers combines several.
 */
package oracle.dbtools.rt.uri;

/**
 * Tells whether a request path is one it stands for.
 */
public interface PathMatcher
{
  boolean matches( String path );
}
