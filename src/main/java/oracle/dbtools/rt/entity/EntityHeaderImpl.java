/*
 * A header that keeps its values as strings, converted from the given sequences in order.
 */
package oracle.dbtools.rt.entity;

import java.util.ArrayList;
import java.util.List;

class EntityHeaderImpl extends EntityHeaderBase
{
  EntityHeaderImpl( CharSequence name, CharSequence... values )
  {
    super( name );
    for( CharSequence value : values )
    {
      // toString copies each value now, so later changes to a StringBuilder do not show here.
      this.values.add( value.toString() );
    }
  }

  @Override
  public Iterable<String> values()
  {
    return values;
  }

  private final List<String> values = new ArrayList<String>();
}
