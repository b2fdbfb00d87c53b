/*
 * Builds MultiAssociativeArray values from a list of key and value pairs. Base answers both key
 * iteration and value lookup by scanning the pairs its subclass returns. Builder collects pairs
 * and builds a Base over a copy of them.
 */
package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MultiAssociativeArray helpers.
 */
public abstract class MultiAssociativeArrays {

	public static <K, V> Builder<K, V> builder() {
		return new Builder<K, V>();
	}

	/**
	 * A MultiAssociativeArray over the key and value pairs that a subclass gives.
	 */
	public abstract static class Base<K, V> implements MultiAssociativeArray<K, V> {

		public abstract Iterable<Pair<K, V>> values();

		@Override
		public Iterable<V> values(Object key) {
			List<V> found = new ArrayList<V>();
			for (Pair<K, V> pair : values()) {
				// Every pair is scanned on each lookup, so the cost grows with the number of
				// pairs.
				if (pair.first().equals(key)) {
					found.add(pair.second());
				}
			}
			// null rather than an empty list, keeping the interface's rule for an absent key.
			return found.isEmpty() ? null : found;
		}

		@Override
		public Iterator<K> iterator() {
			// The map removes repeated keys and keeps first-seen order: pairs (a, 1), (b, 2), (a,
			// 3) iterate as a, b, and values(a) gives [1, 3].
			Map<K, Boolean> keys = new LinkedHashMap<K, Boolean>();
			for (Pair<K, V> pair : values()) {
				keys.put(pair.first(), Boolean.TRUE);
			}
			return keys.keySet().iterator();
		}
	}

	/**
	 * Collects values by key, in the order they are added.
	 */
	public static final class Builder<K, V> {

		public Builder<K, V> add(K key, V value) {
			pairs.add(Pair.pair(key, value));
			return this;
		}

		public MultiAssociativeArray<K, V> build() {
			// Copied, so pairs added to the builder later do not change arrays already built, and
			// the builder can go on to build others.
			final List<Pair<K, V>> built = new ArrayList<Pair<K, V>>(pairs);
			return new Base<K, V>() {
				@Override
				public Iterable<Pair<K, V>> values() {
					return built;
				}
			};
		}

		private final List<Pair<K, V>> pairs = new ArrayList<Pair<K, V>>();
	}

	private MultiAssociativeArrays() {
	}
}
