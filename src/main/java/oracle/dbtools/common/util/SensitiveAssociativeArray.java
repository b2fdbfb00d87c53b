/*
 * Wraps a target AssociativeArray, passing key iteration straight through and filtering get so
 * that a present value under a key the selector marks TRUE comes back as the substitute.
 */
package oracle.dbtools.common.util;

import java.util.Iterator;

/**
 * A view of an AssociativeArray that hides the values of sensitive keys behind a substitute.
 */
class SensitiveAssociativeArray<K, V> extends AssociativeArrays.Base<K, V> {

	SensitiveAssociativeArray(AssociativeArray<K, V> target, V substitute, Selector<K> isSensitive) {
		this.target = target;
		this.substitute = substitute;
		this.isSensitive = isSensitive;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V get(Object key) {
		V value = target.get(key);
		// Absent keys still give null, and a selector answer of null counts as not sensitive.
		if (value != null && Boolean.TRUE.equals(isSensitive.apply((K) key))) {
			return substitute;
		}
		return value;
	}

	@Override
	public Iterator<K> iterator() {
		return target.iterator();
	}

	private final AssociativeArray<K, V> target;
	private final V substitute;
	private final Selector<K> isSensitive;
}
