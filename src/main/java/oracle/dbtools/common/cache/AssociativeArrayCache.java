/*
 * Read as a map; the Loader supplies either every entry or only those changed since a time, and
 * policy and statistics describe the refresh schedule and history.
 */
package oracle.dbtools.common.cache;

import oracle.dbtools.common.util.AssociativeArray;

/**
 * An AssociativeArray whose values are loaded, and refreshed, by a Loader.
 */
public interface AssociativeArrayCache<K, V> extends AssociativeArray<K, V> {

	void invalidate();

	CachePolicy policy();

	CacheStatistics statistics();

	interface Loader<K, V> {

		AssociativeArray<K, V> fullLoad();

		/**
		 * The entries changed since the given time.
		 */
		AssociativeArray<K, V> incrementalLoad(long sinceMillis);
	}
}
