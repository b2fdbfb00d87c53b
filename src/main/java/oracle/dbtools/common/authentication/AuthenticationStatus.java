/*
 * Five possible authentication outcomes, from INVALID to NOT_AUTHORIZED.
 */
package oracle.dbtools.common.authentication;

public enum AuthenticationStatus {
    
    INVALID,
    UNKNOWN,
    VALID,
    PUBLIC,
    NOT_AUTHORIZED
}
