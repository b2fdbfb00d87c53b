/*
 * A fluent builder whose methods return the self-type B, so chained calls keep the implementing
 * type; iterating it yields its keys.
 */
package oracle.dbtools.common.util;

import java.util.Comparator;

/**
 * Collects keys and values for an AssociativeArray.
 */
public interface AssociativeArrayBuilder<B extends AssociativeArrayBuilder<B, K, V>, K, V> extends Iterable<K>, MaybeEmpty {

	B add(AssociativeArray<K, V> values);

	B add(K key, V value);

	AssociativeArray<K, V> build();

	B clear();

	V get(Object key);

	B naturalSortOrder();

	B remove(Object key);

	B sortOrder(Comparator<? super K> comparator);
}
