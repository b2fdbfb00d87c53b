package oracle.dbtools.rt.entity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

import oracle.dbtools.common.util.Iterables;

/**
 * Subclasses supply values(); value() is the first of them, and dateValue and intValue parse that
 * first value.
 */
public abstract class EntityHeaderBase implements EntityHeader
{

  //---------------------------------------------------------------------
  // Overridden methods
  //---------------------------------------------------------------------
  @Override
  public int compareTo( EntityHeader eh2 )
  {
    return Entities.compareTo( this, eh2 );
  }

  @Override
  public long dateValue()
  {
    // -1 when there is no value; unparseable text throws RuntimeException.
    return toDateLong( value() );
  }

  @Override
  public int intValue()
  {
    return toInt( value() );
  }

  @Override
  public Iterator<String> iterator()
  {
    return values().iterator();
  }

  @Override
  public boolean matches( CharSequence name )
  {
    if( name == null )
    {
      // A null name matches nothing.
      return false;
    }

    return this.name.equalsIgnoreCase( name.toString() );
  }

  @Override
  public String name()
  {
    return name;
  }

  @Override
  public String toString()
  {
    return Entities.string( this );
  }

  @Override
  public String value()
  {
    return Iterables.first( values() );
  }

  @Override
  public abstract Iterable<String> values();

  //---------------------------------------------------------------------
  // Protected methods
  //---------------------------------------------------------------------
  protected EntityHeaderBase( CharSequence name )
  {
    // name must not be null; it is stored as a String.
    this.name = name.toString();
  }

  /**
   * Parses with this class's own format instance, using the pattern "EEE, dd MMM yyyy HH:mm:ss z".
   */
  static long toDateLong( String value )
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
        return RFC_822_FORMAT.parse( value ).getTime();
      }
    }
    catch( ParseException e )
    {
      throw new RuntimeException( e );
    }
  }

  static int toInt( String value )
  {
    if( value == null )
    {
      return -1;
    }

    // Non-numeric text throws NumberFormatException.
    return Integer.parseInt( value );
  }

  //---------------------------------------------------------------------
  // Data members
  //---------------------------------------------------------------------
  private static final DateFormat RFC_822_FORMAT = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH );
  private final String name;
}
