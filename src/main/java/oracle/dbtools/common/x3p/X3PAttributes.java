/*
 * Holds an element's attribute values keyed by local name; the constructor keeps the given map as
 * it is, while of copies it into a LinkedHashMap to keep insertion order, and NONE stands for no
 * attributes.
 */
package oracle.dbtools.common.x3p;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attributes of an element, by local name, in document order.
 */
public final class X3PAttributes {

	X3PAttributes(Map<String, String> values) {
		this.values = values;
	}

	/**
	 * Null when the element has no such attribute.
	 */
	public String get(String name) {
		return values.get(name);
	}

	Map<String, String> values() {
		return values;
	}

	private final Map<String, String> values;

	static final X3PAttributes NONE = new X3PAttributes(Collections.<String, String>emptyMap());

	static X3PAttributes of(Map<String, String> values) {
		return new X3PAttributes(new LinkedHashMap<String, String>(values));
	}
}
