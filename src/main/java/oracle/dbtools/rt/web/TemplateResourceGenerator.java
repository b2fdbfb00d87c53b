/*
 * Builds HTTP resources from text templates, taken either from a fixed string or from
 * locale-specific static content. The two factory methods choose a TemplateProvider. generate
 * HTML-escapes the values for HTML content types, except for keys listed in doNotEscape, and
 * returns a TemplateResource. That resource fills the template on each response call and computes
 * its version as a digest of the content type, the template version and the values. The encode
 * methods fill the template directly and never escape.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.rt.web.content.StaticContent;

public class TemplateResourceGenerator
{
  
  /**
   * Unlike generate, no HTML escaping is applied; values are inserted as given.
   */
  public String encode( LocalePreference localePreference, Map<String,String> values )
  {
    if (values == null) {
      throw new NullPointerException("values must not be null");
    }
    return this.template.template(localePreference).encode( values );
  }
  
  public String encode( LocalePreference localePreference, String... valuePairs)
  {
    if (valuePairs == null) {
      throw new NullPointerException("values must not be null");
    }
    return this.template.template(localePreference).encode( valuePairs );
  }
  
  /**
   * Whether values are escaped depends on the content type fixed at construction; escaping builds
   * a new map and leaves the caller's map unchanged.
   */
  public HttpResource generate( LocalePreference localePreference, Map<String,String> values )
  {
    if (values == null) {
      throw new NullPointerException("values must not be null");
    }
    if (isHtml(contentType)) {
      values = escape( values );
    }
    return new TemplateResource(localePreference, values);
  }


  private Map<String, String> escape( Map<String, String> values )
  {
    // LinkedHashMap keeps the input map's iteration order, which TemplateResource.version relies
    // on when it digests the values. For example, key "name" is escaped through Text.escapeHtml
    // unless "name" appears in doNotEscape.
    Map<String,String> escaped = new LinkedHashMap<>( values.size() );
    for ( String key : values.keySet() ) {
      String escapedValue = values.get(key);
      if (!Arrays.contains(key, doNotEscape)) {
        escapedValue = Text.escapeHtml( values.get(key) );
      }
      escaped.put( key, escapedValue );
    }
    return escaped;
  }

  /**
   * The text is parsed into a ContentType and matched against the HTML types.
   */
  private boolean isHtml( CharSequence contentType )
  {
    ContentType ct = ContentType.contentType(contentType);
    return ct.matches( ContentTypes.HTML_TYPES );
  }
  
  public static Map<String,String> globalProperties()
  {
    return globalProperties( new HashMap<String,String>() );
  }

  /**
   * Enhances the provided properties with global ones
   * @param properties         the properties that should be enhanced
   * @return                   the extended properties
   */
  public static Map<String,String> globalProperties( Map<String,String> properties )
  {
    // The given map is changed in place: existing "version" and "configFolder" entries are
    // overwritten.
    properties.put( "version", Version.INSTANCE.getVersion() );
    properties.put( "configFolder", ConfigurationFolder.INSTANCE.getFolder().getAbsolutePath() );
    return properties;
  }

  /**
   * doNotEscape may be empty, in which case every value is escaped for HTML content types.
   */
  private TemplateResourceGenerator( CharSequence contentType, TemplateProvider template, String... doNotEscape )
  {
    this.contentType = contentType;
    this.template = template;
    this.doNotEscape = doNotEscape;
  }

  public static TemplateResourceGenerator templateFromString( CharSequence contentType,
                                                              String template,
                                                              String... doNotEscape )
  {
    return new TemplateResourceGenerator( contentType, new StringTemplateProvider( template ), doNotEscape );
  }
  
  public static TemplateResourceGenerator templateFromUrl( CharSequence contentType, String templateName, String... doNotEscape )
  {
    return new TemplateResourceGenerator( contentType, new StaticContentProvider( templateName ), doNotEscape );
  }

  /**
   * A Base64 digest of the template text; an IOException from digesting is wrapped as
   * unrecoverable.
   */
  private static String version( String text )
  {
    try {
      return Base64.byteArrayToBase64( Digests.digest( text ) );
    } catch ( IOException e ) {
      throw UnrecoverableException.unrecoverable( e );
    }
  }
  
  /**
   * Supplies the template and its version for a locale; the version feeds
   * TemplateResource.version.
   */
  private interface TemplateProvider 
  {
    Template template( LocalePreference localePreference );
    String version( LocalePreference localePreference );
  }
  
  /**
   * Nothing is cached: both template and version read the locale-specific text again on each call.
   */
  private static class StaticContentProvider implements TemplateProvider
  {

    StaticContentProvider( String path )
    {
      if (path == null) {
        throw new NullPointerException();
      }
      this.path = path;
    }
    
    public Template template( LocalePreference localePreference )
    {
      return new Template( text(localePreference) );
    }

    public String version( LocalePreference localePreference )
    {
      return TemplateResourceGenerator.version( text(localePreference) );
    }
    
    private String text(LocalePreference localePreference)
    {
      URI uri = StaticContent.uri( localePreference, path );
      // A path with no static content for the locale fails with an IllegalStateException carrying
      // the path.
      if ( uri == null ) throw new IllegalStateException( path );
  
      InputStream in = null;
      try {
        in = URIs.inputStream( uri );
        return StreamCopy.string( in );
      } catch ( IOException e ) {
        throw WebException.internalError( e );
      } finally {
        // The stream is closed whether or not the read succeeds; a read failure becomes an
        // internal-error WebException.
        Closeables.close( in );
      }
    }

    private final String path;
  }
  
  /**
   * The text is parsed and digested once at construction, and the locale is ignored.
   */
  private static class StringTemplateProvider implements TemplateProvider
  {
    StringTemplateProvider( String text )
    {
      this.template = new Template( text );
      this.version = TemplateResourceGenerator.version( text );
    }
    
    public Template template( LocalePreference localePreference )
    {
      return this.template;
    }

    public String version( LocalePreference localePreference )
    {
      return this.version;
    }
    
    private final Template template;
    private final String   version;
  }
  
  /**
   * Uses the enclosing generator's content type and provider; the text is rendered anew on each
   * response call with the values captured at generate time.
   */
  private class TemplateResource implements HttpResource
  {

    public TemplateResource( LocalePreference localePreference, Map<String,String> values )
    {
      this.localePreference = localePreference;
      this.values = values;
    }
    
    public Entity response( RequestEntity request ) throws IOException
    {
      String text = TemplateResourceGenerator.this.template.template(this.localePreference).encode( this.values );
      InputStream body = StreamCopy.toInputStream( text );
      return Entities.entity( body,
        Entities.headers( HttpHeader.CONTENT_TYPE, TemplateResourceGenerator.this.contentType ) );
    }
    
    /**
     * The digest covers the content type, the template version and each value in map iteration
     * order; keys are not included. Any exception becomes an internal-error WebException.
     */
    public String version()
    {
      try {
        Digests.Builder digest = Digests.builder();
        digest.digest( TemplateResourceGenerator.this.contentType );
        digest.digest( TemplateResourceGenerator.this.template.version(this.localePreference) );
        for ( String value : this.values.values() ) {
          digest.digest( value );
        }
        return Base64.byteArrayToBase64( digest.build() );
      } catch ( Exception e ) {
        throw WebException.internalError( e );
      }
    }
    
    private final LocalePreference localePreference;
    private final Map<String,String> values;
  }


  private final CharSequence contentType;
  private final TemplateProvider template;
  private final String[] doNotEscape;
}
