/*
 * Gathers header objects in a list, in call order. build hands the list to EntityHeadersImpl,
 * which merges headers of the same name without regard to case. The builder keeps no map itself,
 * so duplicates pile up until build.
 */
package oracle.dbtools.rt.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects headers; of two headers of the same name the later one wins.
 */
public class EntityHeadersBuilder
{
  public EntityHeadersBuilder header( CharSequence name, CharSequence... values )
  {
    headers.add( new EntityHeaderImpl( name, values ) );
    return this;
  }

  public EntityHeadersBuilder header( CharSequence name, Iterable<String> values )
  {
    List<CharSequence> all = new ArrayList<CharSequence>();
    for( String value : values )
    {
      all.add( value );
    }
    // Copies the iterable into an array and delegates to the varargs overload.
    return header( name, all.toArray( new CharSequence[all.size()] ) );
  }

  /**
   * Names and values in turn; a pair whose value is null is left out.
   */
  public EntityHeadersBuilder headers( CharSequence... namesAndValues )
  {
    // The i + 1 test drops a trailing name that has no value: with (a, 1, b) only a is added.
    for( int i = 0; i + 1 < namesAndValues.length; i += 2 )
    {
      if( namesAndValues[i + 1] != null )
      {
        header( namesAndValues[i], namesAndValues[i + 1] );
      }
    }
    return this;
  }

  public EntityHeadersBuilder headers( EntityHeader... headers )
  {
    for( EntityHeader header : headers )
    {
      this.headers.add( header );
    }
    return this;
  }

  public EntityHeadersBuilder headers( EntityHeaders headers )
  {
    for( String name : headers )
    {
      // Adds the other set's header objects themselves, one per name and in that set's order.
      this.headers.add( headers.header( name ) );
    }
    return this;
  }

  public EntityHeaders build()
  {
    // The new headers are built from the list as it is now, so later calls on this builder do not
    // change them.
    return new EntityHeadersImpl( headers.iterator() );
  }

  private final List<EntityHeader> headers = new ArrayList<EntityHeader>();
}
