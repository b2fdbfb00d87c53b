/*
 * Holds one request's context and the status code of its last check: isValidRequest asks the OWA
 * layer whether the procedure exists and records 0 or 404 for getErrorCode.
 */
package oracle.dbtools.apex.security;

import java.io.IOException;

import oracle.dbtools.apex.ModApexContext;

/**
 * Checks a request before its procedure is called: the procedure must be one that the database
 * knows.
 */
public class Security {

    /**
     * Nothing is kept between requests.
     */
    public static void setup() {
    }

    public Security(ModApexContext ctx) {
        this.ctx = ctx;
    }

    public boolean isValidRequest() throws IOException {
        boolean valid = ctx.getOWA().validateProcedure();
        // getErrorCode is 0 both before any check and after a passing one.
        errorCode = valid ? 0 : 404;
        return valid;
    }

    /**
     * 404 for a procedure that the database does not know.
     */
    public int getErrorCode() {
        return errorCode;
    }

    private final ModApexContext ctx;
    private int errorCode;
}
