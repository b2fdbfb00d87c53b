/*
 * Serves POST oauth2/token for an authenticated client whose principal name is its client_id.
 * After the client is found, one new access and refresh token pair is made, and grant_type decides
 * how it is stored. client_credentials records a new approval of all the client's scopes, with the
 * client as user. refresh_token and authorization_code replace the session found by the token with
 * a new one. Any runtime exception rolls the transaction back, and tokens() builds the JSON body.
 */
package oracle.dbtools.rt.oauth;

import java.io.IOException;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.json.JSONBuilder;
import oracle.dbtools.rt.json.JSONOptions;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.SecurityConstraint;

/**
 * The OAuth 2 token endpoint, for clients authenticated with their id and secret: the
 * client_credentials grant gives the client a token for its scopes, the refresh_token grant
 * replaces a session's tokens, and so does the authorization_code grant for the session that the
 * authorization endpoint made.
 */
@Service( provides = ResourceDispatcher.class )
public class TokenHandler extends RequestHandler
{
  /**
   * The OAUTH_CLIENT authentication realm checks the client's credentials, no user logon is
   * needed, and the endpoint runs under the SECURE constraint.
   */
  public static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData.builder( "oauth2/token", HttpMethod.POST )
      .securityConfig( new SecurityConfig( AuthenticationRealm.OAUTH_CLIENT, LogonRealm.NONE, SecurityConstraint.SECURE ) ).build();

  public TokenHandler()
  {
    super( META_DATA );
  }

  @Override
  protected Entity post( RequestEntity request ) throws IOException
  {
    CompoundPrincipal caller = request.principal();
    FormFields form = Requests.formFields( request );
    // A missing grant_type matches neither branch and ends in UNSUPPORTED_GRANT_TYPE.
    String grantType = (String) form.get( "grant_type" );
    Transaction txn = access.newTransaction( caller );
    try
    {
      // The client comes from the authenticated principal, not from a form field, so tokens always
      // go to the client that authenticated.
      OAuthAuthorization.OAuthClient client = access.client( caller, txn, caller.getName() );
      if ( client == null )
      {
        throw OAuthException.error( OAuthException.Error.INVALID_CLIENT );
      }
      // Made before the grant type is checked; with an unsupported grant type they are never
      // stored.
      AccessTokens tokens = AccessTokens.accessAndRefreshTokens();
      if ( "client_credentials".equals( grantType ) )
      {
        // The approval's user is the client's own client_id, since no end user takes part, and it
        // is stored as already approved with no pending step.
        ApprovalRequest.Builder approval = ApprovalRequest.builder().clientId( client.clientId ).clientKey( client.id ).userId( client.clientId );
        for ( ApprovalRequest.Scope scope : client.scopes )
        {
          approval.scope( scope );
        }
        ApprovalRequest ar = approval.build();
        access.createApprovedRequest( caller, txn, ar );
        access.createUserSession( caller, txn, ar, tokens );
        // No refresh token goes back for client_credentials, although the stored session holds
        // one.
        return tokens( tokens, null );
      }
      else if ( "refresh_token".equals( grantType ) || "authorization_code".equals( grantType ) )
      {
        // the code of the authorization endpoint is the refresh token of the session it made
        String refreshToken = (String) form.get( "refresh_token".equals( grantType ) ? "refresh_token" : "code" );
        // The calling client is passed along with the token, and the result pairs the old
        // session's id with the approval that the new session is made under.
        Pair<TenantIdentifier, ApprovalRequest> session = access.sessionAndApproval( caller, txn, client, refreshToken );
        // The old session is deleted before the new one is created, so its tokens are replaced
        // rather than added to; the approval is reused unchanged.
        access.deleteUserSession( caller, txn, session.first() );
        access.createUserSession( caller, txn, session.second(), tokens );
        // Both grants return the new refresh token, so a code used here is replaced by this token
        // for later refreshes.
        return tokens( tokens, tokens.refreshToken() );
      }
      // Reached only when grant_type is none of the three handled values.
      throw OAuthException.error( OAuthException.Error.UNSUPPORTED_GRANT_TYPE );
    }
    catch ( RuntimeException e )
    {
      // Every runtime exception rolls back here, since this endpoint answers only with JSON or an
      // error, never with a redirect.
      txn.rollbackOnly();
      throw e;
    }
    finally
    {
      Closeables.close( txn );
    }
  }

  /**
   * The token response of RFC 6749 5.1: expires_in is a number of seconds.
   */
  static Entity tokens( AccessTokens tokens, String refreshToken ) throws IOException
  {
    // expires_in is the access duration in whole seconds, truncated by long division: 3599999 ms
    // becomes 3599.
    JSONBuilder json = JSONBuilder.o( JSONOptions.DEFAULT_JSON_OPTIONS ).p( "access_token", tokens.accessToken() ).p( "token_type", "bearer" )
        .p( "expires_in", tokens.accessDuration() / 1000L );
    // With null, the body has no refresh_token, as for client_credentials.
    if ( refreshToken != null )
    {
      json.p( "refresh_token", refreshToken );
    }
    return Entities.entity( StreamCopy.toInputStream( JSONBuilder.render( json.build() ) ), Entities.headers( HttpHeader.CONTENT_TYPE, ContentTypes.JSON ) );
  }

  @Reference
  private OAuthDataAccess access;
}
