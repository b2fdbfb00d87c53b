/*
 * Seeds and serves the built-in OAuth data kept under the BUILT_IN_TENANT key. On activation,
 * inside one transaction, it creates each BuiltInScope and BuiltInClient that is not already
 * stored, then maps the admin role to every BuiltInRole identifier. exchangeSessionForBearerToken
 * turns a session holding the client role into new access and refresh tokens. It reuses or creates
 * the user's approval of the UI client and stores a UserSession that links the approval to the
 * tokens. As an OAuthScopeProvider, scopeForPath names the built-in scope that guards a request
 * path.
 */
package oracle.dbtools.rt.oauth.builtin;

import java.security.Principal;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.AnonymousPrincipal;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authorization.AdditionalRolesMapper;
import oracle.dbtools.rt.authorization.RoleMappers;
import oracle.dbtools.rt.config.ConfigurationsService;
import oracle.dbtools.rt.home.DataStore;
import oracle.dbtools.rt.home.EntityType;
import oracle.dbtools.rt.home.IdGenerator;
import oracle.dbtools.rt.home.NumericIdentifiers;
import oracle.dbtools.rt.home.StoreMode;
import oracle.dbtools.rt.home.tenants.BDBIdentifiers;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.AccessTokens;
import oracle.dbtools.rt.oauth.ApprovalRequest;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.oauth.OAuthScopeProvider;
import oracle.dbtools.rt.oauth.bdb.Approval;
import oracle.dbtools.rt.oauth.bdb.Approvals;
import oracle.dbtools.rt.oauth.bdb.BDBClientsProvider;
import oracle.dbtools.rt.oauth.bdb.BDBScopesProvider;
import oracle.dbtools.rt.oauth.bdb.UserSession;
import oracle.dbtools.rt.oauth.bdb.UserSessions;
import oracle.dbtools.rt.oauth.client.Client;
import oracle.dbtools.rt.oauth.client.ClientScopesRequestHandler;
import oracle.dbtools.rt.oauth.scope.Scope;
import oracle.dbtools.rt.statistics.ErrorsService;
import oracle.dbtools.rt.statistics.LogService;
import oracle.dbtools.rt.statistics.StatisticsService;
import oracle.dbtools.rt.web.WebException;

@Service(provides = {
    BuiltIns.class,
OAuthScopeProvider.class}, immediate = true)
public class BuiltIns implements OAuthScopeProvider {

    @Reference
    private Approvals approvals;

    @Reference
    UserSessions sessions;

    // Supplies built-in-tenant ids for approvals created during token exchange.
    @Reference
    private IdGenerator idGenerator;

    @Reference
    private BDBClientsProvider clients;

    @Reference
    private BDBScopesProvider scopes;

    // Each public operation opens its own transaction from this store and closes it in a finally
    // block.
    @Reference
    private DataStore store;

    // Callers without OAUTH2_CLIENT_ROLE get WebException.forbidden. If the user has no approval
    // for OAUTH_CLIENT_UI, one is created already APPROVED with all of that client's scope ids.
    // Every call stores a new UserSession keyed by the approval id, so repeated calls add sessions
    // even when the approval is reused. The transaction is closed on success and on failure.
    public AccessTokens exchangeSessionForBearerToken(CompoundPrincipal principal) {
        Transaction txn = store.newTransaction();
        try {
            if (!isPrincipalInRole(principal, BuiltInRole.OAUTH2_CLIENT_ROLE.identifier())) {
                throw WebException.forbidden();
            }
            String user = user(principal);
            AccessTokens accessTokens = AccessTokens.accessAndRefreshTokens();
            Approval approval = approval(txn, user);
            if (approval == null) {
                approval = new Approval();
                approval.id(idGenerator.newId(BUILT_IN_TENANT));
                approval.clientId(BuiltInClient.OAUTH_CLIENT_UI.id());
                for (BuiltInScope scope : BuiltInClient.OAUTH_CLIENT_UI.scopes()) {
                    approval.scope(scope.id());
                }
                approval.status(ApprovalRequest.Status.APPROVED);
                approval.userId(user);
                approval.metadata().entityType(EntityType.BUILTIN);
                approval = approvals.store(StoreMode.CREATE, txn, principal, approval);
            }
            UserSession session = UserSession.userSession(approval.id(), accessTokens);
            sessions.store(StoreMode.CREATE, txn, principal, session);
            return accessTokens;
        } finally {
            Closeables.close(txn);
        }
    }

    // Templates are checked in a fixed order and the first match wins. Client paths and the
    // client-scopes path give OAUTH2; for example "oauth2/client/scopes/" matches
    // ClientScopesRequestHandler.URI_TEMPLATE. The configurations endpoint gives CONFIGURATIONS,
    // and the statistics, errors and log endpoints give STATISTICS. Any other path returns null,
    // and the principal is not consulted.
    @Override
    public TenantIdentifier scopeForPath(CompoundPrincipal principal, String path) {
        if (OAuthProfile.CLIENT_URI_TEMPLATES.matches(path) || ClientScopesRequestHandler.URI_TEMPLATE.matches(path)) {
            return BuiltInScope.OAUTH2.id();
        } else if (ConfigurationsService.META_DATA.uriTemplate().matches(path)) {
            return BuiltInScope.CONFIGURATIONS.id();
        } else if (StatisticsService.META_DATA.uriTemplate().matches(path)
            || ErrorsService.META_DATA.uriTemplate().matches(path)
            || LogService.META_DATA.uriTemplate().matches(path)) {
            return BuiltInScope.STATISTICS.id();
        }
        return null;
    }

    // Scopes are stored before clients, and the role mapping runs last, all within one
    // transaction. Each store step first looks for an existing entity, so activating again does
    // not recreate data.
    protected void activate(ServiceProperties props) {
        Transaction txn = store.newTransaction();
        CompoundPrincipal principal = null;
        try {
            for (BuiltInScope builtIn : BuiltInScope.values()) {
                store(txn, builtIn);
            }
            for (BuiltInClient builtIn : BuiltInClient.values()) {
                registerClient(txn, principal, builtIn);
            }
            mapAdminScopesToRoles();
        } finally {
            Closeables.close(txn);
        }
    }

    // Returns the first of the user's approvals whose client id is OAUTH_CLIENT_UI, or null if
    // there is none. The finally block closes the iterable even on the early return from inside
    // the loop.
    private Approval approval(Transaction txn, String user) {
        Iterable<Approval> approvals = this.approvals.forUserId(txn, user);
        try {
            for (Approval approval : approvals) {
                if (BuiltInClient.OAUTH_CLIENT_UI.id().equals(approval.clientId())) {
                    return approval;
                }
            }
            return null;
        } finally {
            Closeables.close(approvals);
        }
    }

    private boolean isPrincipalInRole(CompoundPrincipal principal, String role) {
        RoleMappers roleMappers = ServiceLocator.acquire(RoleMappers.class);
        return roleMappers.isPrincipalInRole(principal, role);
    }

    // Builds one identifier per BuiltInRole constant, in values() order, and maps ADMIN_ROLE to
    // all of them, its own identifier included. With three constants, for example, the admin role
    // is given all three identifiers.
    private void mapAdminScopesToRoles() {
        AdditionalRolesMapper roles = ServiceLocator.acquire(AdditionalRolesMapper.class);
        BuiltInRole[] builtInRoles = BuiltInRole.values();
        String[] adminRoles = new String[builtInRoles.length];
        for (int i = 0; i < adminRoles.length; i++) {
            adminRoles[i] = builtInRoles[i].identifier();
        }
        roles.map(BuiltInRole.ADMIN_ROLE.identifier(), adminRoles);
    }

    // A Client is built from the constant's fields and scope identifiers only when no client with
    // that id is stored yet. An existing client is left untouched, so later changes to the
    // constant do not reach stored data.
    private void registerClient(Transaction txn, CompoundPrincipal principal, BuiltInClient builtIn) {
        Client client = clients.entity(txn, principal, builtIn.id());
        if (client == null) {
            client = new Client();
            client.id(builtIn.id());
            client.authFlow(builtIn.authFlow());
            client.responseType(builtIn.responseType());
            client.description(builtIn.description());
            client.name(builtIn.identifier());
            client.clientId(builtIn.clientId());
            client.clientSecret(builtIn.clientSecret());
            client.redirectUri(builtIn.redirectUri());
            for (BuiltInScope scope : builtIn.scopes()) {
                client.scope(scope.identifier());
            }
            client.metadata().entityType(EntityType.BUILTIN);
            client = clients.store(StoreMode.CREATE, txn, principal, client);
        }
    }

    // Uses the same create-if-missing rule for a BuiltInScope, and records the identifier of the
    // constant's required role on the scope.
    private void store(Transaction txn, BuiltInScope builtIn) {
        CompoundPrincipal principal = null;
        Scope scope = scopes.entity(txn, principal, builtIn.id());
        if (scope == null) {
            scope = new Scope();
            scope.id(builtIn.id());
            scope.name(builtIn.identifier());
            scope.description(builtIn.description());
            scope.requiredRole(builtIn.requiredRole().identifier());
            scope.metadata().entityType(EntityType.BUILTIN);
            scope = scopes.store(StoreMode.CREATE, txn, principal, scope);
        }
    }

    private String user(Principal principal) {
        // An AnonymousPrincipal yields a null user name, and any other principal yields its
        // getName().
        return !(principal instanceof AnonymousPrincipal) ? principal.getName() : null;
    }

    /**** Built-in Data *****/

    static TenantIdentifier id(Number entityId) {
        // Builds an entity number into a key within the built-in tenant, the same tenant that
        // isBuiltIn tests.
        return BDBIdentifiers.key(BUILT_IN_TENANT, entityId);
    }

    public static boolean isBuiltIn(TenantIdentifier id) {
        return BDBIdentifiers.isMemberOf(BUILT_IN_TENANT, id);
    }

    // Tenant key shared by every built-in identifier and by the approval ids generated for the UI
    // client.
    static final Number BUILT_IN_TENANT = NumericIdentifiers.identifier(-2);
}
