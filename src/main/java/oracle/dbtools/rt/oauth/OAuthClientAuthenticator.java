/*
 * Authenticates an OAuth client by reading a name, a password and a request principal through a
 * JAAS callback handler and checking the name and password as a client id and secret. The shared
 * Clients service is asked first, and only if it rejects the pair is the built-in BDB client store
 * tried. A match yields a valid result whose principal is a user principal for the name. A missing
 * value, an absent Clients service or a rejection by both ends in an invalid_client OAuth error.
 */
package oracle.dbtools.rt.oauth;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authentication.Authenticates;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.AuthenticatorBase;
import oracle.dbtools.rt.authentication.Principals;
import oracle.dbtools.rt.authentication.RealmAuthenticator;
import oracle.dbtools.rt.oauth.bdb.BDBClientsProvider;
import oracle.dbtools.rt.oauth.client.Clients;
import oracle.dbtools.rt.oauth.client.ClientsProvider;

/**
 * REST OAuth Client Authentication and Authorization Provider.
 */
@Service
@Authenticates(AuthenticationRealm.OAUTH_CLIENT)
public class OAuthClientAuthenticator
    extends AuthenticatorBase
    implements RealmAuthenticator
{

    @Override
    public AuthenticationResult authenticate(
        final CallbackHandler callbackHandler)
    {

        final NameCallback nameCallback = new NameCallback("username");
        final PasswordCallback passwordCallback =
            new PasswordCallback("password", false);
        final CompoundPrincipalCallback principalCallback =
            new CompoundPrincipalCallback();
        // All three callbacks go to the handler in one call, so it fills each one it supports; a
        // callback it cannot handle surfaces as UnsupportedCallbackException.
        final Callback[] callbacks =
            new Callback[] {
                nameCallback, passwordCallback, principalCallback
            };
        
        try {
            callbackHandler.handle(callbacks);
        } catch (final IOException e) {
            // Both failure kinds are rethrown through the inherited wrap helper, so authenticate
            // declares no checked exceptions.
            throw wrap(e);
        } catch (final UnsupportedCallbackException e) {
            throw wrap(e);
        }

        final String name = nameCallback.getName();
        final CompoundPrincipal requestPrincipal =
            principalCallback.getPrincipal();
        final char[] pwd = passwordCallback.getPassword();

        // Stays false unless a provider accepts the pair, so every skipped branch below leads to
        // the error at the end.
        boolean verified = false;
        // Test for all 3.
        if (name != null && requestPrincipal != null && pwd != null) {
            final Clients clients =
                ServiceLocator.acquire(Clients.class);
            
            if (clients != null) {
                verified =
                    clients.verify(null, requestPrincipal, name, pwd);

                // The built-in BDB store is consulted only after the shared service rejects the
                // pair; a client known to either one is accepted.
                if (! verified) {
                    final ClientsProvider builtIn =
                        ServiceLocator.acquire(BDBClientsProvider.class);
                    verified =
                        builtIn.verify(null, requestPrincipal, name, pwd);
                }
            } 
        }

        if (verified) {
            return AuthenticationResult.valid(principals(Principals.user(name)));
        } else {
            // invalid_client is rendered by OAuthException as a 401 response with a Basic
            // challenge rather than a plain 400.
            throw OAuthException.error(OAuthException.Error.INVALID_CLIENT);
        }
    }

}
