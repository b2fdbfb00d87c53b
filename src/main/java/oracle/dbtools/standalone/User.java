/*
 * A Principal that can check a password and report its roles.
 */
package oracle.dbtools.standalone;

import java.security.Principal;

/**
 * A user whom the standalone server knows.
 */
interface User extends Principal {

    boolean validate(char[] password);

    boolean isInRole(String role);
}
