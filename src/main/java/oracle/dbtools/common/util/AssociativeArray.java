/*
 * A map-like contract iterated by key, whose put methods return an AssociativeArray and which also
 * reports emptiness and key ordering.
 */
package oracle.dbtools.common.util;

import java.util.Iterator;

public interface AssociativeArray<K, V> extends Iterable<K>, MaybeEmpty, HasOrdering<K> {
	
	V get(Object index);
	
	AssociativeArray<K, V> put(K key, V value);
	
	AssociativeArray<K, V> put(AssociativeArray<K, V> assocArray);
	
	@Override
	Iterator<K> iterator();
}
