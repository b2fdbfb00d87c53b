/*
 * Holds the values of an array parsed by JSONReader, in document order; values() returns the list
 * passed in, uncopied.
 */
package oracle.dbtools.rt.json;

import java.util.List;

/**
 * A JSON array read from a document.
 */
public final class JSONArray implements JSONNode
{
  JSONArray( List<JSONValue<?>> values )
  {
    this.values = values;
  }

  public Iterable<JSONValue<?>> values()
  {
    return values;
  }

  private final List<JSONValue<?>> values;
}
