/*
 * Type says how to read value(): NODE gives a JSONNode, and NULL gives null.
 */
package oracle.dbtools.rt.json;

/**
 * A JSON value: a node, or a scalar.
 */
public interface JSONValue<T>
{
  enum Type
  {
    NODE, STRING, NUMBER, BOOLEAN, NULL
  }

  T value();

  Type type();
}
