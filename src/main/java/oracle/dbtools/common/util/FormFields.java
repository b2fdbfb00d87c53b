/*
 * Holds submitted form fields as names mapped to arrays of values, in the order of the map it is
 * given. Names are iterated directly, values come back as lists, and get and getRequiredField
 * return a field's first value.
 */
package oracle.dbtools.common.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of a submitted form, by name; a field may have several values.
 */
public class FormFields implements Iterable<String> {

	public FormFields(Map<String, String[]> fields) {
		// Copies the map, so later changes to the caller's map are not seen; the value arrays
		// themselves are shared.
		this.fields = new LinkedHashMap<String, String[]>(fields);
	}

	@Override
	public Iterator<String> iterator() {
		return fields.keySet().iterator();
	}

	public Iterable<String> values(String name) {
		String[] values = fields.get(name);
		// Arrays.asList gives a fixed-size view backed by the stored array.
		return values == null ? Iterables.<String>empty() : Arrays.asList(values);
	}

	/**
	 * The first value of the field, or null.
	 */
	public Object get(String name) {
		String[] values = fields.get(name);
		// A field present with an empty array gives null, the same as a missing field.
		return values == null || values.length == 0 ? null : values[0];
	}

	/**
	 * The first value of the field.
	 *
	 * @throws MissingFormFieldException when the field is missing or empty.
	 */
	public String getRequiredField(String name) throws MissingFormFieldException {
		Object value = get(name);
		// Only the first value is checked: values ["", "x"] still throw.
		if (value == null || value.toString().isEmpty()) {
			throw new MissingFormFieldException(name);
		}
		return value.toString();
	}

	private final Map<String, String[]> fields;
}
