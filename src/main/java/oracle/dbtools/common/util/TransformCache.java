/*
 * Wraps a Transform and stores each non-null result in a concurrent map under its input, either
 * directly or in a SoftReference; apply returns the stored value while it is still there, and
 * otherwise runs the transform and stores again.
 */
package oracle.dbtools.common.util;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Remembers the results of a Transform by input. Soft results may be dropped when memory runs
 * short, and are then computed again.
 */
public class TransformCache<K, V> implements Transform<K, V> {

	public TransformCache(Transform<K, V> transform) {
		this(transform, true);
	}

	public TransformCache(Transform<K, V> transform, boolean soft) {
		this.transform = transform;
		this.soft = soft;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V apply(K input) {
		Object held = results.get(input);
		V value = held instanceof SoftReference ? ((SoftReference<V>) held).get() : (V) held;
		// A null result is never stored, so it is computed afresh each time; two threads that miss
		// together both run the transform.
		if (value == null) {
			value = transform.apply(input);
			if (value != null) {
				results.put(input, soft ? new SoftReference<V>(value) : value);
			}
		}
		return value;
	}

	public void clear() {
		results.clear();
	}

	public void remove(K input) {
		results.remove(input);
	}

	private final Transform<K, V> transform;
	private final boolean soft;
	private final ConcurrentMap<K, Object> results = new ConcurrentHashMap<K, Object>();
}
