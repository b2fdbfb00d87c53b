/*
 * Stand-in for WebLogic's user principal type (not WebLogic's code), kept out of the WAR.
 */
package weblogic.security.spi;

import java.security.Principal;

public interface WLSUser extends Principal {
}
