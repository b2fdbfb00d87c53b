/*
 * The final entry point wraps a plain principal with CompoundPrincipal.compound, so subclasses
 * implement only the compound overload.
 */
package oracle.dbtools.rt.authorization;

import java.security.Principal;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * Base of the scope policies: they decide for a compound principal.
 */
public abstract class BaseScopeAuthorizationPolicy implements ScopeAuthorizationPolicy
	{
		@Override
		public final Access authorize(final Principal principal, final TenantIdentifier scopeId)
			{
				final CompoundPrincipal compound = principal instanceof CompoundPrincipal ? (CompoundPrincipal) principal
						: CompoundPrincipal.compound(principal);
				// compound has the static type CompoundPrincipal, so this call selects the
				// abstract overload instead of recursing.
				return authorize(compound, scopeId);
			}

		protected abstract Access authorize(CompoundPrincipal principal, TenantIdentifier scopeId);
	}
