/*
 * Holds the data of one approval request as it moves through an authorization flow. The Builder
 * fills a single instance field by field, and build() hands out that same instance. id, pendingId
 * and state can still be set on the request afterwards; the other fields have no setters on the
 * request itself. Each scope carries a fixed identifier, plus a name and description set later.
 */
package oracle.dbtools.rt.oauth;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * A user's approval of a client's access to scopes, as the authorization flows see it: the
 * client, the user, the scopes, its status and the client's state while it is pending.
 */
public class ApprovalRequest
{
  /**
   * Where an approval stands.
   */
  public enum Status
  {
    PENDING, APPROVED, DENIED
  }

  /**
   * What a client asks for at the authorization endpoint: a code or a token.
   */
  public enum ResponseType
  {
    CODE, TOKEN
  }

  /**
   * A scope of the approval.
   */
  public static class Scope
  {
    /**
     * The identifier is fixed; name and description start null until their setters are called.
     */
    public Scope( TenantIdentifier id )
    {
      this.id = id;
    }

    public TenantIdentifier id()
    {
      return id;
    }

    public String name()
    {
      return name;
    }

    public void name( String name )
    {
      this.name = name;
    }

    public String description()
    {
      return description;
    }

    public void description( String description )
    {
      this.description = description;
    }

    private final TenantIdentifier id;
    private String name;
    private String description;
  }

  public static class Builder
  {
    /**
     * Each setter writes straight into the request being built and returns this for chaining;
     * fields that are never set stay null.
     */
    public Builder clientId( String clientId )
    {
      request.clientId = clientId;
      return this;
    }

    public Builder clientKey( TenantIdentifier clientKey )
    {
      request.clientKey = clientKey;
      return this;
    }

    public Builder clientSecret( String clientSecret )
    {
      request.clientSecret = clientSecret;
      return this;
    }

    public Builder description( String description )
    {
      request.description = description;
      return this;
    }

    public Builder email( String email )
    {
      request.email = email;
      return this;
    }

    public Builder id( TenantIdentifier id )
    {
      request.id = id;
      return this;
    }

    public Builder name( String name )
    {
      request.name = name;
      return this;
    }

    public Builder redirectUri( String redirectUri )
    {
      request.redirectUri = redirectUri;
      return this;
    }

    public Builder responseType( ResponseType responseType )
    {
      request.responseType = responseType;
      return this;
    }

    public Builder status( Status status )
    {
      request.status = status;
      return this;
    }

    public Builder title( String title )
    {
      request.title = title;
      return this;
    }

    public Builder userId( String userId )
    {
      request.userId = userId;
      return this;
    }

    public Builder scope( Scope scope )
    {
      // Scopes are appended in call order; the same scope added twice appears twice.
      request.scopes.add( scope );
      return this;
    }

    public ApprovalRequest build()
    {
      // Returns the builder's own instance, not a copy, so setters called after build() still
      // change the returned request, and a second build() returns the same object.
      return request;
    }

    /**
     * Created together with the builder, so each Builder yields exactly one request.
     */
    private final ApprovalRequest request = new ApprovalRequest();
  }

  public static Builder builder()
  {
    return new Builder();
  }

  public TenantIdentifier id()
  {
    return id;
  }

  public void id( TenantIdentifier id )
  {
    this.id = id;
  }

  public String state()
  {
    return state;
  }

  public void state( String state )
  {
    // state is set only here, not through the Builder.
    this.state = state;
  }

  public TenantIdentifier pendingId()
  {
    return pendingId;
  }

  public void pendingId( TenantIdentifier pendingId )
  {
    // Like id and state, pendingId can be set after build().
    this.pendingId = pendingId;
  }

  public String userId()
  {
    return userId;
  }

  public TenantIdentifier clientKey()
  {
    return clientKey;
  }

  public String clientId()
  {
    return clientId;
  }

  public String name()
  {
    return name;
  }

  public String redirectUri()
  {
    return redirectUri;
  }

  public ResponseType responseType()
  {
    return responseType;
  }

  public Status status()
  {
    return status;
  }

  public Iterable<Scope> scopes()
  {
    // Returns the live list, uncopied, in the order the scopes were added.
    return scopes;
  }

  private TenantIdentifier id;
  private TenantIdentifier pendingId;
  private TenantIdentifier clientKey;
  private String state;
  private String userId;
  private String clientId;
  private String clientSecret;
  private String description;
  private String email;
  private String name;
  private String title;
  private String redirectUri;
  private ResponseType responseType;
  /**
   * status and responseType stay null unless the Builder sets them.
   */
  private Status status;
  private final List<Scope> scopes = new ArrayList<Scope>();
}
