/*
 * Filters candidates down to those whose template matches a path and orders them best first.
 */
package oracle.dbtools.rt.uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Chooses among things addressed by URI templates.
 */
public abstract class URITemplates
{
  /**
   * Those whose template matches the path, best first: higher priority first, then the template
   * with more literal text.
   */
  public static <T extends HasURITemplate> Iterable<T> choose( Iterator<T> candidates, String path )
  {
    List<T> matching = new ArrayList<T>();
    while ( candidates.hasNext() )
    {
      T candidate = candidates.next();
      URITemplate template = candidate.uriTemplate();
      // Candidates without a template are skipped.
      if ( template != null && template.matches( path ) )
      {
        matching.add( candidate );
      }
    }
    Collections.sort( matching, new Comparator<T>()
    {
      @Override
      public int compare( T a, T b )
      {
        // b minus a gives descending order. With equal priorities, the template with more literal
        // text ranks first: "emp/new" (7 characters) comes before "emp/{id}" (4 characters).
        int priority = b.uriTemplate().priority() - a.uriTemplate().priority();
        return priority != 0 ? priority : literal( b.uriTemplate() ) - literal( a.uriTemplate() );
      }
    } );
    // Collections.sort is stable, so candidates that rank equally keep the order in which they
    // were supplied.
    return matching;
  }

  public static <T extends HasURITemplate> Iterable<T> choose( Iterable<T> candidates, String path )
  {
    return choose( candidates.iterator(), path );
  }

  private static int literal( URITemplate template )
  {
    // Counts the characters left after removing every {...} part.
    return template.toString().replaceAll( "\\{[^}]*\\}", "" ).length();
  }

  private URITemplates()
  {
  }
}
