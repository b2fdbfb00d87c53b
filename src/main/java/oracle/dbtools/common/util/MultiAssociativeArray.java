package oracle.dbtools.common.util;

/**
 * Maps each key to any number of values.
 */
public interface MultiAssociativeArray<K, V> extends Iterable<K> {

	/**
	 * The values of the key, null when the key is absent.
	 */
	Iterable<V> values(Object key);
}
