/*
 * Generic over the target type; ScopeAuthorizationPolicy fixes it to TenantIdentifier.
 */
package oracle.dbtools.rt.authorization;

import java.security.Principal;

/**
 * Decides what a principal may do with a target.
 */
public interface AuthorizationPolicy<T>
	{
		Access authorize(Principal principal, T target);

		/**
		 * What a principal may do; PRINCIPAL_UNKNOWN when the policy has nothing to say about it.
		 */
		enum Access
			{
				PRINCIPAL_UNKNOWN, NONE, READ, READ_WRITE;

				/**
				 * NONE and PRINCIPAL_UNKNOWN grant neither read nor write; only READ_WRITE grants
				 * write.
				 */
				public static boolean readAccess(final Access access)
					{
						return access == READ || access == READ_WRITE;
					}

				public static boolean writeAccess(final Access access)
					{
						return access == READ_WRITE;
					}
			}
	}
