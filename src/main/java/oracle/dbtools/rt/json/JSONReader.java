/*
 * Parses JSON in two stages. read loads the whole stream as a string and walks it with a cursor,
 * appending START, NAME, VALUE and END events to a list in document order. The static value then
 * rebuilds JSONObject and JSONArray trees from those events by recursion. Each reader instance
 * serves one call of read, since the cursor and the event list are its state.
 */
package oracle.dbtools.rt.json;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.util.StreamCopy;

/**
 * Reads JSON (RFC 8259) into events, and events into objects, arrays and values. Malformed text
 * gives an IllegalStateException.
 */
public final class JSONReader
{
  public static Iterator<JSONEvent> read( InputStream in ) throws IOException
  {
    JSONReader reader = new JSONReader( StreamCopy.string( in ) );
    reader.value();
    reader.space();
    // Anything but whitespace after the first value, as in {} x, is malformed.
    if ( reader.at < reader.text.length() )
    {
      throw reader.malformed();
    }
    return reader.events.iterator();
  }

  public static JSONNode build( Iterator<JSONEvent> events ) throws IOException
  {
    // Expects a well-formed event sequence from read; a scalar top-level value is refused.
    JSONValue<?> value = value( events, events.next() );
    if ( value.type() != JSONValue.Type.NODE )
    {
      throw new IllegalStateException( "The JSON text is not an object or an array" );
    }
    return (JSONNode) value.value();
  }

  private static JSONValue<?> value( Iterator<JSONEvent> events, JSONEvent first )
  {
    switch ( first.kind() )
    {
    case START_OBJECT:
      List<JSONProperty> properties = new ArrayList<JSONProperty>();
      for ( JSONEvent e = events.next(); e.kind() != JSONEvent.Kind.END_OBJECT; e = events.next() )
      {
        // e is the NAME event; the event after it opens the property's value.
        properties.add( new JSONProperty( e.name(), value( events, events.next() ) ) );
      }
      return node( new JSONObject( properties ) );
    case START_ARRAY:
      List<JSONValue<?>> values = new ArrayList<JSONValue<?>>();
      for ( JSONEvent e = events.next(); e.kind() != JSONEvent.Kind.END_ARRAY; e = events.next() )
      {
        // Here e itself opens the element, so it is passed on rather than read past.
        values.add( value( events, e ) );
      }
      return node( new JSONArray( values ) );
    default:
      return first.value();
    }
  }

  private JSONReader( String text )
  {
    this.text = text;
  }

  private void value()
  {
    space();
    char c = peek();
    if ( c == '{' )
    {
      // The opening brace is consumed before empty(), so that empty() checks the character after
      // it for an immediate closing brace.
      at++;
      events.add( new JSONEvent( JSONEvent.Kind.START_OBJECT, null, null ) );
      if ( !empty( '}' ) )
      {
        do
        {
          space();
          events.add( new JSONEvent( JSONEvent.Kind.NAME, string(), null ) );
          expect( ':' );
          value();
        }
        while ( !close( '}' ) );
      }
      events.add( new JSONEvent( JSONEvent.Kind.END_OBJECT, null, null ) );
    }
    else if ( c == '[' )
    {
      at++;
      events.add( new JSONEvent( JSONEvent.Kind.START_ARRAY, null, null ) );
      if ( !empty( ']' ) )
      {
        do
        {
          value();
        }
        while ( !close( ']' ) );
      }
      events.add( new JSONEvent( JSONEvent.Kind.END_ARRAY, null, null ) );
    }
    else if ( c == '"' )
    {
      events.add( new JSONEvent( JSONEvent.Kind.VALUE, null, JSONBuilder.value( string() ) ) );
    }
    else
    {
      int start = at;
      // A bare word runs to the next structural character, quote or whitespace; an empty word, as
      // at the second comma in [1,,2], fails BigDecimal and so is malformed.
      while ( at < text.length() && "{}[],: \t\r\n\"".indexOf( text.charAt( at ) ) < 0 )
      {
        at++;
      }
      String word = text.substring( start, at );
      Object scalar;
      if ( "true".equals( word ) || "false".equals( word ) )
      {
        scalar = Boolean.valueOf( word );
      }
      else if ( "null".equals( word ) )
      {
        scalar = null;
      }
      else
      {
        try
        {
          // Numbers become BigDecimal, so 1.50 keeps its scale and large values are not rounded.
          scalar = new BigDecimal( word );
        }
        catch ( NumberFormatException e )
        {
          throw malformed();
        }
      }
      events.add( new JSONEvent( JSONEvent.Kind.VALUE, null, JSONBuilder.value( scalar ) ) );
    }
  }

  /**
   * At the start of an object or array: true, and past it, when the closing character follows.
   */
  private boolean empty( char closing )
  {
    space();
    if ( peek() == closing )
    {
      at++;
      return true;
    }
    return false;
  }

  /**
   * After a member: true at the closing character, false at a comma.
   */
  private boolean close( char closing )
  {
    space();
    char c = peek();
    // The character is consumed before it is checked, so the position in a malformed message is
    // one past the offending character.
    at++;
    if ( c == closing )
    {
      return true;
    }
    if ( c != ',' )
    {
      throw malformed();
    }
    return false;
  }

  private String string()
  {
    expect( '"' );
    StringBuilder s = new StringBuilder();
    // An unterminated string runs into the end-of-text check in peek() and is malformed.
    for ( char c = next(); c != '"'; c = next() )
    {
      if ( c == '\\' )
      {
        c = next();
        // Maps a simple escape by position: n sits at index 5 of this list and of the replacement
        // list, so backslash n becomes a newline.
        int escape = "\"\\/bfnrt".indexOf( c );
        if ( c == 'u' && at + 4 <= text.length() )
        {
          c = (char) Integer.parseInt( text.substring( at, at + 4 ), 16 );
          at += 4;
        }
        else if ( escape >= 0 )
        {
          c = "\"\\/\b\f\n\r\t".charAt( escape );
        }
        else
        {
          throw malformed();
        }
      }
      s.append( c );
    }
    return s.toString();
  }

  private void expect( char c )
  {
    space();
    if ( next() != c )
    {
      throw malformed();
    }
  }

  private char next()
  {
    char c = peek();
    at++;
    return c;
  }

  private char peek()
  {
    if ( at >= text.length() )
    {
      throw malformed();
    }
    return text.charAt( at );
  }

  private void space()
  {
    while ( at < text.length() && Character.isWhitespace( text.charAt( at ) ) )
    {
      at++;
    }
  }

  private IllegalStateException malformed()
  {
    return new IllegalStateException( "Malformed JSON at character " + at );
  }

  private static JSONValue<?> node( final JSONNode node )
  {
    return new JSONValue<JSONNode>()
    {
      @Override
      public JSONNode value()
      {
        return node;
      }

      @Override
      public Type type()
      {
        return Type.NODE;
      }
    };
  }

  private final String text;
  private int at;
  private final List<JSONEvent> events = new ArrayList<JSONEvent>();
}
