package oracle.dbtools.rt.jdbc.entity;

import java.util.Map;

import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;

/**
 * Entity keys in SQL: a key is the pair of parameters tenant_id and id.
 */
public abstract class JDBCIdentifiers {

	public static StatementBuilder keyParameter(StatementBuilder statement) {
		return statement.parameter(TENANT_ID).parameter(ID);
	}

	public static void bind(Map<String, Object> params, CompoundPrincipal principal, TenantIdentifier id) {
		params.put(TENANT_ID, TenantIdentifiers.tenantId(id).longValue());
		params.put(ID, TenantIdentifiers.entityId(id).longValue());
	}

	private static final String TENANT_ID = "tenant_id";
	private static final String ID = "id";

	private JDBCIdentifiers() {
	}
}
