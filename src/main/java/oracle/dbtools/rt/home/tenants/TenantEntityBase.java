/*
 * Persistent base for tenant entities whose primary key is a TenantIdentifier; the id accessors
 * and metadata are final, so subclasses cannot change how the key is handled.
 */
package oracle.dbtools.rt.home.tenants;

import com.sleepycat.persist.model.Persistent;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.dbtools.rt.home.BaseEntity;
import oracle.dbtools.rt.home.EntityMetaData;

@Persistent
public class TenantEntityBase extends BaseEntity<TenantIdentifier> {

	protected TenantEntityBase() {
	}

	@Override
	public final TenantIdentifier id() {
		return this.id;
	}

	@Override
	public final void id(final TenantIdentifier id) {
		// Stores a new plain TenantIdentifier copy of the given key; a null id throws
		// NullPointerException.
		this.id = TenantIdentifier.id(id);
	}

	@Override
	public final EntityMetaData metadata() {
		return super.metadata();
	}

	@PrimaryKey
	private TenantIdentifier id;
}
