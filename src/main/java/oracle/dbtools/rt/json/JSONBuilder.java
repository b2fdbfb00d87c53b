/*
 * Assembles JSON trees and writes them as text. A builder collects either named properties (o) or
 * ordered values (a), and build() snapshots them into a private Node that carries the options.
 * render walks that Node recursively, escaping strings and indenting two spaces per level when the
 * options are pretty. The static value() turns plain Java objects into typed scalars and is shared
 * with JSONReader.
 */
package oracle.dbtools.rt.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Text;

/**
 * Builds JSON objects (o, p) and arrays (a) of values (v), and writes them.
 */
public final class JSONBuilder
{
  public static JSONBuilder o( JSONOptions options )
  {
    return new JSONBuilder( options, true );
  }

  public static JSONBuilder a( Iterable<JSONValue<?>> values )
  {
    return a( JSONOptions.DEFAULT_JSON_OPTIONS, values );
  }

  public static JSONBuilder a( JSONOptions options, Iterable<JSONValue<?>> values )
  {
    JSONBuilder array = new JSONBuilder( options, false );
    for( JSONValue<?> value : values )
    {
      array.values.add( value );
    }
    return array;
  }

  public static JSONValue<?> v( String value )
  {
    // A null string becomes the JSON null rather than an empty string.
    return value == null ? scalar( null, JSONValue.Type.NULL ) : scalar( value, JSONValue.Type.STRING );
  }

  public static JSONValue<?> v( JSONBuilder builder )
  {
    // The nested builder is built now, so properties added to it afterwards do not appear in this
    // value.
    return scalar( builder.build(), JSONValue.Type.NODE );
  }

  /**
   * A property of an object; null stands for the JSON null.
   */
  public JSONBuilder p( String name, JSONValue<?> value )
  {
    // Properties keep their first insertion position; putting a name again replaces its value in
    // place.
    properties.put( name, value == null ? scalar( null, JSONValue.Type.NULL ) : value );
    return this;
  }

  /**
   * A property whose value is a string, number, boolean, node or null.
   */
  public JSONBuilder p( String name, Object value )
  {
    // JSONValue and JSONBuilder are checked first so that nested nodes are not turned into strings
    // by value(); anything else is treated as a scalar.
    if( value instanceof JSONValue )
    {
      return p( name, (JSONValue<?>) value );
    }
    if( value instanceof JSONBuilder )
    {
      return p( name, v( (JSONBuilder) value ) );
    }
    return p( name, value( value ) );
  }

  /**
   * A string, number, boolean or null value.
   */
  static JSONValue<?> value( Object value )
  {
    // Numbers and booleans keep their objects, to be written later with toString; any other
    // non-null object, a date for instance, becomes its toString as a string.
    return value == null ? scalar( null, JSONValue.Type.NULL )
        : value instanceof Number ? scalar( value, JSONValue.Type.NUMBER )
        : value instanceof Boolean ? scalar( value, JSONValue.Type.BOOLEAN ) : scalar( value.toString(), JSONValue.Type.STRING );
  }

  public JSONNode build()
  {
    // Copies the properties and values, so later calls on this builder leave the built node
    // unchanged.
    return new Node( object, new LinkedHashMap<String, JSONValue<?>>( properties ), new ArrayList<JSONValue<?>>( values ), options );
  }

  public JSONOptions options()
  {
    return options;
  }

  public static String render( JSONNode node )
  {
    StringBuilder text = new StringBuilder();
    write( text, node, 0 );
    return text.toString();
  }

  public static byte[] toByteArray( JSONOptions options, JSONNode node )
  {
    return Text.getBytes( render( node ) );
  }

  private static void write( StringBuilder text, JSONNode node, int depth )
  {
    // Only nodes made by build() can be written; the cast takes the options and the object or
    // array layout from the Node itself.
    Node n = (Node) node;
    String indent = n.options.pretty() ? "\n" + spaces( depth + 1 ) : "";
    text.append( n.object ? '{' : '[' );
    int i = 0;
    // Arrays go through indexed() so that one loop serves both kinds; their index keys are never
    // written.
    for( Map.Entry<String, JSONValue<?>> entry : n.object ? n.properties.entrySet() : indexed( n.values ).entrySet() )
    {
      text.append( i++ > 0 ? "," : "" ).append( indent );
      if( n.object )
      {
        string( text, entry.getKey() );
        text.append( ':' );
      }
      value( text, entry.getValue(), depth + 1 );
    }
    // An empty node closes on the same line, giving {} even when pretty; a pretty object with one
    // property a of 1 at depth 0 comes out as {, a newline, two spaces, "a":1, a newline and }.
    text.append( i > 0 && n.options.pretty() ? "\n" + spaces( depth ) : "" ).append( n.object ? '}' : ']' );
  }

  private static void value( StringBuilder text, JSONValue<?> value, int depth )
  {
    switch( value.type() )
    {
      case NODE:
        write( text, (JSONNode) value.value(), depth );
        break;
      case STRING:
        string( text, value.value().toString() );
        break;
      default:
        // Numbers and booleans append their toString; a NULL value holds null, which StringBuilder
        // appends as the text null.
        text.append( value.value() );
    }
  }

  private static void string( StringBuilder text, String value )
  {
    text.append( '"' );
    for( char c : value.toCharArray() )
    {
      switch( c )
      {
        case '"':
          text.append( "\\\"" );
          break;
        case '\\':
          text.append( "\\\\" );
          break;
        case '\n':
          text.append( "\\n" );
          break;
        case '\r':
          text.append( "\\r" );
          break;
        case '\t':
          text.append( "\\t" );
          break;
        default:
          if( c < 0x20 || c == '<' || c == '>' || c == '&' )
          {
            text.append( String.format( "\\u%04x", (int) c ) );
          }
          else
          {
            text.append( c );
          }
      }
    }
    text.append( '"' );
  }

  private static Map<String, JSONValue<?>> indexed( List<JSONValue<?>> values )
  {
    Map<String, JSONValue<?>> indexed = new LinkedHashMap<String, JSONValue<?>>();
    for( int i = 0; i < values.size(); i++ )
    {
      indexed.put( Integer.toString( i ), values.get( i ) );
    }
    return indexed;
  }

  private static String spaces( int depth )
  {
    StringBuilder b = new StringBuilder();
    for( int i = 0; i < depth; i++ )
    {
      b.append( "  " );
    }
    return b.toString();
  }

  private static <T> JSONValue<T> scalar( final T value, final JSONValue.Type type )
  {
    return new JSONValue<T>()
    {
      @Override
      public T value()
      {
        return value;
      }

      @Override
      public Type type()
      {
        return type;
      }
    };
  }

  private JSONBuilder( JSONOptions options, boolean object )
  {
    this.options = options;
    this.object = object;
  }

  private final JSONOptions options;
  private final boolean object;
  private final Map<String, JSONValue<?>> properties = new LinkedHashMap<String, JSONValue<?>>();
  private final List<JSONValue<?>> values = new ArrayList<JSONValue<?>>();

  private static final class Node implements JSONNode
  {
    Node( boolean object, Map<String, JSONValue<?>> properties, List<JSONValue<?>> values, JSONOptions options )
    {
      this.object = object;
      this.properties = properties;
      this.values = values;
      this.options = options;
    }

    private final boolean object;
    private final Map<String, JSONValue<?>> properties;
    private final List<JSONValue<?>> values;
    private final JSONOptions options;
  }
}
