/*
 * Stand-in for the JACC policy context exception (not that API's code), kept out of the WAR.
 */
package javax.security.jacc;

public class PolicyContextException extends Exception {

    public PolicyContextException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
