/*
 * Stand-in for the login module factory of a Java Platform Security (JPS) environment, which only
 * a WebLogic domain with JPS provides (not its code). It lets the JPS authenticator compile; it is
 * kept out of the WAR, so the authenticator's bootstrap finds no JPS environment and stays off.
 * Outside such an environment there is no factory.
 */
package oracle.security.jps.internal.api.jaas.module;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;

import oracle.security.jps.JpsException;

public abstract class JpsLoginModuleFactory {

    public static JpsLoginModuleFactory getLoginModuleFactory() throws JpsException {
        throw new JpsException("No JPS environment");
    }

    public abstract LoginContext getLoginContext(JpsLoginModuleType type, Subject subject, CallbackHandler handler) throws JpsException;
}
