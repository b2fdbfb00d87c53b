/*
 * Joins GenericEntity and HasParent, with TenantIdentifier as both keys.
 */
package oracle.dbtools.rt.home.tenants;

import oracle.dbtools.rt.home.GenericEntity;
import oracle.dbtools.rt.home.HasParent;

/**
 * An entity kept for a tenant. An entity with no parent keeps these defaults.
 */
public interface TenantEntity extends GenericEntity<TenantIdentifier>, HasParent<TenantIdentifier> {

	@Override
	default TenantIdentifier parentId() {
		// Every entity without a parent reports the shared NO_PARENT value rather than null.
		return TenantIdentifier.NO_PARENT;
	}

	/**
	 * The setter ignores its argument, so the parent stays NO_PARENT unless a class overrides both
	 * methods.
	 */
	@Override
	default void parentId(TenantIdentifier parentId) {
	}
}
