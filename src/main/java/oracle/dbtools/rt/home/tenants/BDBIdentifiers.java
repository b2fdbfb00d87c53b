/*
 * Static helpers that build, parse and test TenantIdentifier keys.
 */
package oracle.dbtools.rt.home.tenants;

import oracle.dbtools.rt.home.NumericIdentifiers;

public abstract class BDBIdentifiers {
	public static TenantIdentifier from(final Number tenantId) {
		return key(tenantId, 0);
	}

	public static boolean isMemberOf(final Number tenantId, final TenantIdentifier id) {
		return NumericIdentifiers.identifier(tenantId).equals(id.tenantId());
	}

	public static TenantIdentifier key(final Number tenantId, final Number entityId) {
		return TenantIdentifier.id(tenantId, entityId);
	}

	public static TenantIdentifier parseId(final String text) {
		return TenantIdentifier.parseId(text);
	}

	/**
	 * Paired with from, which uses entity id 0, this bounds a tenant's keys: since tenant is
	 * compared first, ids from 5|0 to 5|2147483647 fall between from(5) and to(5).
	 */
	public static TenantIdentifier to(final Number tenantId) {
		return key(tenantId, Integer.MAX_VALUE);
	}

	private BDBIdentifiers() {
	}
}
