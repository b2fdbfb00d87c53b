/*
 * Holds the properties of an object parsed by JSONReader; properties() returns the list passed in,
 * uncopied, with duplicates included.
 */
package oracle.dbtools.rt.json;

import java.util.List;

/**
 * A JSON object read from a document: its properties in order.
 */
public final class JSONObject implements JSONNode
{
  JSONObject( List<JSONProperty> properties )
  {
    this.properties = properties;
  }

  public Iterable<JSONProperty> properties()
  {
    return properties;
  }

  private final List<JSONProperty> properties;
}
