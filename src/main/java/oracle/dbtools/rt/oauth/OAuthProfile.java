/*
 * Holds shared constants only; the private constructor stops anyone from creating an instance.
 * Clients, scopes and roles each get collection URI templates under oauth2/. All three media types
 * are the plain JSON content type, so they differ only by name.
 */
package oracle.dbtools.rt.oauth;

import oracle.dbtools.rt.resource.collection.CollectionUriTemplates;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;

/**
 * Where the OAuth clients, scopes and roles are served, and the media types they are sent in.
 */
public abstract class OAuthProfile
{
  public static final CollectionUriTemplates CLIENT_URI_TEMPLATES = new CollectionUriTemplates( "oauth2/clients/" );

  public static final CollectionUriTemplates SCOPE_URI_TEMPLATES = new CollectionUriTemplates( "oauth2/scopes/" );

  public static final CollectionUriTemplates ROLE_URI_TEMPLATES = new CollectionUriTemplates( "oauth2/roles/" );

  public static final ContentType OAUTH_CLIENT_JSON = ContentType.contentType( ContentTypes.JSON );

  public static final ContentType OAUTH_SCOPE_JSON = ContentType.contentType( ContentTypes.JSON );

  public static final ContentType OAUTH_ROLE_JSON = ContentType.contentType( ContentTypes.JSON );

  private OAuthProfile()
  {
  }
}
