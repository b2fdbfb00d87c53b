/*
 * A named tenant with a number, used as a principal. It can be found directly or among the members
 * of a compound principal, and it turns entity ids into text and back. Subclasses supply the name
 * and number.
 */
package oracle.dbtools.rt.tenants;

import java.io.Serializable;
import java.security.Principal;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.NoTenantPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * The tenant that a user acts for: the entities of a tenant have ids under its number.
 */
public abstract class TenantPrincipal implements Principal, Serializable {

	protected TenantPrincipal(String name, Number id) {
		this.name = name;
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public Number id() {
		return id;
	}

	/**
	 * The text of an entity id as this tenant's users see it.
	 */
	public String string(TenantIdentifier id) {
		// By default an id's own toString, with valueOf as its inverse; subclasses may override
		// both.
		return id.toString();
	}

	public TenantIdentifier valueOf(String text) {
		return TenantIdentifier.parseId(text);
	}

	public static Number id(TenantPrincipal tenant) {
		return tenant.id();
	}

	/**
	 * The tenant principal of a principal, or among the principals of a compound principal; the
	 * principal of no tenant when there is none.
	 */
	public static TenantPrincipal tenant(Principal principal) {
		// A tenant principal passed directly is returned as it is.
		if (principal instanceof TenantPrincipal) {
			return (TenantPrincipal) principal;
		}
		if (principal instanceof CompoundPrincipal) {
			// Returns the first tenant member of a compound principal, in its iteration order.
			for (Principal member : (CompoundPrincipal) principal) {
				if (member instanceof TenantPrincipal) {
					return (TenantPrincipal) member;
				}
			}
		}
		return NoTenantPrincipal.instance();
	}

	@Override
	public String toString() {
		// For example, name "ws1" with id 10 gives "ws1 (10)".
		return name + " (" + id + ")";
	}

	private final String name;
	private final Number id;
	private static final long serialVersionUID = 1L;
}
