/*
 * Stand-in for UCP's oracle.ucp.UniversalConnectionPoolException (not the maker's code).
 */
package oracle.ucp;

public class UniversalConnectionPoolException extends Exception {

    public UniversalConnectionPoolException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
