/*
 * A static check on status codes; the class cannot be instantiated.
 */
package oracle.dbtools.apex;

/**
 * HTTP status codes that report an error.
 */
public abstract class ErrorResponses {

    /**
     * True for the 4xx and 5xx codes.
     */
    public static boolean isError(int statusCode) {
        // There is no upper bound: 404, 503 and even 600 count as errors, 399 does not.
        return statusCode >= 400;
    }

    private ErrorResponses() {
    }
}
