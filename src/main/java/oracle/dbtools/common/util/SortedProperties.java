/*
 * Overrides the key and entry views of Properties to hand out sorted, unmodifiable copies built on
 * each call through TreeSet and TreeMap, so any walk through keys, keySet or entrySet sees natural
 * key order.
 */
package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Properties whose keys, and so whose stored files, come in sorted order.
 */
public class SortedProperties extends Properties {

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(keySet());
	}

	@Override
	public Set<Object> keySet() {
		// Keys must be mutually comparable, or TreeSet throws ClassCastException.
		return Collections.unmodifiableSet(new TreeSet<Object>(super.keySet()));
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		TreeMap<Object, Object> sorted = new TreeMap<Object, Object>();
		for (Map.Entry<Object, Object> entry : super.entrySet()) {
			sorted.put(entry.getKey(), entry.getValue());
		}
		return Collections.unmodifiableMap(sorted).entrySet();
	}

	private static final long serialVersionUID = 1L;
}
