/*
 * Authenticates requests with the authenticators registered for a security configuration's realm,
 * then asks the logon realm to authorize the result. activate() must run first: it groups every
 * RealmAuthenticator found by the service locator under the realm named in its Authenticates
 * annotation. verify() wraps the request in an HttpAuthorizationHandler and calls authenticate(),
 * which tries that realm's authenticators in order. Failures become exceptions from the logon
 * realm, wrapped with any challenge. principals() unpacks the principals of a JAAS subject.
 */
package oracle.dbtools.rt.authentication;

import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.common.authentication.AuthenticationChallenge;
import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.authentication.AuthenticationStatus;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

/**
 * The authentication service validates the authentication scheme of a request.
 */
@Service
public class AuthenticationService
{
  /**
   * Realm to ordered authenticators; null until activate() runs, so calls made earlier fail.
   */
  private MultiAssociativeArray<AuthenticationRealm, RealmAuthenticator> authenticators;

  public AuthenticationService()
  {
  }

  /**
   * Authenticate credentials in a callback handler for a particular security configuration.
   * @param scope security configuration for the authentication
   * @param cb callback handler
   * @return the authentication result
   */
  public AuthenticationResult authenticate(final SecurityConfig scope, final CallbackHandler cb)
  {
    // Stays UNKNOWN only if every authenticator answers UNKNOWN.
    AuthenticationResult result = AuthenticationResult.unknown();

    final Iterable<RealmAuthenticator> realmAuthenticators = authenticators.values(scope.realm());
    if (NullOrEmpty.nullOrEmpty(realmAuthenticators)) {
      // A realm with no authenticators is a setup fault, so it is reported as an internal error
      // rather than as a failed logon.
      throw WebException.internalError(new IllegalStateException());
    }

    for (final RealmAuthenticator authenticator : realmAuthenticators) {
      result = authenticator.authenticate(cb);

      // The first definite answer, such as VALID or INVALID, ends the search and later
      // authenticators are not consulted.
      if (!AuthenticationStatus.UNKNOWN.equals(result.status())) {
        break;
      }
    }

    return result;
  }

  /**
   * Verify a request with a variety of authentication schemes.
   * @param scope security configuration of the request
   * @param request request
   * @throws WebException
   */
  public CompoundPrincipal verify(final SecurityConfig scope, final RequestEntity request)
  {
    final HttpAuthorizationHandler cb = new HttpAuthorizationHandler(request);
    final AuthenticationResult result = authenticate(scope, cb);

    // Public access returns null, so callers must treat a null principal as anonymous.
    if (result.isPublic()) {
      // Public access allowed
      return null;
    } else if (!result.isValid()) {
      // Authentication failed
      throw invalidSession(request, scope, result.challenge(), result.status());
    }

    // Authentication alone is not enough: any status other than VALID from the logon realm, for
    // example NOT_AUTHORIZED, is rejected and turns into 403 when a challenge exists.
    final CompoundPrincipal principal = CompoundPrincipal.compound(result);
    final AuthenticationStatus status = scope.logonRealm().authorize(principal);
    if (AuthenticationStatus.VALID == status) {
      return principal;
    } else {
      throw invalidSession(request, scope, result.challenge(), status);
    }
  }

  /**
   * Get the list of authenticated principals from a JAAS subject
   * @param subject
   * @return principals
   */
  public static Iterable<Principal> principals(final Subject subject)
  {
    final Set<Principal> principals = subject.getPrincipals();
    final Principal first = Iterables.first(principals);
    // A leading CompoundPrincipal stands for the whole set and is returned in its place, so any
    // other principals in the subject are ignored.
    if (first instanceof CompoundPrincipal) {
      return (CompoundPrincipal) first;
    } else {
      return principals;
    }
  }

  protected void activate(final ServiceProperties properties) throws Exception
  {
    final MultiAssociativeArrays.Builder<AuthenticationRealm, RealmAuthenticator> authenticators = MultiAssociativeArrays.builder();

    for (final RealmAuthenticator authenticator : ServiceLocator.acquireAll(RealmAuthenticator.class)) {
      // Authenticators without the Authenticates annotation are skipped and never take part in any
      // realm.
      final Authenticates target = authenticator.getClass().getAnnotation(Authenticates.class);
      if (target != null) {
        authenticators.add(target.value(), authenticator);
      }
    }

    this.authenticators = authenticators.build();
  }

  private WebException invalidSession(final RequestEntity request, final SecurityConfig scope, final AuthenticationChallenge challenge, final AuthenticationStatus status)
  {
    // The logon realm builds the base failure for the status, and the factory adds the challenge
    // only if one exists.
    final WebException exception = scope.logonRealm().notAuthorized(request, status);
    return AuthenticationException.authenticationException(exception, challenge, status);
  }
}
