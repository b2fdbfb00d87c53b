/*
 * Authenticates a user name and password through the servlet container's login and returns every
 * principal the container attached to the caller's subject. The request, user name and password
 * come from the callback handler. After login, the subject is read through the policy context and
 * copied into a list, and the request is logged out before returning. Missing inputs, an empty
 * subject, or a failure in login or in reading the context give unknown.
 */
package oracle.dbtools.listener.auth.gf;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.authentication.HttpServletRequestCallback;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.listener.auth.ContainerAuthenticator;
import oracle.dbtools.rt.authentication.AuthenticatorBase;

public class GlassFishAuthenticator extends AuthenticatorBase implements ContainerAuthenticator
{
    @Override
    public AuthenticationResult authenticate(final CallbackHandler callbackHandler)
    {
        HttpServletRequestCallback   requestCallback  = new HttpServletRequestCallback();
        NameCallback                 nameCallback     = new NameCallback("user");
        PasswordCallback             passwordCallback = new PasswordCallback("password", false);

        callback(callbackHandler, requestCallback, nameCallback, passwordCallback);

        HttpServletRequest request    = requestCallback.getRequest();
        String             username   = nameCallback.getName();
        char[]             credential = passwordCallback.getPassword();

        // If any of the three is left unset by the handler, no login is tried.
        if(( request    != null ) &&
           ( username   != null ) &&
           ( credential != null ))
        {
            try
            {
                request.login(username, new String(credential));

                try
                {
                    // the container subject holds the principals established by the login
                    Subject subject = (Subject)PolicyContext.getContext("javax.security.auth.Subject.container");

                    Set<Principal> principals = subject.getPrincipals();

                    // A subject with no principals gives no valid result and falls through to
                    // unknown.
                    if( !NullOrEmpty.nullOrEmpty(principals) )
                    {
                        // The list keeps the set's iteration order; no user or role is picked out.
                        List<Principal> all = new ArrayList<>(principals.size());

                        Iterables.add(all, principals);

                        return AuthenticationResult.valid(all);
                    }
                }
                catch( PolicyContextException e )
                {
                    // The finally block still logs out after this failure.
                    LOG.finest(e);
                }
                finally
                {
                    request.logout();
                }
            }
            catch( ServletException e )
            {
                // Failed logins are logged at finest only, and the caller sees unknown rather than
                // an error.
                LOG.finest(e);
            }
        }

        return AuthenticationResult.unknown();
    }

    private static final Log LOG = Log.get(GlassFishAuthenticator.class);
}
