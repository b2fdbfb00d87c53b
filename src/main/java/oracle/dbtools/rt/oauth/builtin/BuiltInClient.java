/*
 * Defines the OAuth clients the product registers itself, each with a fixed key, display name,
 * description, relative redirect URI and scopes. Every one uses the implicit flow with the TOKEN
 * response type. Each client_id and secret is a random string of 32 hex characters, made when the
 * enum is initialized.
 */
package oracle.dbtools.rt.oauth.builtin;

import java.util.UUID;

import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.ApprovalRequest;

/**
 * The product's own OAuth clients. Their client_id and secret are drawn at each start.
 */
enum BuiltInClient {
    OAUTH_CLIENT_UI(100, "OAuth Client UI", "The pages on which users register OAuth clients", "oauth2/client/", BuiltInScope.OAUTH2);

    private BuiltInClient(int id, String identifier, String description, String redirectUri, BuiltInScope... scopes) {
        this.id = BuiltIns.id(id);
        this.identifier = identifier;
        this.description = description;
        this.redirectUri = redirectUri;
        this.scopes = scopes;
    }

    TenantIdentifier id() {
        return id;
    }

    String authFlow() {
        return "implicit";
    }

    ApprovalRequest.ResponseType responseType() {
        return ApprovalRequest.ResponseType.TOKEN;
    }

    String description() {
        return description;
    }

    String identifier() {
        return identifier;
    }

    String clientId() {
        return clientId;
    }

    String clientSecret() {
        return clientSecret;
    }

    String redirectUri() {
        return redirectUri;
    }

    BuiltInScope[] scopes() {
        return scopes;
    }

    private final TenantIdentifier id;
    private final String identifier;
    private final String description;
    private final String redirectUri;
    private final BuiltInScope[] scopes;
    /**
     * A random UUID with its hyphens removed, 32 hexadecimal characters, fixed for as long as the
     * enum constant lives.
     */
    private final String clientId = UUID.randomUUID().toString().replace("-", "");
    private final String clientSecret = UUID.randomUUID().toString().replace("-", "");
}
