/*
 * Stand-in for the exception of a Java Platform Security (JPS) environment (not its code), kept out
 * of the WAR with the login module factory stand-in.
 */
package oracle.security.jps;

public class JpsException extends Exception {

    public JpsException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
