/*
 * Base for handlers that each serve one URI template, driven by the RequestHandlerMetaData given
 * to the constructor. canDispatch bids the template's priority when the metadata matches the
 * method and path; dispatch rejects negative scores with a 404, enforces the metadata's security
 * constraint and CSRF check, then routes by HTTP method to the overridable get, post, put, delete
 * or customMethod hooks, answering OPTIONS from the metadata's method list. HTML responses gain a
 * frame-options header, and the result is wrapped in a resource whose version is the handler's
 * etag. Static helpers build entities, headers and metadata for common security setups.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.authentication.AuthenticationStatus;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.session.SessionState;
import oracle.dbtools.rt.uri.URITemplate;

public abstract class RequestHandler implements ResourceDispatcher
{

  protected RequestHandler(RequestHandlerMetaData metadata)
  {
    this.metadata = metadata;
  }

  @Override
  public final Score canDispatch(RequestEntity request)
  {
    return choose(request);
  }

  @Override
  public final HttpResource dispatch(Score score, RequestEntity request) throws IOException
  {
    // A null score means canDispatch was not called first, so matching is redone here.
    if (score == null)
      score = choose(request);
    
    // Only negative scores are rejected; a priority of zero still dispatches.
    if(score.score() < 0)
      throw WebException.notFound();
    
    // Authorization runs after matching and before any hook, so hooks see only requests that
    // passed the constraint and the CSRF check.
    authorize(request);

    return dispatch(request);
  }

  /**
   * True only when a Content-Type header is present and matches one of the HTML types; a response
   * without the header is never treated as HTML.
   */
  public boolean isHtml(Entity response)
  {
    EntityHeader header = response.headers().header(HttpHeader.CONTENT_TYPE);
    if (header != null)
    {
      ContentType contentType = ContentType.contentType(header.value());
      return ContentType.matches(ContentTypes.HTML_TYPES, contentType);
    }

    return false;
  }

  public RequestHandlerMetaData metadata()
  {
    return metadata;
  }

  protected void activate() throws Exception
  {
  }

  /**
   * Final lifecycle entry point that ignores the properties and delegates to the no-argument hook
   * subclasses override; deactivate below works the same way.
   */
  protected final void activate(ServiceProperties props) throws Exception
  {
    activate();
  }

  protected Entity customMethod(RequestEntity request) throws IOException
  {
    throw methodNotAllowed(request);
  }

  protected void deactivate() throws Exception
  {
  }

  protected final void deactivate(ServiceProperties props) throws Exception
  {
    deactivate();
  }

  /**
   * Produce a map representing the supplied path.
   * 
   * @param path to map to
   * @return a map for the supplied path
   */
  protected Map<String, String> decodeUriTemplate(CharSequence path)
  {
    return metadata.uriTemplate().decode(path.toString());
  }

  /**
   * Produce a map representing the path in the supplied request.
   * 
   * @param request to map
   * @return a map for the path in the supplied request
   */
  protected Map<String, String> decodeUriTemplate(RequestEntity request)
  {
    return decodeUriTemplate(request.path());
  }

  protected Entity delete(RequestEntity request) throws IOException
  {
    throw methodNotAllowed(request);
  }

  /**
   * Default version is an empty string; RequestDispatchers generates an ETag for a forwarded
   * resource whose version is empty.
   */
  protected String etag(RequestEntity request) throws IOException
  {
    return "";
  }

  protected Entity get(RequestEntity request) throws IOException
  {
    throw methodNotAllowed(request);
  }

  /**
   * Collects the declared methods for the Allow list of a 405. If the requested method is itself
   * declared, compared case-insensitively, an IllegalStateException naming it is thrown instead of
   * returning the 405.
   */
  protected WebException methodNotAllowed(CharSequence requestedMethod)
  {
    List<String> allowableMethods = new ArrayList<>();
    for (CharSequence method : metadata.methods())
    {
      String m = method.toString();
      if (requestedMethod.toString().equalsIgnoreCase(m))
        throw new IllegalStateException(m);
      allowableMethods.add(m);
    }
    return WebException.methodNotAllowed(allowableMethods);
  }

  protected Entity post(RequestEntity request) throws IOException
  {
    throw methodNotAllowed(request);
  }

  protected Entity put(RequestEntity request) throws IOException
  {
    throw methodNotAllowed(request);
  }

  /**
   * Compares the request method with the HttpMethod constants in order, and any method matching
   * none of them goes to customMethod. The result then passes through frameOptions using the
   * metadata's setting.
   */
  protected Entity response(RequestEntity request) throws IOException
  {
    String method = request.method();
    Entity response = null;
    if (HttpMethod.GET.equals(method))
      response = get(request);
    else if (HttpMethod.POST.equals(method))
      response = post(request);
    else if (HttpMethod.PUT.equals(method))
      response = put(request);
    else if (HttpMethod.DELETE.equals(method))
      response = delete(request);
    else if (HttpMethod.OPTIONS.equals(method))
      response = options(request);
    else
      response = customMethod(request);

    return frameOptions(response, metadata().frameOptions());
  }

  /**
   * Returns the request's session state or throws a not-authorized error; the realm comes from the
   * metadata's security config, falling back to the realm derived from the request when that is
   * LogonRealm.NONE.
   */
  protected final SessionState session(RequestEntity request)
  {
    SessionState session = SessionState.session(request);
    if (session == null)
    {
      LogonRealm logonRealm = metadata.securityConfig().logonRealm();
      if (LogonRealm.NONE == logonRealm) // unspecified
        logonRealm = LogonRealm.realm(request);
      throw logonRealm.notAuthorized(request, AuthenticationStatus.UNKNOWN);
    }
    return session;
  }

  /**
   * The constraint is verified with the metadata's logon realm before the CSRF check, so a POST
   * failing the constraint never reaches token validation.
   */
  private void authorize(RequestEntity request)
  {
    request.verifySecurityConstraint(metadata.securityConfig().constraint(), metadata.securityConfig().logonRealm());
    crossSiteRequestForgeryProtection(request);
  }

  /**
   * Matching is delegated to the metadata; the bid is the template priority, and a negative
   * priority also yields NO_MATCH. The handle is null because dispatch here needs no extra state.
   */
  private Score choose(RequestEntity request)
  {
    if (!metadata.matches(request.method(), request.path()))
      return NO_MATCH;
    int score = score(metadata.uriTemplate(), request);

    if (score >= 0)
      return new Score(score, metadata.securityConfig(), null, metadata.originsAllowed(), metadata.corsEnabled());
    return NO_MATCH;
  }

  /**
   * Applies only when the metadata asks for CSRF validation and the method is POST, compared
   * case-insensitively. A missing session fails through session(); a missing or different
   * csrf_token form field fails with the request's logon realm.
   */
  private void crossSiteRequestForgeryProtection(RequestEntity request)
  {
    if (metadata.validateCSRFToken() && request.method().equalsIgnoreCase(HttpMethod.POST.method()))
    {
      SessionState session = session(request);

      String expectedToken = session.csrfToken();
      String actualToken = (String) Requests.formFields(request).get(CSRF_FIELD_NAME);

      if (!expectedToken.equals(actualToken))
      {
        LogonRealm realm = LogonRealm.realm(request);
        throw realm.notAuthorized(request, AuthenticationStatus.UNKNOWN);
      }
    }
  }

  private static final String CSRF_FIELD_NAME = "csrf_token";

  private final RequestHandlerMetaData metadata;

  private final HttpResource dispatch(RequestEntity request) throws IOException
  {
    Entity response = response(request);
    return new Response(request, response);
  }

  /**
   * A null setting leaves the response unchanged; otherwise only HTML responses gain the
   * frame-options header, whose value is the enum constant's name.
   */
  private Entity frameOptions(Entity response, FrameOptions frameOptions) {
    if(frameOptions == null)
      return response;

    if(isHtml(response))
    {
      EntityHeaders headers = Entities.headers(CustomHttpHeader.FRAME_OPTIONS, frameOptions.name());
      return Entities.merge(response, headers);
    }

    return response;
  }
  
  private WebException methodNotAllowed(RequestEntity request)
  {
    return methodNotAllowed(request.method());
  }

  /**
   * Answers OPTIONS itself with no body and an Allow header joining the declared methods with
   * commas, so GET and POST give GET, POST.
   */
  private Entity options(RequestEntity request) throws IOException
  {
    String allowableMethods = Iterables.join(metadata.methods(), ", ");
    return Entities.entity(null, Entities.headers(HttpHeader.ALLOW, allowableMethods));
  }

  /**
   * The bid depends only on the template's priority, not on the request path.
   */
  private final int score(URITemplate uriTemplate, RequestPaths request)
  {
    return uriTemplate.priority();
  }

  /**
   * Builds a bodyless entity from alternating header names and values.
   */
  protected static Entity entity(CharSequence... headerPairs) throws IOException
  {
    return entity(null, headers(headerPairs));
  }

  protected static Entity entity(InputStream body, CharSequence... headerPairs) throws IOException
  {
    return Entities.entity(body, headers(headerPairs));
  }

  protected static Entity entity(InputStream body, EntityHeaders headers) throws IOException
  {
    return Entities.entity(body, headers);
  }

  protected static EntityHeaders headers(CharSequence... headerPairs)
  {
    return Entities.headers(headerPairs);
  }

  protected static RequestHandlerMetaData.Builder metadata(String uriTemplate, CharSequence... methods)
  {
    return RequestHandlerMetaData.builder(uriTemplate, methods);
  }

  /**
   * GET-only metadata secured with SecurityConfigs.NONE.
   */
  protected static RequestHandlerMetaData publicResource(String uriTemplate)
  {
    return metadata(uriTemplate, HttpMethod.GET).securityConfig(SecurityConfigs.NONE).build();
  }

  protected static RequestHandlerMetaData secure(String uriTemplate, CharSequence... methods)
  {
    return metadata(uriTemplate, methods).securityConfig(SecurityConfigs.SECURE).build();
  }

  protected static RequestHandlerMetaData secureService(String uriTemplate, CharSequence... methods)
  {
    return metadata(uriTemplate, methods).securityConfig(SecurityConfigs.SECURE_REST_SERVICE).build();
  }

  /**
   * Takes its security config from the given logon realm.
   */
  protected static RequestHandlerMetaData secureSession(LogonRealm realm, String uriTemplate, CharSequence... methods)
  {
    return metadata(uriTemplate, methods).securityConfig(realm.securityConfig()).build();
  }

  /**
   * Holds the response built at dispatch time and returns it for any later request. version calls
   * the handler's etag with the original request and turns an IOException into an internal-error
   * WebException, since version cannot throw a checked exception.
   */
  private final class Response implements HttpResource
  {
    private final RequestEntity request;
    private final Entity response;

    private Response(RequestEntity request, Entity response)
    {
      this.response = response;
      this.request = request;
    }

    @Override
    public Entity response(RequestEntity request) throws IOException
    {
      return response;
    }

    @Override
    public String version()
    {
      try
      {
        return etag(request);
      }
      catch(IOException e)
      {
        throw WebException.internalError(e);
      }
    }
  }

}
