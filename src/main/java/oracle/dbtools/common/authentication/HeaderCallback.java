/*
 * A callback that carries a header name from whoever asks and a list of values filled in by
 * whoever handles it.
 */
package oracle.dbtools.common.authentication;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;

/**
 * Asks for the values of a request header.
 */
public class HeaderCallback implements Callback
{
  public HeaderCallback( String name )
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  /**
   * The first value, or null.
   */
  public String getValue()
  {
    return values.isEmpty() ? null : values.get( 0 );
  }

  public void setValues( Iterable<String> values )
  {
    // Replaces rather than appends: earlier values are dropped, and an empty iterable leaves none,
    // so getValue then returns null.
    this.values.clear();
    for( String value : values )
    {
      this.values.add( value );
    }
  }

  private final String name;
  private final List<String> values = new ArrayList<String>();
}
