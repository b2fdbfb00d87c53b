/*
 * Base class for headers that leaves only the value list to subclasses and derives everything else
 * from it. value is the first value, dateValue and intValue parse that first value through
 * Entities, iteration walks the values, and comparison and printing also go through Entities.
 */
package oracle.dbtools.rt.entity;

import java.util.Iterator;

import oracle.dbtools.common.util.Iterables;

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
    return Entities.toDateLong( value() );
  }

  @Override
  public int intValue()
  {
    return Entities.toInt( value() );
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
      return false;
    }

    // Matching ignores case, so a header named Content-Type matches content-type; a null name
    // never matches.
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
    // The name is converted to a String once here; a null name throws NullPointerException.
    this.name = name.toString();
  }

  //---------------------------------------------------------------------
  // Data members
  //---------------------------------------------------------------------
  private final String name;
}
