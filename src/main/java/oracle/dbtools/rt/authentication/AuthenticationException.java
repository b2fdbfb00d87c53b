/*
 * Turns an authentication failure into an HTTP error response that carries a WWW-Authenticate
 * challenge. The static factory wraps a base WebException only when there is a real challenge and
 * otherwise returns the base exception unchanged. The private constructor picks the status code
 * and keeps the base exception as the cause. response() adds the challenge header to the response
 * the superclass builds.
 */
package oracle.dbtools.rt.authentication;

import java.io.IOException;

import oracle.dbtools.common.authentication.AuthenticationChallenge;
import oracle.dbtools.common.authentication.AuthenticationStatus;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

/**
 * A WebException with an authentication challenge response.
 */
public class AuthenticationException extends WebException
{
  /**
   * The constructor is private and only the factory calls it, so this is never null or the
   * no-challenge value in practice.
   */
  private final AuthenticationChallenge challenge;

  @Override
  public Entity response(final RequestEntity request) throws IOException
  {
    final Entity response = super.response(request);

    // Repeats the factory's test so that an empty challenge never produces a WWW-Authenticate
    // header.
    if (challenge != null && !AuthenticationChallenge.noChallenge().equals(challenge)) {
      final LocalePreference localePreference = LocalePreference.preference(request);
      final EntityHeadersBuilder headers = Entities.headers();

      // The challenge text is rendered for the locale preference of the request.
      headers.header(HttpHeader.WWW_AUTHENTICATE, challenge.toString(localePreference));

      return Entities.merge(response, headers.build());
    }

    return response;
  }

  private AuthenticationException(final WebException cause, final AuthenticationChallenge challenge, final AuthenticationStatus status)
  {
    // NOT_AUTHORIZED becomes 403 Forbidden; any other status keeps the base exception's code, so a
    // 401 from the logon realm stays 401.
    super(AuthenticationStatus.NOT_AUTHORIZED == status ? HttpStatusCode.FORBIDDEN : cause.statusCode());
    cause(cause);
    this.challenge = challenge;
  }

  /**
   * Factory method
   *
   * @param cause     base exception
   * @param challenge authentication challenge
   * @param status    authentication status generating the exception
   * @return the web exception
   */
  public static WebException authenticationException(final WebException cause, final AuthenticationChallenge challenge, final AuthenticationStatus status)
  {
    return challenge == null || AuthenticationChallenge.noChallenge().equals(challenge) ? cause : new AuthenticationException(cause, challenge, status);
  }

  private static final long serialVersionUID = -1894767387759052228L;
}
