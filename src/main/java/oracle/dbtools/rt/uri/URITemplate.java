/*
 * Turns a pattern with {name} parameters into a regular expression once, in the constructor,
 * recording the parameter names in order. The expression is then used for matching, for decoding
 * values from a path, and, through the pattern text, for encoding values back into a path.
 * Equality and hash depend on the pattern and the priority.
 */
package oracle.dbtools.rt.uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.util.URLEncoding;

/**
 * A path with {name} parameters, such as "conf/{name}.xml": a parameter stands for the text of
 * one path segment, up to the next literal part. The priority ranks templates that match the same
 * path.
 */
public final class URITemplate implements PathMatcher
{
  public URITemplate( String pattern )
  {
    this( pattern, 0 );
  }

  public URITemplate( String pattern, int priority )
  {
    this.pattern = pattern;
    this.priority = priority;
    // Each literal part is quoted and each {name} becomes a lazy group of non-slash characters.
    // "conf/{name}.xml" matches "conf/a.b.xml" with name "a.b", because the whole path must match.
    StringBuilder regex = new StringBuilder();
    Matcher m = PARAMETER.matcher( pattern );
    int at = 0;
    while( m.find() )
    {
      regex.append( Pattern.quote( pattern.substring( at, m.start() ) ) ).append( "([^/]+?)" );
      // Names are recorded in order of appearance, so group i+1 holds the value of the i-th name.
      parameters.add( m.group( 1 ) );
      at = m.end();
    }
    regex.append( Pattern.quote( pattern.substring( at ) ) );
    this.regex = Pattern.compile( regex.toString() );
  }

  @Override
  public boolean matches( String path )
  {
    // A null path never matches, and only a match of the whole path counts.
    return path != null && regex.matcher( path ).matches();
  }

  /**
   * The values of the parameters in the path, decoded; a map the caller may change. Empty when
   * the path does not match.
   */
  public Map<String, String> decode( String path )
  {
    // Keeps the pattern's parameter order; if a name appears twice, the later value wins.
    Map<String, String> values = new LinkedHashMap<String, String>();
    Matcher m = regex.matcher( path );
    if( m.matches() )
    {
      for( int i = 0; i < parameters.size(); i++ )
      {
        values.put( parameters.get( i ), URLEncoding.decode( m.group( i + 1 ) ) );
      }
    }
    return values;
  }

  public String encode( Map<String, String> values )
  {
    StringBuffer path = new StringBuffer();
    Matcher m = PARAMETER.matcher( pattern );
    while( m.find() )
    {
      String value = values.get( m.group( 1 ) );
      // A missing value leaves that segment empty. Values are URL-encoded, and quoteReplacement
      // keeps $ and \ in them literal.
      m.appendReplacement( path, Matcher.quoteReplacement( value == null ? "" : URLEncoding.encode( value ) ) );
    }
    m.appendTail( path );
    return path.toString();
  }

  /**
   * Names and values in turn.
   */
  public String encode( String... namesAndValues )
  {
    Map<String, String> values = new LinkedHashMap<String, String>();
    // A trailing name without a value is ignored.
    for( int i = 0; i + 1 < namesAndValues.length; i += 2 )
    {
      values.put( namesAndValues[i], namesAndValues[i + 1] );
    }
    return encode( values );
  }

  public Collection<String> parameters()
  {
    // Returns the live internal list, not a copy.
    return parameters;
  }

  public int priority()
  {
    return priority;
  }

  @Override
  public boolean equals( Object other )
  {
    return other instanceof URITemplate && pattern.equals( ( (URITemplate) other ).pattern ) && priority == ( (URITemplate) other ).priority;
  }

  @Override
  public int hashCode()
  {
    return pattern.hashCode() + priority;
  }

  @Override
  public String toString()
  {
    return pattern;
  }

  private final String pattern;
  private final int priority;
  private final Pattern regex;
  private final List<String> parameters = new ArrayList<String>();

  private static final Pattern PARAMETER = Pattern.compile( "\\{([^{}]+)\\}" );
}
