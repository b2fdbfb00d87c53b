/*
 * Read-only counts and timing snapshots of a cache's refresh history, returned by
 * AssociativeArrayCache.statistics.
 */
package oracle.dbtools.common.cache;

import oracle.dbtools.common.util.Sampler;

/**
 * What a cache has done so far.
 */
public interface CacheStatistics {

	long created();

	Sampler.Snapshot fullRefreshTimings();

	Sampler.Snapshot incrementalRefreshTimings();

	long lastFullRefresh();

	long nextFullRefreshTime();

	Sampler.Snapshot sizings();
}
