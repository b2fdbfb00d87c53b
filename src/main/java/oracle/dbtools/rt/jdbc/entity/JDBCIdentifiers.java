/*
 * Maps tenant-scoped entity keys to and from SQL. keyParameter declares the tenant_id and id
 * parameters in that order, and the bind methods fill a parameter map under the same names.
 * valueOf and generatedId rebuild keys from query rows and from inserted rows, and verify rejects
 * keys outside the caller's tenant. The tenant always comes first, so a statement's parameters and
 * the map filled by bind line up by name.
 */
package oracle.dbtools.rt.jdbc.entity;

import java.util.Map;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.NumericIdentifiers;
import oracle.dbtools.rt.home.tenants.BDBIdentifiers;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.WebException;

/**
 * Entity keys in SQL: a key is the pair of parameters tenant_id and id, the columns
 * security_group_id and id of a row.
 */
public abstract class JDBCIdentifiers {

	/**
	 * Adds the two parameters to the builder and returns what parameter() returns, so the call can
	 * be chained.
	 */
	public static StatementBuilder keyParameter(StatementBuilder statement) {
		return statement.parameter(TENANT_ID).parameter(ID);
	}

	/**
	 * The tenant of the principal as tenant_id.
	 */
	public static void bind(Map<String, Object> params, CompoundPrincipal principal) {
		params.put(TENANT_ID, tenantId(principal));
	}

	public static void bind(Map<String, Object> params, CompoundPrincipal principal, TenantIdentifier id) {
		bind(params, principal, id, ID);
	}

	/**
	 * The tenant of the id as tenant_id, and its entity id under the parameter name given.
	 */
	public static void bind(Map<String, Object> params, CompoundPrincipal principal, TenantIdentifier id, String idParameter) {
		// Both halves come from the id itself, not from the principal; checking that the id
		// belongs to the principal's tenant is left to verify.
		params.put(TENANT_ID, TenantIdentifiers.tenantId(id).longValue());
		params.put(idParameter, entityId(id));
	}

	public static Long entityId(TenantIdentifier id) {
		return TenantIdentifiers.entityId(id).longValue();
	}

	/**
	 * The key of a row from its tenant and id columns (numbered from 1).
	 */
	public static TenantIdentifier valueOf(ResultRow row, int tenantIdColumn, int idColumn) {
		return BDBIdentifiers.key(row.get(tenantIdColumn, NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE),
				row.get(idColumn, NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE));
	}

	/**
	 * The key of a row just inserted for the principal's tenant, from the generated key ID.
	 */
	public static TenantIdentifier generatedId(CompoundPrincipal principal, Map<String, Object> generatedKeys) {
		// Only the entry named ID is read from generatedKeys; the tenant half of the key comes
		// from the principal.
		return BDBIdentifiers.key(tenantId(principal), NumericIdentifiers.identifier((Number) generatedKeys.get("ID")));
	}

	/**
	 * An id of another tenant than the principal's is not found when read, and forbidden when
	 * written.
	 */
	public static void verify(CompoundPrincipal principal, TenantIdentifier id, boolean write) {
		// A null id is never rejected here.
		if (id != null && !BDBIdentifiers.isMemberOf(tenantId(principal), id)) {
			throw write ? WebException.forbidden() : WebException.notFound();
		}
	}

	private static Long tenantId(CompoundPrincipal principal) {
		return TenantPrincipal.id(TenantPrincipal.tenant(principal)).longValue();
	}

	private static final String TENANT_ID = "tenant_id";
	private static final String ID = "id";

	private JDBCIdentifiers() {
	}
}
