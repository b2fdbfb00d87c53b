/*
 * Builds principals for tenants that have no number of their own.
 */
package oracle.dbtools.rt.tenants;

import oracle.dbtools.common.util.AnonymousPrincipal;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.NoTenantPrincipal;

/**
 * Principals of tenants.
 */
public abstract class Tenants {

	/**
	 * An anonymous user of the named tenant (such as an APEX workspace), whose entities are kept
	 * with those of no tenant.
	 */
	public static CompoundPrincipal anonymousTenant(String name) {
		// Pairs the anonymous principal with a tenant named by the caller.
		return CompoundPrincipal.compound(AnonymousPrincipal.ANONYMOUS, new Named(name));
	}

	private static final class Named extends TenantPrincipal {

		private Named(String name) {
			// Borrows the number of the no-tenant principal, so entity ids fall under no tenant
			// while the name still identifies the tenant.
			super(name, TenantPrincipal.id(NoTenantPrincipal.instance()));
		}

		private static final long serialVersionUID = 1L;
	}

	private Tenants() {
	}
}
