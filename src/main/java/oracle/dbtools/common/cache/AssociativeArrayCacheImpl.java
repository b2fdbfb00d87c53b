/*
 * Caches key/value pairs supplied by a loader, replacing them with a complete reload once the
 * policy's full-refresh interval has passed and merging an incremental load on a lookup miss.
 * Reads go through the volatile entries map, which a full refresh replaces whole and an
 * incremental refresh updates in place. The refreshState flag makes a refresh requested while
 * another is flagged return without loading. Every refresh, failed or not, records its duration in
 * a Sampler exposed through statistics().
 */
package oracle.dbtools.common.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Sampler;

class AssociativeArrayCacheImpl<K, V> extends AssociativeArrays.Base<K, V> implements AssociativeArrayCache<K, V> {

	AssociativeArrayCacheImpl(AssociativeArrayCache.Loader<K, V> loader, CachePolicy policy) {
		this.loader = loader;
		this.policy = policy;

		this.created = System.currentTimeMillis();
		this.refreshState = RefreshState.NOT_REFRESHING;
	}

	@Override
	public V get(Object key) {
		// Because lastFullRefresh starts at 0, the first call here performs the initial full load.
		checkForFullRefresh();

		V value = _get(key);
		// A miss triggers an incremental load of changes since the last full refresh, then one
		// retry; the result is still null if the key remains absent, including when another
		// refresh was already flagged and this one was skipped.
		if (null == value) {
			incrementalRefresh();
			value = _get(key);
		}

		return value;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void invalidate() {
		// Forces a full reload regardless of how much of the interval has passed.
		long now = System.currentTimeMillis();
		fullRefresh(now);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public Iterator<K> iterator() {
		checkForFullRefresh();

		Map<K, CacheEntry<V>> entries = this.entries; // pick up data once for thread safety
		if (null == entries) {
			return Iterators.empty();
		}

		return entries.keySet().iterator();
	}

	@Override
	public CachePolicy policy() {
		return policy;
	}

	@Override
	public CacheStatistics statistics() {
		return new Statistics();
	}

	@SuppressWarnings("synthetic-access")
	private V _get(Object key) {
		CacheEntry<V> ce = entries.get(key);
		if (null != ce) {
			return ce.get();
		}

		return null;
	}

	@SuppressWarnings("synthetic-access")
	private void checkForFullRefresh() {
		long now = System.currentTimeMillis();
		// Example: with an interval of 60000 ms, last refresh at 1000 and now 62000, the
		// difference 61000 exceeds 60000 so the map is reloaded; at exactly 61000 it is not.
		if (now - lastFullRefresh > policy.fullRefreshInterval()) {
			fullRefresh(now);
		}
	}

	private void fullRefresh(long now) {

		if (RefreshState.NOT_REFRESHING == refreshState) {
			this.refreshState = RefreshState.FULL_REFRESH;

			try {
				// The new map is filled completely before the volatile assignment below publishes
				// it, so readers keep using the old map until then.
				ConcurrentMap<K, CacheEntry<V>> stored = new ConcurrentHashMap<K, CacheEntry<V>>();
				AssociativeArray<K, V> entries = loader.fullLoad();

				for (K key : entries) {
					stored.put(key, new CacheEntry<V>(entries.get(key)));
				}

				// Time stamp the refresh before writing into entries in order to facilitate
				// incremental loads picking
				// up any updates to the data 'up to now' (we'll write 'over' then later)
				this.lastFullRefresh = now;
				sizings.add(stored.size());
				this.entries = stored;
			} finally {
				// Runs on failure too: the timing is still sampled and the flag cleared, while
				// entries and lastFullRefresh keep their old values because the exception skips
				// their assignment.
				long elapsed = System.currentTimeMillis() - now;
				fullRefreshTimings.add(elapsed);

				this.refreshState = RefreshState.NOT_REFRESHING;
			}
		}
	}

	private void incrementalRefresh() {

		if (RefreshState.NOT_REFRESHING == this.refreshState) {
			this.refreshState = RefreshState.INCREMENTAL_REFRESH;

			long now = System.currentTimeMillis();
			try {
				ConcurrentMap<K, CacheEntry<V>> stored = this.entries;
				// Asks the loader only for changes since the last full refresh and merges them
				// straight into the live map rather than a copy.
				AssociativeArray<K, V> entries = loader.incrementalLoad(this.lastFullRefresh);
				for (K key : entries) {

					V value = entries.get(key);

					// putIfAbsent adds a key not yet cached in one atomic step; for a key already
					// present, the existing entry is given the new value instead.
					CacheEntry<V> ce = stored.putIfAbsent(key, new CacheEntry<V>(value));
					if (null != ce) {
						ce.set(value);
					}
				}

				sizings.add(stored.size());
			} finally {
				long elapsed = System.currentTimeMillis() - now;
				incrementalRefreshTimings.add(elapsed);
				this.refreshState = RefreshState.NOT_REFRESHING;
			}
		}
	}

	/**
	 * Reads the cache's fields on each call, so one Statistics object reflects later refreshes.
	 */
	private final class Statistics implements CacheStatistics {

		@Override
		public long created() {
			return created;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public Sampler.Snapshot fullRefreshTimings() {
			return fullRefreshTimings.snapshot();
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public Sampler.Snapshot incrementalRefreshTimings() {
			return incrementalRefreshTimings.snapshot();
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public long lastFullRefresh() {
			return lastFullRefresh;
		}

		@Override
		public long nextFullRefreshTime() {
			// Example: a last refresh at 1000 with a 60000 ms interval gives 61000; the reload
			// itself happens on the first get or iterator call after that moment.
			return lastFullRefresh + policy().fullRefreshInterval();
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public Sampler.Snapshot sizings() {
			return sizings.snapshot();
		}
	}

	private volatile ConcurrentMap<K, CacheEntry<V>> entries = new ConcurrentHashMap<K, CacheEntry<V>>();

	private final Sampler fullRefreshTimings = new Sampler();
	private final Sampler incrementalRefreshTimings = new Sampler();

	private volatile long lastFullRefresh = 0;
	private final CachePolicy policy;
	private final AssociativeArrayCache.Loader<K, V> loader;
	private volatile RefreshState refreshState;
	private final Sampler sizings = new Sampler();
	private final long created;

	private enum RefreshState {
		FULL_REFRESH, INCREMENTAL_REFRESH, NOT_REFRESHING
	}
}
