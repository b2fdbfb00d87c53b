/*
 * Static helpers over TenantIdentifier: formatting an id through the caller's tenant, comparing
 * parents, filtering out internal entities, and reading the id's two numbers.
 */
package oracle.dbtools.rt.home.tenants;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.rt.tenants.TenantPrincipal;

/**
 * Entity ids as the caller's tenant shows them, and rules on tenant entities.
 */
public abstract class TenantIdentifiers {

	public static String string(Principal principal, TenantIdentifier id) {
		return TenantPrincipal.tenant(principal).string(id);
	}

	/**
	 * Whether an existing entity has the same parent as this one; false when there is none.
	 */
	public static boolean sameParent(TenantEntity existing, TenantEntity instance) {
		if (existing == null) {
			return false;
		}
		TenantIdentifier parent = existing.parentId();
		// Two null parents count as equal; otherwise equals decides.
		return parent == null ? instance.parentId() == null : parent.equals(instance.parentId());
	}

	/**
	 * The entities that are not the product's own.
	 */
	public static <T extends TenantEntity> Iterable<T> removeInternal(Iterable<T> entities) {
		// Returns a new list and leaves the given iterable as it is.
		List<T> kept = new ArrayList<T>();
		for (T entity : entities) {
			// An entity with no id yet is kept, since it cannot be tested.
			if (entity.id() == null || !entity.id().isInternal()) {
				kept.add(entity);
			}
		}
		return kept;
	}

	public static Number tenantId(TenantIdentifier id) {
		return id.tenantId();
	}

	public static Number entityId(TenantIdentifier id) {
		return id.entityId();
	}

	private TenantIdentifiers() {
	}
}
