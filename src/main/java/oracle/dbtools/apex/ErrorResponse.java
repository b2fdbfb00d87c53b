/*
 * Declares each error outcome as its own method, so the implementation, not the caller, chooses
 * the status and body that are sent.
 */
package oracle.dbtools.apex;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Where the gateway reports what went wrong with a request.
 */
public interface ErrorResponse {

    void notFound();

    void notFound(Throwable cause);

    /**
     * The cause may be null.
     */
    void serviceUnavailable(Throwable cause);

    /**
     * supportedMethods is varargs and may be empty.
     */
    void methodNotAllowed(String method, String... supportedMethods);

    void badRequest(String target, TranslatableMessage msg);

    void internalError(Throwable cause);

    void error(int statusCode);

    void error(Throwable cause);
}
