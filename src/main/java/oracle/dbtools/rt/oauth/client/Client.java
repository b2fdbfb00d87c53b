/*
 * Holds one OAuth client registration as a persistent tenant entity: its name, credentials,
 * redirect URI, response type, contact details and the scope names it may request. The no-argument
 * constructor fills clientId and clientSecret with fresh random values, and the setters let other
 * values replace them. name and clientId are one-to-one secondary keys, so the store can find a
 * client by either of them, while clientSecret is a plain field.
 */
package oracle.dbtools.rt.oauth.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;
import oracle.dbtools.rt.oauth.ApprovalRequest;
import oracle.dbtools.rt.validation.NotNull;

/**
 * An OAuth client registration. Its client_id and secret are drawn when it is made.
 */
@Entity(version = 1)
public class Client extends TenantEntityBase implements TenantEntity {

    public Client() {
        // A random UUID with its hyphens removed gives 32 hex characters. For example,
        // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000. The
        // secret is drawn the same way, independently.
        clientId = UUID.randomUUID().toString().replace("-", "");
        clientSecret = UUID.randomUUID().toString().replace("-", "");
    }

    public String name() {
        return name;
    }

    public void name(String name) {
        this.name = name;
    }

    public String clientId() {
        return clientId;
    }

    public void clientId(String clientId) {
        this.clientId = clientId;
    }

    public String clientSecret() {
        return clientSecret;
    }

    public void clientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String description() {
        return description;
    }

    public void description(String description) {
        this.description = description;
    }

    public String supportEmail() {
        return supportEmail;
    }

    public void supportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public String redirectUri() {
        return redirectUri;
    }

    public void redirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String authFlow() {
        return authFlow;
    }

    public void authFlow(String authFlow) {
        this.authFlow = authFlow;
    }

    public ApprovalRequest.ResponseType responseType() {
        return responseType;
    }

    public void responseType(ApprovalRequest.ResponseType responseType) {
        this.responseType = responseType;
    }

    /**
     * The names of the scopes the client may ask for.
     */
    public Collection<String> scopes() {
        // Returns the list held by the client itself, not a copy, so a caller that adds to it
        // changes the client.
        return scopes;
    }

    public void scope(String scope) {
        // Appends without checking for duplicates, so adding the same name twice lists it twice.
        scopes.add(scope);
    }

    /**
     * Required, and unique in the store through the one-to-one secondary key, so no two clients
     * may share a name.
     */
    @NotNull
    @SecondaryKey(relate = Relationship.ONE_TO_ONE)
    private String name;
    @SecondaryKey(relate = Relationship.ONE_TO_ONE)
    private String clientId;
    private String clientSecret;
    private String description;
    private String supportEmail;
    @NotNull
    private String redirectUri;
    private String authFlow;
    /**
     * Required. The request handler still guards against null when it renders this value.
     */
    @NotNull
    private ApprovalRequest.ResponseType responseType;
    private List<String> scopes = new ArrayList<String>();
}
