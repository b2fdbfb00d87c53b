/*
 * BDBEntityStorage fixed to Long keys for global entities, opened with no child type or parent
 * field, so no child index exists.
 */
package oracle.dbtools.rt.home.tenants;

import oracle.dbtools.rt.home.DataStore;
import oracle.dbtools.rt.home.global.GlobalEntity;

public class GlobalEntityStorage<T extends GlobalEntity> extends BDBEntityStorage<Long, T> {

	public GlobalEntityStorage(final DataStore store, final Class<T> type) {
		super(store, Long.class, type, null, null);
	}
}
