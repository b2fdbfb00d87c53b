/*
 * Authenticates through the container's security service, passing the callback handler directly,
 * and returns the first user principal followed by all group principals of the resulting subject.
 * A subject with no principals or no user principal, or a login exception, gives unknown.
 */
package oracle.dbtools.listener.auth.wls;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.listener.auth.ContainerAuthenticator;
import oracle.dbtools.rt.authentication.AuthenticatorBase;

import weblogic.security.services.Authentication;
import weblogic.security.spi.WLSGroup;
import weblogic.security.spi.WLSUser;

public class WebLogicAuthenticator extends AuthenticatorBase implements ContainerAuthenticator
{
    @Override
    public AuthenticationResult authenticate(final CallbackHandler callbackHandler)
    {
        try
        {
            Subject result = Authentication.login(callbackHandler);

            Set<Principal> principals = result.getPrincipals();

            if( !NullOrEmpty.nullOrEmpty(principals) )
            {
                // Principals other than users and groups are left out of the result.
                Principal user = Iterables.first(result.getPrincipals(WLSUser.class));

                if( user != null )
                {
                    ArrayList<Principal> authenticated = new ArrayList<>();
                    Set<WLSGroup>        roles = result.getPrincipals(WLSGroup.class);

                    authenticated.add(user);

                    // Groups go in after the user, so the user is always first in the valid
                    // result.
                    Iterables.add(authenticated, roles);

                    return AuthenticationResult.valid(authenticated);
                }
            }
        }
        catch( LoginException e )
        {
            // Login failures are logged at fine, not raised.
            LOG.fine(e);
        }

        return AuthenticationResult.unknown();
    }

    private static final Log LOG = Log.get(WebLogicAuthenticator.class);
}
