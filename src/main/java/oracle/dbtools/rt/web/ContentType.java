/*
 * Parses a media type string into a lowercased type and subtype plus a parameter map that keeps
 * order, and matches types against lists in which * on either side stands for any part. Parsing
 * does not reject odd input: a missing subtype becomes *, a parameter without = gets an empty
 * value, and quotes are stripped from values.
 */
package oracle.dbtools.rt.web;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A media type with its parameters, such as text/html; charset=UTF-8. A type or subtype of * matches
 * any.
 */
public final class ContentType
{
  public static ContentType contentType( CharSequence text )
  {
    String[] parts = text.toString().split( ";" );
    // Type, subtype and parameter names are lowercased, but values keep their case: 'Text/HTML;
    // Charset="UTF-8"' gives text, html and {charset=UTF-8}.
    String[] type = parts[0].trim().toLowerCase().split( "/", 2 );
    Map<String, String> parameters = new LinkedHashMap<String, String>();
    for( int i = 1; i < parts.length; i++ )
    {
      String[] parameter = parts[i].split( "=", 2 );
      parameters.put( parameter[0].trim().toLowerCase(), parameter.length > 1 ? parameter[1].trim().replace( "\"", "" ) : "" );
    }
    // A bare "text" gets subtype *, so it matches any text type.
    return new ContentType( type[0], type.length > 1 ? type[1] : "*", parameters );
  }

  /**
   * True when it matches one of the types.
   */
  public boolean matches( ContentType... types )
  {
    for( ContentType other : types )
    {
      if( part( type, other.type ) && part( subtype, other.subtype ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * True when one of the candidates matches one of the accepted types.
   */
  public static boolean matches( ContentType[] accepted, ContentType... candidates )
  {
    for( ContentType candidate : candidates )
    {
      // Null candidates are skipped, so a request without a body type can be passed directly.
      if( candidate != null && candidate.matches( accepted ) )
      {
        return true;
      }
    }
    return false;
  }

  public Map<String, String> parameters()
  {
    return parameters;
  }

  @Override
  public String toString()
  {
    StringBuilder text = new StringBuilder( type ).append( '/' ).append( subtype );
    for( Map.Entry<String, String> parameter : parameters.entrySet() )
    {
      text.append( "; " ).append( parameter.getKey() ).append( '=' ).append( parameter.getValue() );
    }
    return text.toString();
  }

  private static boolean part( String a, String b )
  {
    return a.equals( "*" ) || b.equals( "*" ) || a.equals( b );
  }

  private ContentType( String type, String subtype, Map<String, String> parameters )
  {
    this.type = type;
    this.subtype = subtype;
    this.parameters = parameters;
  }

  private final String type;
  private final String subtype;
  private final Map<String, String> parameters;
}
