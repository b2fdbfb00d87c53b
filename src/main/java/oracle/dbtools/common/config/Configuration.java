/*
 * Declares a string-keyed property lookup whose iterator yields property names, with a
 * default-value variant and a separate accessor for password values.
 */
package oracle.dbtools.common.config;

import java.util.Iterator;

import oracle.dbtools.common.util.AssociativeArray;

/**
 * Represents a collection of properties.
 */
public interface Configuration extends AssociativeArray<String, String>
{
  String get(String name);
  String get(String name, String defaultValue);
  String get(Object name);
  @Override
  Iterator<String> iterator();

  String getPassword(String name);
}
