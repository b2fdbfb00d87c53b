/*
 * Records one step of the event list that JSONReader builds and then consumes. name is set only on
 * NAME events and value only on VALUE events; the reader leaves both null on start and end events.
 */
package oracle.dbtools.rt.json;

/**
 * One step of a JSON document read in order: the start or end of an object or array, a property
 * name, or a value.
 */
public final class JSONEvent
{
  public enum Kind
  {
    START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, NAME, VALUE
  }

  JSONEvent( Kind kind, String name, JSONValue<?> value )
  {
    this.kind = kind;
    this.name = name;
    this.value = value;
  }

  public Kind kind()
  {
    return kind;
  }

  public String name()
  {
    return name;
  }

  public JSONValue<?> value()
  {
    return value;
  }

  private final Kind kind;
  private final String name;
  private final JSONValue<?> value;
}
