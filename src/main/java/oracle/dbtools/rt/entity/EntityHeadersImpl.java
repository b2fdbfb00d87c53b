/*
 * Builds a map of headers from an iterator, keyed by lower-cased name and kept in insertion order.
 * A later duplicate replaces the values but keeps the first header's spelling of the name and its
 * position. Iteration yields the stored names, and compareTo walks both header sets in order.
 */
package oracle.dbtools.rt.entity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Headers by name, whatever its case. Of two headers of the same name the later one wins; the
 * order is that of first appearance.
 */
class EntityHeadersImpl implements EntityHeaders
{
  EntityHeadersImpl( Iterator<EntityHeader> headers )
  {
    while( headers.hasNext() )
    {
      EntityHeader header = headers.next();
      String key = header.name().toLowerCase();
      EntityHeader old = this.headers.get( key );
      // Content-Type: a followed by content-type: b gives one header named Content-Type with value
      // b; put on an existing key of a LinkedHashMap keeps that key's place.
      this.headers.put( key, old == null ? header : new EntityHeaderImpl( old.name(), toArray( header.values() ) ) );
    }
  }

  @Override
  public EntityHeader header( CharSequence name )
  {
    // A null name gives null rather than throwing.
    return name == null ? null : headers.get( name.toString().toLowerCase() );
  }

  @Override
  public Iterator<String> iterator()
  {
    final Iterator<EntityHeader> all = headers.values().iterator();
    return new Iterator<String>()
    {
      @Override
      public boolean hasNext()
      {
        return all.hasNext();
      }

      @Override
      public String next()
      {
        return all.next().name();
      }

      @Override
      public void remove()
      {
        // The view is read-only, so names cannot be removed through it.
        throw new UnsupportedOperationException();
      }
    };
  }

  @Override
  public int compareTo( EntityHeaders other )
  {
    Iterator<EntityHeader> mine = headers.values().iterator();
    Iterator<EntityHeader> theirs = Entities.headers( other );
    // Compares headers in pairs, in order, and the first difference decides; if all pairs are
    // equal, the set with headers left over is the greater.
    while( mine.hasNext() && theirs.hasNext() )
    {
      int c = mine.next().compareTo( theirs.next() );
      if( c != 0 )
      {
        return c;
      }
    }
    return mine.hasNext() ? 1 : theirs.hasNext() ? -1 : 0;
  }

  @Override
  public String toString()
  {
    return Entities.toString( this );
  }

  private static CharSequence[] toArray( Iterable<String> values )
  {
    // Copies the values, because EntityHeaderImpl takes an array.
    java.util.List<String> list = new java.util.ArrayList<String>();
    for( String value : values )
    {
      list.add( value );
    }
    return list.toArray( new CharSequence[list.size()] );
  }

  private final Map<String, EntityHeader> headers = new LinkedHashMap<String, EntityHeader>();
}
