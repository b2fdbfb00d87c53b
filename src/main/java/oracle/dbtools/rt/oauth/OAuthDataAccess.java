/*
 * Declares the storage operations the OAuth handlers call. Every method but parseId takes the
 * calling principal, and all except accessGranted, newTransaction and parseId take the transaction
 * that a handler opened with newTransaction. OAuthAuthorization and TokenHandler open one
 * transaction per request and close it themselves.
 */
package oracle.dbtools.rt.oauth;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * The stored side of the OAuth 2 flows: clients, approvals, pending approvals and user sessions.
 */
public interface OAuthDataAccess
{
  /**
   * Takes no transaction; OAuthDataAccessProvider passes every bearer token check straight to it.
   */
  BearerTokenVerification accessGranted( CompoundPrincipal caller, TenantIdentifier apiId, String bearerToken );

  ApprovalRequest approvalRequest( CompoundPrincipal caller, Transaction txn, String user, String clientId );

  OAuthAuthorization.OAuthClient client( CompoundPrincipal caller, Transaction txn, String clientId );

  void createApprovalRequest( CompoundPrincipal caller, Transaction txn, ApprovalRequest ar );

  void createApprovedRequest( CompoundPrincipal caller, Transaction txn, ApprovalRequest ar );

  void createPendingApproval( CompoundPrincipal caller, Transaction txn, ApprovalRequest ar );

  /**
   * TokenHandler calls this after deleting the old session on refresh, and OAuthAuthorization
   * calls it on every grant.
   */
  TenantIdentifier createUserSession( CompoundPrincipal caller, Transaction txn, ApprovalRequest ar, AccessTokens accessTokens );

  void deleteApprovalRequest( CompoundPrincipal caller, Transaction txn, TenantIdentifier approvalId );

  void deleteUserSession( CompoundPrincipal caller, Transaction txn, TenantIdentifier sessionId );

  Transaction newTransaction( CompoundPrincipal caller );

  TenantIdentifier parseId( String id );

  ApprovalRequest pendingApproval( CompoundPrincipal caller, Transaction txn, String clientState );

  Pair<TenantIdentifier, ApprovalRequest> sessionAndApproval( CompoundPrincipal caller, Transaction txn, OAuthAuthorization.OAuthClient oauthClient,
      String refreshToken );

  /**
   * required lists the statuses the approval must be in before the change; OAuthAuthorization
   * passes PENDING alone.
   */
  ApprovalRequest updatePendingApproval( CompoundPrincipal caller, Transaction txn, TenantIdentifier pendingId, String user, ApprovalRequest.Status status,
      ApprovalRequest.Status... required );
}
