/*
 * Runs the user-facing half of the authorization-code and implicit flows. get() checks the client
 * and its response_type. It then either grants at once from a stored APPROVED approval, or
 * replaces any earlier approval with a new one and renders the approval page. The nested Approval
 * handler forwards the form's POST to post(), which stores the user's decision and then grants or
 * denies. Every outcome except the page leaves by throwing, and rollbackUnlessRedirect keeps the
 * writes made before a RedirectException but rolls back on any other runtime exception. Each
 * request opens one transaction through the injected OAuthDataAccess and closes it in finally.
 */
package oracle.dbtools.rt.oauth;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.json.JSONBuilder;
import oracle.dbtools.rt.json.JSONOptions;
import oracle.dbtools.rt.session.SessionState;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.WebException;

/**
 * The OAuth 2 authorization endpoint and its approval step, for a logged-on user: GET
 * oauth2/auth?response_type=code|token&client_id=..&state=.. asks the user to approve the client's
 * scopes (or answers at once when the user approved the client before), and the POST of the
 * approval form to oauth2/approval redirects back to the client: with a code (a one-time grant for
 * the token endpoint) or, for the implicit flow, a token in the fragment; with
 * error=access_denied when the user denies. Also the rules its endpoints share: the JSON they
 * answer with, and whether an approval grants access to a scope.
 */
@Service( provides = { OAuthAuthorization.class, ResourceDispatcher.class } )
public class OAuthAuthorization extends RequestHandler
{
  /**
   * A registered client as the flows see it.
   */
  public static class OAuthClient
  {
    /**
     * Key of the client in the store, copied into each ApprovalRequest as its clientKey; clientId
     * below is the public client_id that requests send.
     */
    public TenantIdentifier id;
    public String clientId;
    public String description;
    public String email;
    public String name;
    /**
     * Every redirect of the flow goes here, including the UNSUPPORTED_RESPONSE_TYPE error that
     * get() throws.
     */
    public String redirectUri;
    public String authFlow;
    /**
     * Must match the request's response_type by enum name, ignoring case; when it is null, get()
     * rejects every response_type.
     */
    public ApprovalRequest.ResponseType responseType;
    /**
     * All of these go into each new approval request; get() reads no scope parameter from the
     * request.
     */
    public List<ApprovalRequest.Scope> scopes;
  }

  /**
   * A JSON object of the names and values; a name whose value is null is left out.
   */
  public static Entity jsonEntity( String... nameValuePairs )
  {
    JSONBuilder json = JSONBuilder.o( JSONOptions.DEFAULT_JSON_OPTIONS );
    // Reads the arguments as name and value pairs. With an odd count the last name has no value
    // and is dropped: for ("error", "invalid", "state"), i=0 adds error, then i=2 fails 3<3,
    // giving {"error":"invalid"}.
    for ( int i = 0; i + 1 < nameValuePairs.length; i += 2 )
    {
      if ( nameValuePairs[i + 1] != null )
      {
        json.p( nameValuePairs[i], nameValuePairs[i + 1] );
      }
    }
    return Entities.entity( new ByteArrayInputStream( Text.getBytes( JSONBuilder.render( json.build() ) ) ), Entities.headers( HttpHeader.CONTENT_TYPE, ContentTypes.JSON ) );
  }

  /**
   * EXPIRED when the access expired, INSUFFICENT_AUTHORITY when the scope is not among those
   * approved, else VALID for the user.
   */
  public static BearerTokenVerification verifyApproval( TenantIdentifier apiId, Timestamp expiry, Timestamp now, String userId,
      Iterable<TenantIdentifier> approvedScopes )
  {
    // Expiry is checked first, so an expired approval reports EXPIRED even when it lacks the
    // scope. An expiry equal to now is not before it and still counts as live.
    if ( expiry.before( now ) )
    {
      return new BearerTokenVerification( BearerTokenVerification.Status.EXPIRED, userId );
    }
    // Scopes are matched by equals on their identifiers, so an empty approvedScopes always gives
    // INSUFFICENT_AUTHORITY; every result carries userId, whatever the status.
    for ( TenantIdentifier scope : approvedScopes )
    {
      if ( scope.equals( apiId ) )
      {
        return new BearerTokenVerification( BearerTokenVerification.Status.VALID, userId );
      }
    }
    return new BearerTokenVerification( BearerTokenVerification.Status.INSUFFICENT_AUTHORITY, userId );
  }

  public OAuthAuthorization()
  {
    // Serves only GET oauth2/auth; the approval form's POST reaches post() through the nested
    // Approval handler.
    super( META_DATA );
  }

  @Override
  protected Entity get( RequestEntity request ) throws IOException
  {
    CompoundPrincipal caller = request.principal();
    FormFields query = Requests.formFields( request );
    // state may be null. A grant from an earlier approval echoes it unchanged, while a new
    // approval request gets a random UUID in its place.
    String state = (String) query.get( "state" );
    // One transaction per request: closed in finally, and marked rollback-only on any runtime
    // exception that is not a redirect.
    Transaction txn = access.newTransaction( caller );
    try
    {
      // The client is looked up by the client_id query parameter. A missing or unknown one fails
      // with INVALID_CLIENT as a plain error, because there is no client redirect URI to send it
      // to.
      OAuthClient client = access.client( caller, txn, (String) query.get( "client_id" ) );
      if ( client == null )
      {
        throw OAuthException.error( OAuthException.Error.INVALID_CLIENT );
      }
      String responseType = (String) query.get( "response_type" );
      // Compares by enum name, ignoring case, so response_type=token matches TOKEN and a missing
      // response_type never matches.
      if ( client.responseType == null || !client.responseType.name().equalsIgnoreCase( responseType ) )
      {
        throw OAuthException.redirect( false, client.redirectUri, state, OAuthException.error( OAuthException.Error.UNSUPPORTED_RESPONSE_TYPE ) );
      }
      // The stored approval is looked up by the logged-on user's name and the client's public id.
      ApprovalRequest approved = access.approvalRequest( caller, txn, caller.getName(), client.clientId );
      // A user who approved this client before is not asked again. The stored approval takes this
      // request's state, and grant's redirect is thrown at once, so each such request makes a new
      // session.
      if ( approved != null && approved.status() == ApprovalRequest.Status.APPROVED )
      {
        approved.state( state );
        throw grant( caller, txn, approved );
      }
      // The new approval copies the client's key, public id, name, redirect URI and response type,
      // with the caller as user.
      ApprovalRequest.Builder builder = ApprovalRequest.builder().clientId( client.clientId ).clientKey( client.id ).name( client.name )
          .redirectUri( client.redirectUri ).responseType( client.responseType ).userId( caller.getName() );
      for ( ApprovalRequest.Scope scope : client.scopes )
      {
        builder.scope( scope );
      }
      ApprovalRequest ar = builder.build();
      ar.state( state == null ? UUID.randomUUID().toString() : state );
      // An earlier approval that was not APPROVED is deleted before the new one is stored; both
      // writes commit with the page, since a normal return does not roll back.
      if ( approved != null )
      {
        access.deleteApprovalRequest( caller, txn, approved.id() );
      }
      access.createApprovalRequest( caller, txn, ar );
      // The page is get()'s only normal return; every other path throws.
      return approvalPage( request, client, ar );
    }
    catch ( RuntimeException e )
    {
      // The exception is rethrown after the rollback decision, so the framework still sends the
      // redirect or error.
      rollbackUnlessRedirect( txn, e );
      throw e;
    }
    finally
    {
      Closeables.close( txn );
    }
  }

  /**
   * The answer of the approval form.
   */
  @Override
  protected Entity post( RequestEntity request ) throws IOException
  {
    CompoundPrincipal caller = request.principal();
    FormFields form = Requests.formFields( request );
    Transaction txn = access.newTransaction( caller );
    try
    {
      // Any decision other than the exact string approve, a missing one included, counts as a
      // denial.
      boolean approve = "approve".equals( form.get( "decision" ) );
      // The hidden pending field is parsed to an id. The update passes the caller as user and
      // PENDING as the required prior status, and the decision is stored before either redirect.
      ApprovalRequest ar = access.updatePendingApproval( caller, txn, access.parseId( (String) form.get( "pending" ) ), caller.getName(),
          approve ? ApprovalRequest.Status.APPROVED : ApprovalRequest.Status.DENIED, ApprovalRequest.Status.PENDING );
      if ( !approve )
      {
        // A denial redirects with error=access_denied, passing true for the TOKEN flow as grant
        // does. The stored DENIED status stays, because a redirect does not roll back.
        throw OAuthException.redirect( ar.responseType() == ApprovalRequest.ResponseType.TOKEN, ar.redirectUri(), ar.state(),
            OAuthException.error( OAuthException.Error.ACCESS_DENIED ) );
      }
      // grant returns the redirect instead of throwing it, so the throw happens here.
      throw grant( caller, txn, ar );
    }
    catch ( RuntimeException e )
    {
      rollbackUnlessRedirect( txn, e );
      throw e;
    }
    finally
    {
      Closeables.close( txn );
    }
  }

  /**
   * The redirect back to the client with a new session of the approval: its refresh token as
   * the code, or its access token for the implicit flow.
   */
  private WebException grant( CompoundPrincipal caller, Transaction txn, ApprovalRequest ar )
  {
    // A fresh access and refresh token pair is stored as a session of the approval before the
    // redirect is built, so the token endpoint can find that session by the code.
    AccessTokens tokens = AccessTokens.accessAndRefreshTokens();
    access.createUserSession( caller, txn, ar, tokens );
    if ( ar.responseType() == ApprovalRequest.ResponseType.TOKEN )
    {
      // Implicit flow: the access token goes back directly, with expires_in in seconds; an
      // accessDuration of 3600000 ms gives 3600. No refresh token is sent.
      return OAuthException.redirect( true, ar.redirectUri(), "access_token", tokens.accessToken(), "token_type", "bearer", "expires_in",
          Long.toString( tokens.accessDuration() / 1000L ), "state", ar.state() );
    }
    // Code flow: the refresh token is the code, which TokenHandler accepts as the code field of
    // the authorization_code grant.
    return OAuthException.redirect( false, ar.redirectUri(), "code", tokens.refreshToken(), "state", ar.state() );
  }

  /**
   * A redirect back to the client ends the request as it should: what was stored stays.
   */
  private static void rollbackUnlessRedirect( Transaction txn, RuntimeException e )
  {
    // Any other runtime exception, the OAuth errors included, marks the transaction rollback-only,
    // so none of the request's writes are kept.
    if ( !( e instanceof RedirectException ) )
    {
      txn.rollbackOnly();
    }
  }

  private Entity approvalPage( RequestEntity request, OAuthClient client, ApprovalRequest ar ) throws IOException
  {
    // Every value written into the HTML goes through Text.escapeHtml: the client and scope names,
    // the form action, the pending id and the CSRF token.
    StringBuilder page = new StringBuilder( "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Approve access</title></head><body><h1>" )
        .append( Text.escapeHtml( client.name ) ).append( "</h1><p>asks for access to:</p><ul>" );
    for ( ApprovalRequest.Scope scope : ar.scopes() )
    {
      page.append( "<li>" ).append( Text.escapeHtml( scope.name() ) ).append( "</li>" );
    }
    // The form posts to oauth2/approval under the request's base. The hidden pending id names the
    // approval to update, and csrf_token carries the session's token for the Approval handler's
    // check. The two buttons send decision=approve or decision=deny.
    page.append( "</ul><form method=\"post\" action=\"" ).append( Text.escapeHtml( request.base() + APPROVAL ) ).append( "\">" )
        .append( "<input type=\"hidden\" name=\"pending\" value=\"" ).append( Text.escapeHtml( ar.pendingId().toString() ) ).append( "\">" )
        .append( "<input type=\"hidden\" name=\"csrf_token\" value=\"" ).append( Text.escapeHtml( SessionState.session( request ).csrfToken() ) )
        .append( "\"><button name=\"decision\" value=\"approve\">Approve</button> <button name=\"decision\" value=\"deny\">Deny</button>" )
        .append( "</form></body></html>" );
    return Entities.entity( StreamCopy.toInputStream( page.toString() ), Entities.headers( HttpHeader.CONTENT_TYPE, ContentTypes.HTML ) );
  }

  // Shared by the page's form action and the Approval handler's URI template, so the form always
  // posts where that handler listens.
  private static final String APPROVAL = "oauth2/approval";

  // The GET endpoint uses the OAUTH_CLIENTS logon realm, the same realm as Approval, so both read
  // a logged-on user's name from the principal.
  private static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData.builder( new URITemplate( "oauth2/auth" ), HttpMethod.GET )
      .securityConfig( LogonRealm.OAUTH_CLIENTS.securityConfig() ).build();

  /**
   * The approval form's post, checked against the session's CSRF token.
   */
  @Service( provides = ResourceDispatcher.class )
  public static class Approval extends RequestHandler
  {
    public Approval()
    {
      // Unlike the GET endpoint, this one turns on CSRF token validation, which the approval
      // page's hidden csrf_token field satisfies.
      super( RequestHandlerMetaData.builder( new URITemplate( APPROVAL ), HttpMethod.POST ).securityConfig( LogonRealm.OAUTH_CLIENTS.securityConfig() )
          .validateCSRFToken( true ).build() );
    }

    @Override
    protected Entity post( RequestEntity request ) throws IOException
    {
      // All the work happens in the outer handler's post(), reached through the injected service.
      return authorization.post( request );
    }

    @Reference
    private OAuthAuthorization authorization;
  }

  // Injected by the service framework; every transaction and storage call of both endpoints goes
  // through it.
  @Reference
  private OAuthDataAccess access;
}
