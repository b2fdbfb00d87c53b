/*
 * Stand-in for the login module types of a JPS environment (not its code), kept out of the WAR.
 */
package oracle.security.jps.internal.api.jaas.module;

public enum JpsLoginModuleType {
    USER_AUTHENTICATION
}
