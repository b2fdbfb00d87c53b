/*
 * A persistent composite key of two longs; the KeyField numbers order its fields, tenant first,
 * then entity.
 */
package oracle.dbtools.rt.home.tenants;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

/**
 * The earlier key of tenant entities: a tenant number and an entity number.
 */
@Persistent
public class MultiTenantEntityPK {

	@KeyField(1)
	private long tenantId;

	@KeyField(2)
	private long entityId;
}
