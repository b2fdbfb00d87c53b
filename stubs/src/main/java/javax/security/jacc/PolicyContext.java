/*
 * Stand-in for the JACC policy context of a Java EE container (not that API's code): lets the
 * GlassFish authenticator compile. It is kept out of the WAR, so that authenticator's availability
 * check finds no container here. Outside such a container there is no policy context.
 */
package javax.security.jacc;

public final class PolicyContext {

    public static Object getContext(String key) throws PolicyContextException {
        // Always throws here, whatever the key. JACC's class returns what the handler registered
        // for that key gives.
        throw new PolicyContextException("No policy context outside a Java EE container: " + key);
    }

    private PolicyContext() {
    }
}
