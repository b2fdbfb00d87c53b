/*
 * Persistent base class for entities whose primary key is a MultiTenantEntityPK, held in the id
 * field and exposed through the id accessor pair.
 */
package oracle.dbtools.rt.home.tenants;

import com.sleepycat.persist.model.Persistent;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.dbtools.rt.home.BaseEntity;

@Persistent
@Deprecated
public class BaseMultiTenantEntity extends BaseEntity<MultiTenantEntityPK> {

	@Override
	public MultiTenantEntityPK id() {
		return this.id;
	}

	@Override
	public void id(final MultiTenantEntityPK id) {
		this.id = id;
	}

	@PrimaryKey
	private MultiTenantEntityPK id;
}
