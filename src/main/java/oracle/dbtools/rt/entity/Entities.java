/*
 * Static helpers for entities, which pair a body stream with a set of headers, and for those
 * header sets. Combining methods return new header sets built through EntityHeadersBuilder or
 * EntityHeadersImpl and wrap the old body in a new entity. Two private wrappers extend Entity:
 * AlsoClose ties extra resources to the closing of a body stream, and BufferedEntity keeps a body
 * in memory so it can be read many times. Header values are also parsed here, as RFC 822 dates and
 * integers, for EntityHeaderBase.
 */
package oracle.dbtools.rt.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Selectors;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.web.WebException;

public final class Entities
{

  //---------------------------------------------------------------------
  // Public Static methods
  //---------------------------------------------------------------------
  public static Entity addValues( Entity existing, EntityHeaders additionalValues )
  {
    // Passes on whatever stream existing.body() returns and rebuilds only the headers; an
    // IOException from body() becomes an internal-error WebException.
    try
    {
      return entity( existing.body(), addValues( existing.headers(), additionalValues ) );
    }
    catch( IOException e )
    {
      throw WebException.internalError( e );
    }
  }

  /**
   * Unions values per header name: each name from either set appears once, names of existing
   * first, and its values are the existing ones followed by the new ones, repeats dropped. For
   * example Vary: Accept plus Vary: Accept, Origin gives Vary: Accept, Origin.
   */
  public static EntityHeaders addValues( EntityHeaders existing, EntityHeaders additionalValues )
  {
    EntityHeadersBuilder newHeaders = headers();
    // Ordered set, so each name is visited once, in first-seen order.
    Set<String> headerNames = new LinkedHashSet<String>();
    Iterables.add( headerNames, existing, true );
    Iterables.add( headerNames, additionalValues );

    for( String name : headerNames )
    {
      newHeaders.header( name, merge( existing.header( name ), additionalValues.header( name ) ) );
    }

    return newHeaders.build();
  }

  /**
   * The dependents are closed, before the body itself, the first time a body stream of the
   * returned entity is closed.
   */
  public static Entity alsoClose( Entity entity, Object... dependents )
  {
    return new AlsoClose( entity, dependents );
  }

  /**
   * Reads the whole body into memory; the source entity is closed in every case, including when
   * reading fails.
   */
  public static Entity buffer( Entity entity )
  {
    try
    {
      return new BufferedEntity( entity );
    }
    catch( IOException e )
    {
      throw WebException.internalError( e );
    }
    finally
    {
      Closeables.close( entity );
    }
  }

  /**
   * Orders by name ignoring case, then by values, so Content-Type and content-type with equal
   * values compare as 0.
   */
  public static int compareTo( EntityHeader eh1, EntityHeader eh2 )
  {
    String name1 = eh1.name().toLowerCase();
    String name2 = eh2.name().toLowerCase();
    int c = name1.compareTo( name2 );
    if( c == 0 )
    {
      c = Iterables.compare( eh1.values(), eh2.values() );
    }

    return c;
  }

  public static Entity entity( final InputStream body, final EntityHeaders headers )
  {
    return new EntityImpl( body, headers );
  }

  public static boolean equals( EntityHeaders h1, EntityHeaders h2 )
  {
    // Equality means compareTo returns 0, so it follows whatever ordering EntityHeaders defines.
    return h1.compareTo( h2 ) == 0;
  }

  public static EntityHeader header( CharSequence name, CharSequence... values )
  {
    return new EntityHeaderImpl( name, values );
  }

  public static EntityHeadersBuilder headers()
  {
    return new EntityHeadersBuilder();
  }

  public static EntityHeaders headers( CharSequence... headerPairs )
  {
    return headers().headers( headerPairs ).build();
  }

  public static EntityHeaders headers( EntityHeader... headers )
  {
    return headers().headers( headers ).build();
  }

  /**
   * A lazy view: each name of h is looked up as iteration reaches it.
   */
  public static Iterator<EntityHeader> headers( final EntityHeaders h )
  {
    return Iterators.transform( h.iterator(), new Transform<String, EntityHeader>()
    {
      @Override
      public EntityHeader apply( String name )
      {
        return h.header( name );
      }
    } );
  }

  public static EntityHeaders headers( Iterator<EntityHeader> headers )
  {
    return new EntityHeadersImpl( headers );
  }

  public static Entity merge( Entity entity, EntityHeaders newValues )
  {
    try
    {
      return entity( entity.body(), merge( entity.headers(), newValues ) );
    }
    catch( IOException e )
    {
      throw WebException.internalError( e );
    }
  }

  public static EntityHeaders merge( EntityHeaders existing, EntityHeaders newValues )
  {
    // Unlike addValues, no per-name union is done: all headers of existing, then all of newValues,
    // go in one iterator to EntityHeadersImpl.
    Iterator<EntityHeader> headers = Iterators.sequence( Iterators.iterator( headers( existing ), headers( newValues ) ) );

    return headers( headers );
  }

  public static String string( EntityHeader h )
  {
    // One header line: name, colon, space, then the values joined by commas, as in Vary: Accept,
    // Origin.
    return h.name() + ": " + Iterables.join( h, ", " );
  }

  public static EntityHeaders suppress( EntityHeaders existing, CharSequence... toSuppress )
  {
    // Converts the names to strings for the list overload.
    List<String> names = new ArrayList<String>( toSuppress.length );
    for( CharSequence name : toSuppress )
    {
      names.add( name.toString() );
    }
    return suppress( existing, names );
  }

  /**
   * Keeps, in their original order, the headers whose names match none of toSuppress ignoring
   * case, so suppressing content-length also drops Content-Length.
   */
  public static EntityHeaders suppress( EntityHeaders existing, List<String> toSuppress )
  {
    List<EntityHeader> headers = new ArrayList<EntityHeader>();
    for( String name : existing )
    {
      if( !Iterables.contains( toSuppress, Selectors.equalsIgnoreCase( name ) ) )
      {
        headers.add( existing.header( name ) );
      }
    }

    return new EntityHeadersImpl( headers.iterator() );
  }

  public static String toString( EntityHeaders headers )
  {
    // Puts CRLF, the HTTP header line separator, between headers.
    return Iterators.join( headers( headers ), "\r\n" );
  }

  /**
   * A missing header reads as -1; a present value not in the RFC_822_FORMAT pattern throws a
   * RuntimeException wrapping the ParseException.
   */
  static long toDateLong( CharSequence value )
  {
    try
    {
      if( null == value )
      {
        return -1;
      }
      // One format is shared by all threads, and SimpleDateFormat is not thread safe.
      synchronized( RFC_822_FORMAT )
      {
        return RFC_822_FORMAT.parse( value.toString() ).getTime();
      }
    }
    catch( ParseException e )
    {
      throw new RuntimeException( e );
    }
  }

  /**
   * Returns -1 for a missing header and otherwise parses decimal text, throwing
   * NumberFormatException for anything else.
   */
  static int toInt( CharSequence value )
  {
    if( value == null )
    {
      return -1;
    }
    return Integer.parseInt( value.toString() );
  }

  //---------------------------------------------------------------------
  // Private Static methods
  //---------------------------------------------------------------------
  private Entities()
  {
  }

  /**
   * Returns the values of whichever header is present, or, when both are, an ordered set with the
   * existing values first and repeats dropped.
   */
  private static Iterable<String> merge( EntityHeader existing, EntityHeader additional )
  {
    if( existing == null )
    {
      return additional.values();
    }
    else if( additional == null )
    {
      return existing.values();
    }
    else
    {
      Set<String> merged = new LinkedHashSet<String>();
      Iterables.add( merged, existing.values() );
      Iterables.add( merged, additional.values() );

      return merged;
    }
  }

  /**
   * Forwards headers, equality, hash code and text to the wrapped entity; only body and close
   * behave differently.
   */
  private final static class AlsoClose implements Entity
  {

    //---------------------------------------------------------------------
    // Overridden methods
    //---------------------------------------------------------------------
    @Override
    public InputStream body() throws IOException
    {
      // Wraps whatever entity.body() returns so that closing it also closes the dependents.
      return new AlsoCloseStream( entity.body() );
    }

    @Override
    public void close() throws IOException
    {
      // Gets a body stream only to close it, which runs the dependent cleanup in AlsoCloseStream.
      Closeables.close( body() );
    }

    @Override
    public boolean equals( Object obj )
    {
      return entity.equals( obj );
    }

    @Override
    public int hashCode()
    {
      return entity.hashCode();
    }

    @Override
    public EntityHeaders headers()
    {
      return entity.headers();
    }

    @Override
    public String toString()
    {
      return entity.toString();
    }

    //---------------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------------
    private AlsoClose( Entity entity, Object[] dependents )
    {
      this.entity = entity;
      this.dependents = dependents;
    }

    //---------------------------------------------------------------------
    // Data members
    //---------------------------------------------------------------------
    private boolean closed = false;
    private final Object[] dependents;
    private final Entity entity;

    //---------------------------------------------------------------------
    // Inner Classes
    //---------------------------------------------------------------------
    private class AlsoCloseStream extends FilterInputStream
    {
      protected AlsoCloseStream( InputStream in )
      {
        super( in );
      }

      @SuppressWarnings("synthetic-access")
      @Override
      public void close() throws IOException
      {
        // The flag belongs to the enclosing AlsoClose, so dependents are closed at most once
        // however many body streams were handed out; the dependents go first, then the underlying
        // stream.
        if( !closed )
        {
          closed = true;
          Closeables.close( dependents );
          Closeables.close( in );
        }
      }
    }
  }

  /**
   * Holds the whole body as bytes, so body() can be called any number of times, each call
   * returning a new stream at position 0; close has nothing to release.
   */
  private static class BufferedEntity implements Entity
  {

    @Override
    public InputStream body() throws IOException
    {
      return new ByteArrayInputStream( bytes );
    }

    @Override
    public void close() throws IOException
    {
    }

    @Override
    public EntityHeaders headers()
    {
      return headers;
    }

    //---------------------------------------------------------------------
    // Private methods
    //---------------------------------------------------------------------
    private BufferedEntity( Entity entity ) throws IOException
    {
      headers = entity.headers();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      StreamCopy.drain( entity.body(), bytes );
      this.bytes = bytes.toByteArray();
    }

    //---------------------------------------------------------------------
    // Data members
    //---------------------------------------------------------------------
    private final byte[] bytes;
    private final EntityHeaders headers;
  }

  //---------------------------------------------------------------------
  // Private Static Data members
  //---------------------------------------------------------------------
  private static final DateFormat RFC_822_FORMAT = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH );
}
