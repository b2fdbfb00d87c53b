/*
 * Lists the built-in scopes. Each has a small fixed number turned into a TenantIdentifier by
 * BuiltIns.id, a scope name, a description, and the one BuiltInRole a caller needs in order to use
 * it.
 */
package oracle.dbtools.rt.oauth.builtin;

import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * The scopes that protect the product's own endpoints.
 */
enum BuiltInScope {
    OAUTH2(1, "oauth2.clients", "Registration of OAuth clients", BuiltInRole.OAUTH2_CLIENT_ROLE),
    CONFIGURATIONS(2, "configurations", "Download and upload of the configurations", BuiltInRole.CONFIGURATION_ROLE),
    STATISTICS(3, "statistics", "Statistics, errors and logs", BuiltInRole.STATISTICS_ROLE);

    private BuiltInScope(int id, String identifier, String description, BuiltInRole requiredRole) {
        // The number is converted once when the constant is built, so id() returns the same
        // TenantIdentifier object on every call.
        this.id = BuiltIns.id(id);
        this.identifier = identifier;
        this.description = description;
        this.requiredRole = requiredRole;
    }

    TenantIdentifier id() {
        return id;
    }

    String identifier() {
        return identifier;
    }

    String description() {
        return description;
    }

    BuiltInRole requiredRole() {
        return requiredRole;
    }

    private final TenantIdentifier id;
    private final String identifier;
    private final String description;
    private final BuiltInRole requiredRole;
}
