/*
 * Turns a user name and roles, already checked by a subclass, into principals and decides whether
 * they may proceed. It asks the caller's callback handler for the request's compound principal and
 * its X-APEX-PATH header, and uses them to look up a scope. When a scope is found, the request
 * principal, now identified as the user, must be authorized for that scope. Subclasses call the
 * protected authorize; the private overload does the scope check.
 */
package oracle.dbtools.rt.authentication.apex;

import java.security.Principal;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.common.authentication.AuthenticationChallenge;
import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.authentication.HeaderCallback;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.rt.authentication.AuthenticatorBase;
import oracle.dbtools.rt.authentication.Principals;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.CompoundPrincipalCallback;
import oracle.dbtools.rt.oauth.ScopeAuthorizationPolicies;

/**
 * Base class for authenticator implementations that are concerned with checking whether a session is already valid.
 * 
 * 
 * 
 */
public abstract class SessionVerifierBase extends AuthenticatorBase
	{
		protected SessionVerifierBase()
			{
			}

		/**
		 * Returns a valid result carrying the user's principals, or an invalid result with no
		 * challenge when the scope check refuses them.
		 */
		protected AuthenticationResult authorize(final CallbackHandler callbackHandler, final String user,
				String... roles)
			{
				// An explicit null varargs array is swapped for an empty one, so the user gets
				// principals with no roles instead of a null array.
				if (roles == null)
					{
						roles = new String[0];
					}

				final Iterable<Principal> authenticatedUser = Iterables.iterable(Principals.principals(user, roles));

				if (authorize(callbackHandler, authenticatedUser))
					{
						return AuthenticationResult.valid(authenticatedUser);
					}

				return AuthenticationResult.invalid(AuthenticationChallenge.noChallenge());
			}

		private boolean authorize(final CallbackHandler callbackHandler, final Iterable<Principal> authenticatedUser)
			{
				final CompoundPrincipalCallback compoundPrincipalCallback = new CompoundPrincipalCallback();
				final HeaderCallback headerCallback = new HeaderCallback("X-APEX-PATH");

				// Both callbacks go through a single handler call, so the principal and the header
				// value are read only after it returns.
				callback(callbackHandler, headerCallback, compoundPrincipalCallback);

				final CompoundPrincipal principal = compoundPrincipalCallback.getPrincipal();
				final String path = headerCallback.getValue();
				final TenantIdentifier scopeId = ScopeAuthorizationPolicies.scope(principal, path);

				// No scope for this principal and path means no scope rule applies, so the user is
				// accepted.
				if (scopeId == null)
					{
						return true;
					}

				// The scope check sees the request principal combined with the new user's
				// principals, not the bare request principal.
				final CompoundPrincipal authenticated = principal.identifiedAs(authenticatedUser);
				return ScopeAuthorizationPolicies.authorizeScope(authenticated, scopeId);
			}

	}
