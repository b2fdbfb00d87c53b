/*
 * Stand-in for the WebLogic authentication service (not WebLogic's code): lets the WebLogic
 * authenticator compile. It is kept out of the WAR, so that authenticator's availability check
 * finds no WebLogic server here; without a server nobody can log in.
 */
package weblogic.security.services;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

public final class Authentication {

    public static Subject login(CallbackHandler handler) throws LoginException {
        // Always throws, unlike WebLogic, which authenticates and returns a Subject.
        throw new LoginException("No WebLogic server");
    }

    private Authentication() {
    }
}
