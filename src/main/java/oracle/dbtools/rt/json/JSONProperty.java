/*
 * Pairs a parsed property's name, held as a QName with no namespace so that getLocalPart() gives
 * it back, with its value.
 */
package oracle.dbtools.rt.json;

import javax.xml.namespace.QName;

/**
 * A property of a JSON object.
 */
public final class JSONProperty
{
  JSONProperty( String name, JSONValue<?> value )
  {
    this.name = new QName( name );
    this.value = value;
  }

  public QName name()
  {
    return name;
  }

  public JSONValue<?> value()
  {
    return value;
  }

  private final QName name;
  private final JSONValue<?> value;
}
