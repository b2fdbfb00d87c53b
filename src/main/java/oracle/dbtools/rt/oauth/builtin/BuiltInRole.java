/*
 * Names the roles that built-in scopes require, each paired with its identifier string, for
 * example STATISTICS_ROLE with "Statistics Viewer", which identifier() returns.
 */
package oracle.dbtools.rt.oauth.builtin;

/**
 * The roles that the built-in scopes require. A user in the admin role is in all of them.
 */
enum BuiltInRole {
    ADMIN_ROLE("Admin"),
    OAUTH2_CLIENT_ROLE("OAuth2 Client Developer"),
    CONFIGURATION_ROLE("Configuration Manager"),
    STATISTICS_ROLE("Statistics Viewer");

    private BuiltInRole(String identifier) {
        this.identifier = identifier;
    }

    String identifier() {
        return identifier;
    }

    private final String identifier;
}
