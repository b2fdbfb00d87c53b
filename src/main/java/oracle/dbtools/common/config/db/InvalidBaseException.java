/*
 * Carries the corrected base of a request whose path is a mapped base without its trailing slash;
 * the base is also the exception's message, so correctBase and getMessage give the same string.
 */
package oracle.dbtools.common.config.db;

/**
 * A request for a mapped base that lacks the base's trailing slash; it should be redirected to
 * the corrected base.
 */
public class InvalidBaseException extends RuntimeException {

    public static InvalidBaseException invalidBase(String correctBase) {
        return new InvalidBaseException(correctBase);
    }

    public String correctBase() {
        return correctBase;
    }

    private InvalidBaseException(String correctBase) {
        super(correctBase);
        this.correctBase = correctBase;
    }

    private final String correctBase;

    private static final long serialVersionUID = 1L;
}
