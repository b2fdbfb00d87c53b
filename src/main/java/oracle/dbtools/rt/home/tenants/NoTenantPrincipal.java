/*
 * Singleton tenant principal used when no tenant applies, with name __no_tenant__ and tenant id
 * -1; its ids print and parse as the bare entity number.
 */
package oracle.dbtools.rt.home.tenants;

import oracle.dbtools.rt.home.NumericIdentifiers;
import oracle.dbtools.rt.tenants.TenantPrincipal;

public final class NoTenantPrincipal extends TenantPrincipal {
	private NoTenantPrincipal() {
		super(NO_TENANT_NAME, NO_TENANT_ID);
	}

	@Override
	public String string(TenantIdentifier id) {
		Number entityId = id.entityId();
		return NumericIdentifiers.string(entityId);
	}

	@Override
	public TenantIdentifier valueOf(String text) {
		Number entityId = NumericIdentifiers.valueOf(text);
		return TenantIdentifier.id(id(), entityId);
	}

	public static boolean hasTenant(final TenantPrincipal tenant) {
		// Compares by reference, so only the singleton returned by instance counts as no tenant.
		return THE_NO_TENANT != tenant;
	}

	public static TenantPrincipal instance() {
		return THE_NO_TENANT;
	}

	private static final Number NO_TENANT_ID = NumericIdentifiers.identifier(-1);

	private static final String NO_TENANT_NAME = "__no_tenant__";

	private static final long serialVersionUID = -6404185622765562810L;

	/**
	 * Declared last so that NO_TENANT_ID is already set when the constructor passes it to the
	 * superclass.
	 */
	private static final TenantPrincipal THE_NO_TENANT = new NoTenantPrincipal();
}
