/*
 * Authenticates a user name and password through the servlet container's own login and maps the
 * resulting user to principals. It requests the HTTP request, user name and password through the
 * callback handler, logs in on the request and reads the user principal. It then collects that
 * user with its direct roles and the roles of its groups. The request is logged out again before
 * returning, whatever the outcome. Missing inputs, a failed login, or a principal that is not a
 * container user all give unknown, letting the next authenticator try.
 */
package oracle.dbtools.listener.auth.catalina;

import java.security.Principal;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.authentication.HttpServletRequestCallback;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.listener.auth.ContainerAuthenticator;
import oracle.dbtools.rt.authentication.AuthenticatorBase;

import org.apache.catalina.Group;
import org.apache.catalina.Role;
import org.apache.catalina.User;

public class CatalinaAuthenticator extends AuthenticatorBase implements ContainerAuthenticator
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

        // All three callbacks must have been answered; any left unset skips the login.
        if(( request    != null ) &&
           ( username   != null ) &&
           ( credential != null ))
        {
            try
            {
                request.login(username, new String(credential));

                try
                {
                    Principal principal = request.getUserPrincipal();

                    if( principal instanceof User )
                    {
                        User user = (User)principal;
                        // Insertion order puts the user first, then direct roles, then group
                        // roles, and a role reached twice is kept once.
                        Set<Principal> all = new LinkedHashSet<>();

                        all.add(user);

                        for( Iterator<Role> iter = user.getRoles(); iter.hasNext(); )
                        {
                            all.add(iter.next());
                        }

                        // roles inherited through group membership
                        for( Iterator<Group> iter = user.getGroups(); iter.hasNext(); )
                        {
                            for( Iterator<Role> groupRoles = iter.next().getRoles(); groupRoles.hasNext(); )
                            {
                                all.add(groupRoles.next());
                            }
                        }

                        return AuthenticationResult.valid(all);
                    }
                }
                finally
                {
                    // Runs on both the return above and the fall-through, so the login never
                    // outlives this call.
                    request.logout();
                }
            }
            catch( ServletException e )
            {
                // Login or logout failures, such as wrong credentials, are logged at finest and
                // become unknown.
                LOG.finest(e);
            }
        }

        return AuthenticationResult.unknown();
    }

    private static final Log LOG = Log.get(CatalinaAuthenticator.class);
}
