/*
 * Stand-in for the identity store factory builder of Oracle's identity management API (not its
 * code): the service admin manager makes one and uses it for nothing, reading the directory over
 * LDAP itself.
 */
package oracle.security.idm;

public class IdentityStoreFactoryBuilder {
}
