/*
 * Implements OAuth data access over BDB entity stores for clients, scopes, approvals, pending
 * approvals and user sessions. An approval records a user's grant to a client by its internal key,
 * with a status and scope ids; a pending approval links an approval to the client's state value; a
 * user session holds tokens tied to an approval. Most methods work inside a transaction supplied
 * by the caller, and the write paths mark it rollback-only on any runtime exception before
 * rethrowing; accessGranted alone opens and closes its own. Client and approval data are merged
 * into ApprovalRequest objects by one private builder helper shared by the read and update paths.
 */
package oracle.dbtools.rt.oauth.bdb;

import com.sleepycat.je.UniqueConstraintException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.home.DataStore;
import oracle.dbtools.rt.home.IdGenerator;
import oracle.dbtools.rt.home.StoreMode;
import oracle.dbtools.rt.home.tenants.BDBIdentifiers;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.AccessTokens;
import oracle.dbtools.rt.oauth.ApprovalRequest;
import oracle.dbtools.rt.oauth.BearerTokenVerification;
import oracle.dbtools.rt.oauth.OAuthAuthorization;
import oracle.dbtools.rt.oauth.OAuthAuthorization.OAuthClient;
import oracle.dbtools.rt.oauth.OAuthDataAccess;
import oracle.dbtools.rt.oauth.OAuthException;
import oracle.dbtools.rt.oauth.client.Client;
import oracle.dbtools.rt.oauth.scope.Scope;
import oracle.dbtools.rt.tenants.TenantPrincipal;

/**
 * OAuth Data Access.
 */
@Service(
    provides = { BDBOAuthDataAccess.class, OAuthDataAccess.class }
    )
@SuppressWarnings("nls")
public class BDBOAuthDataAccess
    implements OAuthDataAccess
{

    // Resolves bearer token to session, session to approval, then lets verifyApproval check the
    // access expiry against the current time and the approval's scopes for the API; an unknown
    // token or a missing approval gives an unknown result.
    @Override
    public BearerTokenVerification accessGranted(
        final CompoundPrincipal caller,
        final TenantIdentifier apiId,
        final String bearerToken)
    {
        Transaction txn = null;

        try {
            txn = store.newTransaction();

            final UserSession session =
                sessions.byAccessToken(txn, bearerToken);

            if (session != null) {
                final Approval approval =
                    approvals.entity(txn, caller, session.approvalId());

                if (approval != null) {
                    return
                        OAuthAuthorization.verifyApproval(apiId,
                                       new Timestamp(session.accessExpiry()),
                                       new Timestamp(System.currentTimeMillis()),
                                       approval.userId(),
                                       approval.scopes());
                }
            }

            return BearerTokenVerification.unknown();
        } finally {
            // The transaction is opened here, so it is closed here, on both the return paths and
            // any exception.
            Closeables.close(txn);
        }
    }

    // Finds this user's approval for the client; the approval stores the client's internal key, so
    // the match compares client.id() and not the public clientId. Returns the first match, or null
    // when the client or any approval is absent.
    @Override
    public ApprovalRequest approvalRequest(final CompoundPrincipal caller,
                                           final Transaction txn,
                                           final String user,
                                           final String clientId)
    {
        Iterable<Approval> matches = null;
        try {
            final Client client =
                clients.byClientId(txn, caller, clientId);

            if (client != null) {
                matches = approvals.forUserId(txn, user);
                for (final Approval approval : matches) {
                    if (client.id().equals(approval.clientId())) {
                        return approvalRequest(txn, client, approval);
                    }
                }
            }

            return null;
        } finally {
            // matches stays null when the client is unknown; otherwise the cursor is closed even
            // after an early return.
            Closeables.close(matches);
        }
    }

    // Copies the client's fields into an OAuthClient and resolves each scope name; a name with no
    // scope record is skipped, so the list can be shorter than the client's scope names.
    @Override
    public OAuthClient client(final CompoundPrincipal caller,
                              final Transaction txn,
                              final String clientId)
    {
        final Client client = clients.byClientId(txn, caller, clientId);

        if (client != null) {
            final OAuthClient c = new OAuthClient();
            c.id = client.id();
            c.clientId = client.clientId();
            c.description = client.description();
            c.email = client.supportEmail();
            c.name = client.name();
            c.redirectUri = client.redirectUri();
            c.authFlow = client.authFlow();
            c.responseType = client.responseType();

            final List<ApprovalRequest.Scope> scopes =
                new ArrayList<>(client.scopes().size());
            for (final String scopeName : client.scopes()) {
                final Scope s = this.scopes.byScopeName(txn, caller, scopeName);
                if (s != null) {
                    final ApprovalRequest.Scope scope =
                        new ApprovalRequest.Scope(s.id());
                    scope.name(scopeName);
                    scope.description(s.description());
                    scopes.add(scope);
                }
            }

            c.scopes = Collections.unmodifiableList(scopes);

            return c;
        }

        return null;
    }

    @Override
    public void createApprovalRequest(final CompoundPrincipal caller,
                                      final Transaction txn,
                                      final ApprovalRequest ar)
    {
        // Differs from createApprovedRequest only in the stored status, PENDING here.
        createApproval(caller, txn, ar, ApprovalRequest.Status.PENDING);
    }

    @Override
    public void createApprovedRequest(final CompoundPrincipal caller,
                                      final Transaction txn,
                                      final ApprovalRequest ar)
    {
        createApproval(caller, txn, ar, ApprovalRequest.Status.APPROVED);
    }

    // Links the approval id in ar to its client state; ar.id must already be set, as
    // createApproval does before calling. A unique-constraint clash in the pending store, such as
    // a reused state, becomes invalid_request.
    @Override
    public void createPendingApproval(final CompoundPrincipal caller,
                                      final Transaction txn,
                                      final ApprovalRequest ar)
    {
        PendingApproval pendingApproval = new PendingApproval();
        pendingApproval.approvalId(ar.id());
        pendingApproval.clientState(ar.state());

        try {
            pendingApproval =
                 pendingApprovals.store(StoreMode.CREATE, txn, caller, pendingApproval);

            // Written back so later steps can refer to the pending record by id.
            ar.pendingId(pendingApproval.id());
        } catch (final UniqueConstraintException e) {
            throw OAuthException.error(OAuthException.Error.INVALID_REQUEST);
        }
    }

    @Override
    public TenantIdentifier createUserSession(final CompoundPrincipal caller,
                                              final Transaction txn,
                                              final ApprovalRequest ar,
                                              final AccessTokens accessTokens)
    {
    	try {
            // Looks the approval up by ar.id, so the approval must already be stored; any runtime
            // failure below marks the transaction rollback-only.
            final Approval approval = approvals.entity(txn, caller, ar.id());

            final UserSession session =
                UserSession.userSession(approval.id(), accessTokens);

            sessions.store(StoreMode.CREATE, txn, caller, session);

            return session.id();
    	} catch(RuntimeException e) {
    		// Only marks the transaction; rolling back or closing it stays with the caller that
    		// owns it.
    		txn.rollbackOnly();
    		throw e;
    	}
    }

    @Override
    public void deleteApprovalRequest(final CompoundPrincipal caller,
                                      final Transaction txn,
                                      final TenantIdentifier approvalId)
    {
    	try {
            approvals.delete(txn, caller, approvalId);
    	} catch(RuntimeException e) {
    		txn.rollbackOnly();
    		throw e;
    	}
    }

    @Override
    public void deleteUserSession(final CompoundPrincipal caller,
                                  final Transaction txn,
                                  final TenantIdentifier sessionId)
    {
    	try {
            sessions.delete(txn, caller, sessionId);
    	} catch(RuntimeException e) {
    		txn.rollbackOnly();
    		throw e;
    	}
    }

    @Override
    public Transaction newTransaction(final CompoundPrincipal caller)
    {
        // The caller is ignored; every transaction comes from the one shared store.
        return store.newTransaction();
    }

    @Override
    public TenantIdentifier parseId(final String id)
    {
        return BDBIdentifiers.parseId(id);
    }

    // Finds a pending approval by client state and returns null when there is none. A pending
    // record whose approval is gone gives invalid_request. The record is left in place, and the
    // returned request carries its pending id and state.
    @Override
    public ApprovalRequest pendingApproval(final CompoundPrincipal caller,
                                           final Transaction txn,
                                           final String clientState)
    {
    	try {
	        ApprovalRequest ar = null;
	
	        final PendingApproval pendingApproval =
	            pendingApprovals.byClientState(txn, caller, clientState);
	
	        if (pendingApproval != null) {
	            final Approval approval =
	                approvals.entity(txn, caller, pendingApproval.approvalId());
	
	            if (approval == null) {
	                throw OAuthException.error(OAuthException.Error.INVALID_REQUEST);
	            }
	
	            final Client client = clients.entity(txn, caller, approval.clientId());
	
	            ar = approvalRequest(txn, client, approval);
	
	            ar.pendingId(pendingApproval.id());
	            ar.state(pendingApproval.clientState());
	        }
	
	        return ar;
    	} catch(RuntimeException e) {
    		txn.rollbackOnly();
    		throw e;
    	}
    }

    // Resolves a refresh token: an unknown token or a missing approval gives invalid_request, and
    // an unknown client gives invalid_client. Only an APPROVED approval issued to this same client
    // yields the session id and request.
    @Override
    public Pair<TenantIdentifier, ApprovalRequest> sessionAndApproval(
        final CompoundPrincipal caller,
        final Transaction txn,
        final OAuthClient oauthClient,
        final String refreshToken)
    {
        final UserSession session =
            sessions.byRefreshToken(txn, refreshToken);

        if (session == null) {
            throw OAuthException.error(OAuthException.Error.INVALID_REQUEST);
        }

        final Approval approval =
            approvals.entity(txn, caller, session.approvalId());
        final Client client =
            clients.byClientId(txn, caller, oauthClient.clientId);

        if (approval == null) {
            throw OAuthException.error(OAuthException.Error.INVALID_REQUEST);
        }
        
        if (client == null) {
            throw OAuthException.error(OAuthException.Error.INVALID_CLIENT);
        }

        // E.g. a refresh token issued under client A but presented with client B's id fails here
        // with invalid_grant, even though both exist.
        if (approval.clientId().equals(client.id()) &&
            approval.status().equals(ApprovalRequest.Status.APPROVED))
        {
            return Pair.pair(session.id(), approvalRequest(txn, client, approval));
        } else {
            throw OAuthException.error(OAuthException.Error.INVALID_GRANT);
        }
    }

    // Consumes a pending approval: the approval must belong to user and its current status must be
    // one of required; it then takes the new status and the pending record is deleted. E.g. with
    // required PENDING and status APPROVED the first call succeeds and a repeat finds no pending
    // record, giving invalid_request; an empty required list always fails.
    @Override
    public ApprovalRequest updatePendingApproval(
        final CompoundPrincipal caller,
        final Transaction txn,
        final TenantIdentifier pendingId,
        final String user,
        final ApprovalRequest.Status status,
        final ApprovalRequest.Status... required)
    {
    	try {
	        ApprovalRequest ar = null;
	
	        final PendingApproval pendingApproval =
	            pendingApprovals.entity(txn, caller, pendingId);
	
	        // A pending record that is unknown or already consumed has no approval.
	        final Approval approval = pendingApproval == null ? null :
	            approvals.entity(txn, caller, pendingApproval.approvalId());
	
	        if (approval == null ||
	            ! approval.userId().equals(user) ||
	            ! expectedStatus(approval.status(), required))
	        {
	            throw OAuthException.error(OAuthException.Error.INVALID_REQUEST);
	        }
	
	        final Client client = clients.entity(txn, caller, approval.clientId());
	
	        approval.status(status);
	        approvals.store(StoreMode.UPDATE, txn, caller, approval);
	
	        // Built after the update so the returned request reports the new status.
	        ar = approvalRequest(txn, client, approval);
	
	        ar.pendingId(pendingId);
	        ar.state(pendingApproval.clientState());
	
	        // Deleted only after its client state has been copied into ar.
	        pendingApprovals.delete(txn, caller, pendingId);
	
	        return ar;
    	} catch(RuntimeException e) {
    		txn.rollbackOnly();
    		throw e;
    	}
    }

    // Merges client fields with the approval's id, user, status and scopes; the title repeats the
    // client name. Scope ids with no stored scope are skipped, and the scope lookup passes a null
    // caller.
    private ApprovalRequest approvalRequest(final Transaction txn,
                                            final Client client,
                                            final Approval approval)
    {
        final ApprovalRequest.Builder builder =
            ApprovalRequest.builder();

        builder.clientId(client.clientId());
        builder.clientKey(client.id());
        builder.clientSecret(client.clientSecret());
        builder.description(client.description());
        builder.email(client.supportEmail());
        builder.id(approval.id());
        builder.name(client.name());
        builder.redirectUri(client.redirectUri());
        builder.responseType(client.responseType());
        builder.status(approval.status());
        builder.title(client.name());
        builder.userId(approval.userId());

        for (final TenantIdentifier id : approval.scopes()) {
            final Scope s = scopes.entity(txn, null, id);
            if (s != null) {
                final ApprovalRequest.Scope scope =
                    new ApprovalRequest.Scope(s.id());
                scope.name(s.name());
                scope.description(s.description());
                builder.scope(scope);
            }
        }

        return builder.build();
    }

    private void createApproval(final CompoundPrincipal caller,
                                final Transaction txn,
                                final ApprovalRequest ar,
                                final ApprovalRequest.Status status)
    {
    	try {
	        final Approval approval = new Approval();
	
	        // The new id comes from the generator for the caller's tenant and is written back to
	        // ar below, so the pending record can reference it.
	        approval.id(idGenerator.newId(TenantPrincipal.tenant(caller)));
	        approval.userId(ar.userId());
	        // Stores the client's internal key, which approvalRequest and sessionAndApproval later
	        // compare against client.id().
	        approval.clientId(ar.clientKey());
	        approval.status(status);
	
	        for (final ApprovalRequest.Scope scope : ar.scopes()) {
	            approval.scope(scope.id());
	        }
	
	        approvals.store(StoreMode.CREATE, txn, caller, approval);
	
	        ar.id(approval.id());
	
	        // A pending record is created only when the request carries a state value.
	        if (ar.state() != null) {
	            createPendingApproval(caller, txn, ar);
	        }
    	} catch(RuntimeException e) {
    		txn.rollbackOnly();
    		throw e;
    	}
    }

    // Linear check of actualStatus against each allowed status; an empty list returns false.
    private boolean expectedStatus(final ApprovalRequest.Status actualStatus,
                                   final ApprovalRequest.Status... expected)
    {

        for (final ApprovalRequest.Status expectedStatus : expected) {
            if (expectedStatus.equals(actualStatus)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scope Accessor.
     */
    @Reference
    BDBScopesProvider scopes;

    /**
     * Approval Accessor.
     */
    @Reference
    private Approvals approvals;

    /**
     * Client Accessor.
     */
    @Reference
    private BDBClientsProvider clients;

    /**
     * ID Generator.
     */
    @Reference
    private IdGenerator idGenerator;

    /**
     * Pending Approval Accessor.
     */
    @Reference
    private PendingApprovals pendingApprovals;

    /**
     * User Session Accessor.
     */
    @Reference
    private UserSessions sessions;

    /**
     * Store.
     */
    @Reference
    private DataStore store;

}
