/*
 * Every lookup goes to values(), which the subclass supplies; this class adds a default for
 * missing names, decoding of stored passwords, and the split between a configuration's own values
 * and those it inherits.
 */
package oracle.dbtools.common.config;

import java.util.Iterator;

import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Passwords;

/**
 * A Configuration over the values that a subclass supplies.
 */
public abstract class ConfigurationBase extends AssociativeArrays.Base<String, String> implements Configuration, AssociativeArrays.MergedArray<String, String> {

	protected abstract AssociativeArray<String, String> values();

	@Override
	public String get(Object name) {
		return values().get(name);
	}

	@Override
	public String get(String name) {
		return values().get(name);
	}

	@Override
	public String get(String name, String defaultValue) {
		String value = get(name);
		// Only null triggers the default; any stored value is returned as is.
		return value == null ? defaultValue : value;
	}

	/**
	 * A value stored as "@" followed by the encoded text is decoded; any other value is plain.
	 */
	@Override
	public String getPassword(String name) {
		String value = get(name);
		// The @ is removed before decoding: a stored @abc is passed as abc to Passwords.comingIn.
		if (value != null && value.startsWith("@")) {
			return Passwords.comingIn(value.substring(1));
		}
		return value;
	}

	@Override
	public Iterator<String> iterator() {
		return values().iterator();
	}

	/**
	 * The configuration's own values, without those it inherits.
	 */
	@Override
	public AssociativeArray<String, String> child() {
		return AssociativeArrays.unmerge(values());
	}
}
