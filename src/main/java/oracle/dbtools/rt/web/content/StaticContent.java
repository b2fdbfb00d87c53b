/*
 * Resolves a relative path against the folder of this class's package on the classpath. It prefers
 * the sub-folder that the LocalePreference chooses and returns a URI only when something exists at
 * the result.
 */
package oracle.dbtools.rt.web.content;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import oracle.dbtools.common.util.URIs;
import oracle.dbtools.rt.locale.LocalePreference;

/**
 * The static content of the runtime, such as page templates: the files of this package's folder,
 * or of its sub-folder for the preferred locale (fr/, fr_CA/) when that holds them.
 */
public abstract class StaticContent
{
  /**
   * Null when there is no such content.
   */
  public static URI uri( LocalePreference preference, String path )
  {
    // getResource("") names the folder holding this class. When the loader gives no URL for it,
    // the method reports no content.
    URL root = StaticContent.class.getResource( "" );
    if( root == null )
    {
      return null;
    }
    try
    {
      URI base = root.toURI();
      URI chosen = preference.choose( base );
      URI uri = URIs.resolve( chosen == null ? base : chosen, path );
      // When the locale folder lacks the file (say fr/page.html), the same path under the base
      // folder is tried. A locale folder can therefore override only some of the defaults.
      if( !URIs.exists( uri ) )
      {
        uri = URIs.resolve( base, path );
      }
      return URIs.exists( uri ) ? uri : null;
    }
    catch( URISyntaxException e )
    {
      // A root URL that is not a valid URI is reported as no content.
      return null;
    }
  }

  private StaticContent()
  {
  }
}
