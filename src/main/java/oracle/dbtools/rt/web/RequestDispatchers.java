/*
 * Routes a request to whichever registered ResourceDispatcher bids the highest Score,
 * authenticates it against that score's security realm, and produces the response. choose polls
 * every dispatcher and packs the winning score and dispatcher into the handle of a new Score,
 * which dispatch later unpacks, so a Score passed to dispatch must come from this class. When the
 * chosen dispatcher's response carries an X-APEX-FORWARD header that resolves inside the same
 * context, the request is dispatched again internally to that path. Otherwise CORS handling is
 * applied and the finished entity is held in a NotForwarded wrapper.
 */
package oracle.dbtools.rt.web;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.AuthenticationService;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.cors.CrossOriginResourceSharing;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;

/** RequestDispatchers loops through all available ResourceDispatcher services and
 * asks each to produce a Score. The dispatcher with the highest score is selected to
 * respond to the request.
 * <p>
 * If the chosen dispatcher does not load the request or a sub-resource, the HttpResource
 * object should produce a 404.
 * 
 * @see ResourceDispatcher */
@Service(
  provides={RequestDispatchers.class}
)
public class RequestDispatchers implements ResourceDispatcher
{
  // Returns the packed score from choose, so the caller can hand it back to dispatch without
  // polling the dispatchers a second time.
  @Override
  public Score canDispatch(RequestEntity request)
  {
    return choose(request);
  }

  @Override
  public HttpResource dispatch(Score score, RequestEntity request) throws IOException
  {
    // A null score means canDispatch was not called first, as with internal forwards, so the
    // dispatchers are polled here.
    if (score == null)
      score = choose(request);
    if(!Score.isMatch(score)) 
      throw WebException.notFound();
    // Unchecked cast: the handle is the pair built by score(), holding the winner's own score and
    // the dispatcher itself; the unpacked score replaces the wrapper so the winner receives
    // exactly what it returned.
    Pair<Score, ResourceDispatcher> scoredDispatcher = (Pair<Score, ResourceDispatcher>)score.handle();
    score = scoredDispatcher.first();
    ResourceDispatcher preferred = scoredDispatcher.second();
    if (preferred == null)
    {
      Requests.log(request, request.base() + request.path() + " not found");
      throw WebException.notFound();
    }
    
    try
    {
      // Authentication happens only after choosing because the realm to verify against comes from
      // the winning score.
      RequestEntity authenticated = authenticate(score, request);
      HttpResource resource = preferred.dispatch(score, authenticated);
      Entity response = resource.response(authenticated);
      // Forwarding is decided from the produced response; when it applies, that first response is
      // closed and only the forwarded resource is returned.
      HttpResource forwarded = forward(preferred, authenticated, response);
      if (forwarded != null)
      {
        Closeables.close(response);
        return forwarded;
      }

      // CORS headers for a simple request use the allowed origins and enabled flag carried in the
      // score.
      Entity corsResponse = cors.simpleRequest(authenticated, response, score);
      return new NotForwarded(resource, corsResponse);
    }
    catch(WebException e)
    {
      // Errors from both authentication and the dispatcher are marked with whether the resource
      // was public before being rethrown.
      e.publicResource(isPublicResource(score));
      throw e;
    }
  }

  // Returns the request unchanged for public resources or when the authenticator yields no
  // principal; otherwise returns a request carrying the verified principal. A WebException from
  // verification is logged and propagated.
  private RequestEntity authenticate(Score score, RequestEntity request)
  {
    if (isPublicResource(score))
    {
      Requests.log(request, request.path() + " is a public resource");
      return request;
    }

    try
    {
      CompoundPrincipal user = auth.verify(score.securityRealm(), request);
      if (user == null)
      {
        Requests.log(request, "Authenticator asserts " + request.path() + " is a public resource");
        return request;
      }
      else
      {
        Requests.log(request, request.path() + " authorized as: " + user.getName());
        return Requests.principal(request, user);
      }
    }
    catch(WebException e)
    {
      Requests.log(request, request.path() + " failed authentication");
      throw e;
    }
  }

  private Score choose(RequestEntity request)
  {
    Iterable<ResourceDispatcher> dispatchers = ServiceLocator.acquireAll(ResourceDispatcher.class);
    ResourceDispatcher candidate = null;
    Score score = NO_MATCH;
    // Only a strictly higher score replaces the candidate, so on a tie the dispatcher met first
    // wins; bids of 3, 5, 5 select the second dispatcher. A bid must beat NO_MATCH to be taken at
    // all.
    for (ResourceDispatcher dispatcher : dispatchers)
    {
      Score weighting = dispatcher.canDispatch(request);
      if (weighting.score() > score.score())
      {
        Requests.log(request, "Choosing: " + dispatcher.getClass().getName() + " as current candidate with score: " + weighting);
        candidate = dispatcher;
        score = weighting;
      }
    }

    if (Score.isMatch(score) && candidate != null)
    {
      Requests.log(request, "Chose " + candidate.getClass().getName() + " as the final candidate with score: " + score + " for: " + request.method() + " " + request.path());
      return score(score, candidate);
    }
    else
    {
      Requests.log(request, "No candidate found for: " + request.method() + " " + request.path() + " in context: " + request.base());
      return NO_MATCH;
    }
  }

  // Resolves X-APEX-FORWARD against the request's document base, then makes it relative to the
  // context base; a null relative path means the target lies outside this context and nothing is
  // forwarded. Any X-APEX-STATUS-CODE header is carried onto the forwarded response. Returns null
  // when no forward occurs.
  private HttpResource forward(ResourceDispatcher dispatcher, RequestEntity request, Entity response) throws IOException
  {
    EntityHeader forwardTo = response.headers().header("X-APEX-FORWARD");
    EntityHeadersBuilder additionalHeaders = Entities.headers();
    
    EntityHeader statusCode = response.headers().header("X-APEX-STATUS-CODE");
    if (statusCode != null)
      additionalHeaders.header("X-APEX-STATUS-CODE", statusCode.value());
    
    if (forwardTo != null)
    {
      String forwardedLocation = forwardTo.value();
      URI resolved = URIs.resolve(URIs.create(Requests.documentBase(request)), forwardedLocation);
      URI baseUri = URIs.create(request.base());
      String relativePath = URIs.relativeTo(baseUri, resolved);
      if (null != relativePath)
      {
        Requests.log(request, dispatcher.getClass().getName() + " forwarded request to: " + relativePath);
        // The forwarded request is dispatched from scratch with a null score, so it goes through
        // choose and authentication again.
        HttpResource forwarded = dispatch(null, Requests.forward(request, relativePath, true, null));
        return new Forwarded(relativePath, request, forwarded, additionalHeaders.build());
      }
      else
      {
        Requests.log(request, "Not forwarding to: " + resolved + " which falls outside of this context: " + request.base());
      }
    }
    return null;
  }

  // Keeps the winner's score, realm, origins and CORS flag but replaces the handle with the pair
  // of the original score and the dispatcher, which dispatch unpacks.
  private Score score(Score score, ResourceDispatcher candidate)
  {
    return new Score(score.score(), score.securityRealm(), Pair.pair(score, candidate), score.originsAllowed(), score.isCorsEnabled());
  }

  // A score with no security config, or whose realm equals AuthenticationRealm.NONE, counts as
  // public and skips authentication.
  public static boolean isPublicResource(Score score) {

    SecurityConfig securityRealm = score.securityRealm();
    
    if (securityRealm == null)
      return true;
    
    AuthenticationRealm authRealm = securityRealm.realm();
    return AuthenticationRealm.NONE.equals(authRealm);
  } 

  @Reference
  private CrossOriginResourceSharing cors;
  @Reference
  private AuthenticationService      auth;

  // Used by Forwarded to attach a generated ETag to a forwarded response.
  private final ETags etags = new ETags();

  // Wraps the resource reached by an internal forward; its response ignores the argument, uses the
  // forwarded request, and adds a Location header with the target resolved absolutely against the
  // context base.
  private final class Forwarded implements HttpResource
  {
    private final EntityHeaders additionalHeaders;
    private final HttpResource forwarded;
    private final String       forwardTo;
    private final RequestEntity    request;

    private Forwarded(String forwardTo, RequestEntity request, HttpResource forwarded, EntityHeaders additionalHeaders)
    {
      this.forwardTo = forwardTo;
      this.request = request;
      this.forwarded = forwarded;
      this.additionalHeaders = additionalHeaders;
    }

    @Override
    public Entity response(RequestEntity notUsed) throws IOException
    {
      String version = forwarded.version();
      Entity entity = forwarded.response(request);
      // An empty, non-null version triggers ETag generation through etags; a null version leaves
      // the entity as it is.
      if ((version != null) && version.isEmpty())
        entity = etag(entity);

      URI baseURI = URIs.create(request.base());
      URI absoluteLocation = URIs.resolve(baseURI, forwardTo);
      // Headers merge in order: the forwarded entity's own, then the carried status code header,
      // then Location.
      return Entities.entity(entity.body(), Entities.merge(Entities.merge(entity.headers(), additionalHeaders), Entities.headers(HttpHeader.LOCATION, absoluteLocation.toASCIIString())));
    }

    @Override
    public String version()
    {
      return forwarded.version();
    }

    private Entity etag(Entity response) throws IOException
    {
      return etags.etag(Entities.merge(response, GENERATE_ETAG));
    }
  }

  // Holds the already produced, CORS-adjusted response, so response returns that same entity
  // whatever request is passed; closing the wrapper closes that entity.
  private final class NotForwarded implements HttpResource, Closeable
  {
    private final HttpResource resource;
    private final Entity       response;

    private NotForwarded(HttpResource resource, Entity response)
    {
      this.resource = resource;
      this.response = response;

    }

    @Override
    public void close() throws IOException
    {
      Closeables.close(this.response);
    }

    @Override
    public Entity response(RequestEntity request) throws IOException
    {
      return response;
    }

    @Override
    public String version()
    {
      return resource.version();
    }
  }

  // Merged into a forwarded response before it is handed to etags.
  private static final EntityHeaders GENERATE_ETAG = Entities.headers(HttpHeader.ETAG, "");
}
