/*
 * Static factories and implementations for AssociativeArray. Base derives equality, hashing,
 * emptiness and string form from just get() and iterator(), and implements put by wrapping the
 * receiver in a Merged view rather than changing it. FromMap views a Map and takes its ordering
 * from the map's class, and Merged layers a child over a parent. Builder gathers entries in a
 * LinkedHashMap, or a TreeMap once a sort order is set, and build() wraps that map with fromMap.
 * Versioned keeps its contents in an AtomicReference and replaces them only when a
 * VersioningBuilder's build() wins a compare-and-set against the version it started from.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import oracle.dbtools.common.UnrecoverableException;

public abstract class AssociativeArrays {

	/**
	 * Factory class, so no constructor.
	 */
	private AssociativeArrays() {
	}
	
	/**
	 * Reads the arguments as alternating key, value pairs kept in insertion order:
	 * asArray("a","1","b","2") maps a to 1 and b to 2. A repeated key keeps its first position and
	 * takes the later value.
	 */
	public static <E> AssociativeArray<E, E> asArray(E... valuePairs) {
		Map<E, E> map = new LinkedHashMap<E, E>();
		for (int i=0; i<valuePairs.length; i++) {
			E key = valuePairs[i];
			// With an odd argument count, ++i on the last key reaches valuePairs.length, and the
			// read throws ArrayIndexOutOfBoundsException.
			E value = valuePairs[++i];
			
			map.put(key, value);
		}
		
		return fromMap(map);
	}

	/**
	 * Copies every iterated key, with the value get returns for it, into a SortedProperties.
	 */
	public static Properties asProperties(AssociativeArray<?, ?> assocArray) {
		SortedProperties props = new SortedProperties();
		
		for (Object key : assocArray) {
			props.put(key, assocArray.get(key));
		}
		
		return props;
	}
	
	public static <K,V> Builder<K,V> builder() {
		return new Builder<K,V>();
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static AssociativeArray<Object, Object> detype(AssociativeArray<?, ?> target) {
		AssociativeArray raw = target; // the raw type bypasses the type system
		return raw;
	}
	
	/**
	 * Writes one key=value line per key in iteration order, and writes null values as the text
	 * null. An IOException from the Appendable is rethrown wrapped as unrecoverable.
	 */
	public static <K,V> void dump(AssociativeArray<K,V> assocArray, Appendable out) {
		Iterator<K> keys = assocArray.iterator();
		
		if (!keys.hasNext()) {
			return;
		}
		
		try {
			while (keys.hasNext()) {
				K key = keys.next();
				V value = assocArray.get(key);
				// Only values are null-checked, so a null key fails here with
				// NullPointerException.
				out.append(key.toString());
				out.append('=');
				out.append(value == null ? "null" : value.toString());
				out.append("\n");
			}
		} catch (IOException e) {
			throw UnrecoverableException.unrecoverable(e);
		}
		
	}
	
	/**
	 * Every type pairing shares the one EMPTY instance; the cast holds because Empty stores
	 * nothing: get returns null and its iterator yields no keys.
	 */
	public static <K,V> AssociativeArray<K,V> empty() {
		@SuppressWarnings("unchecked")
		AssociativeArray<K, V> array = (AssociativeArray<K, V>) AssociativeArrays.EMPTY;
		
		return array;
	}
	
	/**
	 * Iterate over both AssociativeArrays at the same time, checking that the keys have
	 * the same value in both, and in the same sort order.
	 */
	public static <K,V> boolean equals(AssociativeArray<K, V> o1, AssociativeArray<K, V> o2) {
		if (o1 == null) {
			return (o2 == null);
		}
		if (o2 == null) {
			return false;
		}
		
		// Keys are compared pairwise in iteration order, so {a=1, b=2} and {b=2, a=1} are unequal.
		// The check after the loop rejects an o2 with extra trailing keys.
		Iterator<K> i1 = o1.iterator();
		Iterator<K> i2 = o2.iterator();
		while (i1.hasNext()) {
			if (!i2.hasNext()) {
				return false;
			}
			K n1 = i1.next();
			K n2 = i2.next();
			
			if (!n1.equals(n2)) {
				return false;
			}
			
			V v1 = o1.get(n1);
			V v2 = o2.get(n2);
			if (v1 == null) {
				if (v2 != null) {
					return false;
				}
			} else {
				if (!v1.equals(v2)) {
					return false;
				}
			}
		}
		
		if (i2.hasNext()) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Wraps the map itself without copying it, so later changes to the map show through the
	 * returned array.
	 */
	public static <K,V> AssociativeArray<K,V> fromMap(Map<K,V> map) {
		return new FromMap<K, V>(map);
	}
	
	/**
	 * For a key present in both, the child's non-null value wins; see Merged.get.
	 */
	public static <K, V> AssociativeArray<K, V> merge(AssociativeArray<K, V> child, AssociativeArray<K, V> parent) {
		return new Merged<K, V>(child, parent);
	}

	public static <K, V> AssociativeArray<K, V> sensitive(AssociativeArray<K, V> target, V substitute, Selector<K> isSensitive) {
		return new SensitiveAssociativeArray<K, V>(target, substitute, isSensitive);
	}
	
	/**
	 * Removes only one layer: if the child is itself merged, that inner merged array is returned.
	 * Input that is not merged comes back as is.
	 */
	public static <K, V> AssociativeArray<K, V> unmerge(AssociativeArray<K, V> values) {
		if (values instanceof MergedArray) {
			return ((MergedArray<K, V>)values).child();
		}
		return values;
	}
	
	public static <K,V> Iterable<V> values(AssociativeArray<K, V> values) {
		// KeyToValue turns each key of the array into get(key) on the same array, in the array's
		// key order.
		return Iterables.transform(values, new KeyToValue<K, V>(values));
	}
	
	public static <K,V> VersionedAssociativeArray<K,V> versioned() {
		// Starts as the shared empty array; its contents change only through
		// versionBuilder().build().
		return new Versioned<K, V>();
	}
	
	/**
	 * Supplies equality, hashing, emptiness, default ordering, put and toString from get and
	 * iterator alone, so a subclass need only provide lookup and key iteration.
	 */
	public static abstract class Base<K,V> implements AssociativeArray<K,V> {

		public boolean equals(AssociativeArray<K, V> other) {
			return AssociativeArrays.equals(this, other);
		}
		
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public boolean equals(Object obj) {
			// Any AssociativeArray, including one that does not extend Base, is compared entry by
			// entry; the raw cast lets it reach the typed overload.
			return (obj instanceof AssociativeArray) ? this.equals((AssociativeArray)obj) : false;
		}
		
		@Override
		public int hashCode() {
			// Adds up the key hashes and the non-null value hashes, so the result ignores order,
			// and arrays that are equal under the ordered equals always share a hash. For
			// {"a"="1"} it is 97 + 49 = 146.
			int h = 0;
			Iterator<K> i = iterator();
			while (i.hasNext()) {
				K key = i.next();
				
				h += key.hashCode();
				V value = this.get(key);
				if (value != null) {
					h += value.hashCode();
				}
			}
			return h;
		}
		
		public boolean isEmpty() {
			return !iterator().hasNext();
		}
		
		@Override
		public Ordering ordering() {
			// Subclasses without a known order inherit UNSPECIFIED and, from comparator(), null.
			return Ordering.UNSPECIFIED;
		}
		
		public AssociativeArray<K, V> put(AssociativeArray<K, V> values) {
			// Leaves this array unchanged and returns a Merged view with the new values as child
			// over this as parent. Each put adds one layer, and lookups try the newest layer
			// first.
			return AssociativeArrays.merge(values, this);
		}

		public AssociativeArray<K, V> put(K key, V value) {
			// Wraps the single pair in a HashMap-backed array (UNSPECIFIED ordering) and merges it
			// over this one. Because Merged.get falls back to the parent on null, putting null for
			// an existing key does not hide the parent's value.
			Map<K,V> values = new HashMap<K,V>();
			values.put(key, value);
			
			return put(AssociativeArrays.fromMap(values));
		}

		@Override
		public Comparator<? super K> comparator() {
			return null;
		}
		
		@Override
		public String toString() {
			// Renders {k1=v1, k2=v2} in iteration order; null values print as null.
			StringBuilder b = new StringBuilder();
			b.append("{");
			b.append(
				Iterables.join(
					Iterables.transform(this, new Transform<K,String>() {
							@Override
							public String apply(K key) {
								StringBuilder b = new StringBuilder();
								V value = get(key);
								b.append(key);
								b.append("=");
								b.append(value);
								return b.toString();
							}
						}),
					", "	
				)
				);
			b.append("}");
			return b.toString();
		}
	}
	
	/**
	 * A mutable accumulator. build() hands the live map to fromMap without copying it, so later
	 * add, remove or clear calls show through arrays already built.
	 */
	public static class Builder<K,V> implements AssociativeArrayBuilder<Builder<K,V>,K,V> {
		
		private Builder() {
		}
		
		@Override
		public Builder<K, V> add(AssociativeArray<K, V> values) {
			// Copies entries in the source's key order; a key already present keeps its place in
			// an insertion-ordered map and takes the new value.
			for (K key : values) {
				V value = values.get(key);
				add(key, value);
			}
			
			return this;
		}
		
		@Override
		public Builder<K, V> add(K key, V value) {
			values.put(key, value);
			
			return this;
		}
		
		@Override
		public AssociativeArray<K, V> build() {
			return fromMap(values);	
		}
		
		@Override
		public Builder<K, V> clear() {
			values.clear();
			
			return this;
		}
		
		@Override
		public V get(Object key) {
			return values.get(key);
		}
		
		@Override
		public boolean isEmpty() {
			return values.isEmpty();
		}
		
		@Override
		public Iterator<K> iterator() {
			return values.keySet().iterator();
		}
		
		@Override
		public Builder<K,V> naturalSortOrder() {
			// A null comparator makes the TreeMap use the keys' Comparable order, so keys that are
			// not Comparable throw ClassCastException.
			return sortOrder(null);
		}

		@Override
		public Builder<K, V> remove(Object key) {
			values.remove(key);
			
			return this;
		}
		
		@Override
		public Builder<K,V> sortOrder(Comparator<? super K> comparator) {
			// Moving the entries into a TreeMap makes later builds report SORTED, because FromMap
			// detects SortedMap. Under natural order a null key added earlier makes putAll throw
			// NullPointerException.
			Map<K,V> sorted = new TreeMap<K,V>(comparator);
			sorted.putAll(values);
			// The replaced map is left as it is, for any array already built on it.
			values = sorted;
			
			return this;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Builder [values=");
			builder.append(values);
			builder.append("]");
			return builder.toString();
		}
		
		/**
		 * Starts insertion-ordered, so build() reports INSERTION ordering until a sort order is
		 * set.
		 */
		private Map<K,V> values = new LinkedHashMap<K,V>();

	}
	
	/**
	 * Holds no entries; put on it still works through Base and gives a Merged layer over this
	 * empty parent.
	 */
	private static class Empty extends Base<Object,Object> {
		
		@Override
		public Object get(Object key) {
			return null;
		}

		@Override
		public Iterator<Object> iterator() {
			return Iterators.empty();
		}
	}
	
	private static final class FromMap<K,V> extends Base<K,V> {
		
		private FromMap(Map<K,V> map) {
			this.map = map;
			
			// Ordering is fixed from the map's class when the array is made: SortedMap is checked
			// first (a TreeMap gives SORTED with its comparator), then LinkedHashMap (INSERTION);
			// any other map, such as HashMap, gives UNSPECIFIED.
			if (map instanceof SortedMap) {
				ordering = Ordering.SORTED;
				comparator = ((SortedMap<K,V>)map).comparator();
			} else if (map instanceof LinkedHashMap) {
				ordering = Ordering.INSERTION;
				comparator = null;
			} else {
				ordering = Ordering.UNSPECIFIED;
				comparator = null;
			}
		}
		
		@Override
		public V get(Object index) {
			return map.get(index);
		}
		
		@Override
		public Iterator<K> iterator() {
			return map.keySet().iterator();
		}
		
		@Override
		public Ordering ordering() {
			return ordering;
		}
		
		@Override
		public Comparator<? super K> comparator() {
			return comparator;
		}

		private final Map<K,V> map;
		
		private final Comparator<? super K> comparator;
		
		private final Ordering ordering;
		
	}
	
	private static final class KeyToValue<K,V> implements Transform<K,V> {
		private KeyToValue(AssociativeArray<K, V> values) {
			this.values = values;
		}
		
		@Override
		public V apply(K key) {
			return values.get(key);
		}
		
		private final AssociativeArray<K, V> values;
	}
	
	/**
	 * A read-only overlay of child on parent; neither side is copied, so later changes to either
	 * show through.
	 */
	private static class Merged<K,V> extends Base<K,V> implements MergedArray<K,V> {
		
		private Merged(AssociativeArray<K, V> child, AssociativeArray<K, V> parent) {
			this.child = child;
			this.parent = parent;
		}
		
		@Override
		public AssociativeArray<K, V> child() {
			return child;
		}
		
		@Override
		public V get(Object index) {
			// A null from the child counts as absent, so the parent's value shows through; with a
			// null parent, the child alone answers.
			V value = child.get(index);
			if (value == null && parent != null) {
				value = parent.get(index);
			}
			return value;
		}
		
		@Override
		public Iterator<K> iterator() {
			if (parent == null) {
				return child.iterator();
			}
			
			Set<K> keys;
			// Keys follow the parent's ordering: they are sorted by the parent's comparator into a
			// TreeSet, or else put in a LinkedHashSet with parent keys first and child-only keys
			// after. Parent {a,b} and child {c,a} iterate as a, b, c. The set is rebuilt on each
			// call, so each iterator is a snapshot.
			if (Ordering.SORTED == ordering()) {
				keys = new TreeSet<K>(comparator());
			} else {
				keys = new LinkedHashSet<K>();
			}
			
			Iterables.add(keys, parent);
			Iterables.add(keys, child);
			
			return keys.iterator();
		}

		@Override
		public Ordering ordering() {
			// Ordering and comparator come from the parent alone; the child's ordering is ignored.
			return parent.ordering();
		}
		
		@Override
		public Comparator<? super K> comparator() {
			return parent.comparator();
		}

		private final AssociativeArray<K, V> parent;
		
		private final AssociativeArray<K, V> child;
		
	}
	
	/**
	 * Lets unmerge reach the child layer of a merged array.
	 */
	public static interface MergedArray<K,V> {
		
		AssociativeArray<K, V> child();
		
	}
	
	/**
	 * Readers see one published array at a time; writers copy a snapshot into a builder and swap
	 * the whole array in atomically.
	 */
	private static final class Versioned<K,V> extends Base<K,V> implements VersionedAssociativeArray<K,V> {
		
		@Override
		public V get(Object index) {
			// Reads whichever version is current at the moment of this call.
			return version.get().get(index);
		}
		
		@Override
		public Iterator<K> iterator() {
			// we should pin the version of the array we iterate over, so the caller
			// can avoid keys/values not being fully integrated together
			return version.get().iterator();
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Versioned [version=");
			// Each build publishes a new array object, so the identity hash tells published
			// versions apart in the output.
			builder.append(System.identityHashCode(version.get()));
			builder.append(", ");
			builder.append(super.toString());
			builder.append("]");
			return builder.toString();
		}
		
		@Override
		public VersionedAssociativeArray.VersionedBuilder<K,V> versionBuilder() {
			// Each builder snapshots the current version on its own; of two builders made from the
			// same snapshot, only the first to build can publish.
			return new VersioningBuilder();
		}
		
		private void publish(AssociativeArray<K,V> expectedVersion, AssociativeArray<K,V> newVersion) throws ConcurrentModificationException {
			// compareAndSet compares by reference, so the swap succeeds only if no other build
			// replaced the version after the builder's snapshot. If it fails,
			// ConcurrentModificationException is thrown, and the same builder will keep failing
			// because its expected version is final.
			boolean published = version.compareAndSet(expectedVersion, newVersion);
			if (!published) {
				throw new ConcurrentModificationException();
			}
		}
		
		private final AtomicReference<AssociativeArray<K,V>> version = new AtomicReference<AssociativeArray<K,V>>(empty());
	
		
		/**
		 * Copies the snapshot into a private Builder, so edits stay invisible to readers until
		 * build() publishes.
		 */
		private class VersioningBuilder implements VersionedBuilder<K,V> {
			
			private VersioningBuilder() {
				// The snapshot is taken before copying, so the copied entries and the expected
				// version are the same array.
				expectedVersion = version.get();
				values = builder();
				
				// initialize our values to those in the latest version
				values.add(expectedVersion);
			}
			
			@Override
			public VersioningBuilder add(AssociativeArray<K, V> values) {
				this.values.add(values);
				return this;
			}

			@Override
			public VersioningBuilder add(K key, V value) {
				values.add(key, value);
				return this;
			}

			@Override
			public VersionedAssociativeArray<K,V> build() {
				// A second build() on the same builder throws, because the first has already
				// replaced the expected version with a new array.
				Versioned.this.publish(expectedVersion, values.build());
				return Versioned.this;
			}
			
			@Override
			public VersioningBuilder clear() {
				values.clear();
				
				return this;
			}
			
			@Override
			public V get(Object key) {
				return values.get(key);
			}
			
			@Override
			public boolean isEmpty() {
				return values.isEmpty();
			}
			
			@Override
			public Iterator<K> iterator() {
				return values.iterator();
			}

			@Override
			public VersioningBuilder naturalSortOrder() {
				values.naturalSortOrder();
				return this;
			}

			@Override
			public VersioningBuilder remove(Object key) {
				values.remove(key);
				return this;
			}
			
			@Override
			public VersioningBuilder sortOrder(Comparator<? super K> comparator) {
				values.sortOrder(comparator);
				return this;
			}
			
			@Override
			public String toString() {
				StringBuilder builder = new StringBuilder();
				builder.append("VersioningBuilder [expectedVersion=");
				builder.append(System.identityHashCode(expectedVersion));
				builder.append(", values=");
				builder.append(values);
				builder.append("]");
				return builder.toString();
			}
			
			private final AssociativeArray<K,V> expectedVersion;
			
			private final Builder<K,V> values;
		}
		
	}
	
	private static final Empty EMPTY = new Empty();

}
