/*
 * Authenticates resource-template requests that carry OAuth bearer tokens. authenticate first
 * collects the Authorization header, the X-APEX-PATH header and the compound principal through one
 * callback pass. It then asks ScopeAuthorizationPolicies whether the path is protected. For a
 * protected path it pulls out the bearer token and offers it to each OAuthProvider service in
 * turn. The first decisive status becomes a valid, invalid or not-authorized result with a
 * matching Bearer challenge. The static bearerToken helper gives other code the same header
 * parsing.
 */
package oracle.dbtools.rt.oauth;

import static oracle.dbtools.common.authentication.AuthenticationChallenge.builder;
import static oracle.dbtools.common.authentication.AuthenticationResult.invalid;
import static oracle.dbtools.common.authentication.AuthenticationResult.notAuthorized;
import static oracle.dbtools.common.authentication.AuthenticationResult.publicResource;
import static oracle.dbtools.common.authentication.AuthenticationResult.unknown;
import static oracle.dbtools.common.authentication.AuthenticationResult.valid;
import static oracle.dbtools.rt.authentication.AuthenticationRealm.RESOURCE_TEMPLATES;
import static oracle.dbtools.rt.web.HttpHeader.AUTHORIZATION;
import static oracle.dbtools.rt.web.HttpStatusCode.INTERNAL_SERVER_ERROR;

import java.security.Principal;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.common.Translatable;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.authentication.AuthenticationChallenge;
import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.authentication.HeaderCallback;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.authentication.Authenticates;
import oracle.dbtools.rt.authentication.AuthenticatorBase;
import oracle.dbtools.rt.authentication.Principals;
import oracle.dbtools.rt.authentication.RealmAuthenticator;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

@Service(priority = 3)
@Authenticates(RESOURCE_TEMPLATES)
public class BearerTokens extends AuthenticatorBase implements RealmAuthenticator {

    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {

        HeaderCallback authorization = new HeaderCallback(AUTHORIZATION.text());
        HeaderCallback pathHeader = new HeaderCallback("X-APEX-PATH");
        CompoundPrincipalCallback principalCallback = new CompoundPrincipalCallback();
        // All three callbacks must be filled here before any of their values is read below.
        callback(callbackHandler, authorization, pathHeader, principalCallback);

        String path = pathHeader.getValue();
        CompoundPrincipal principal = principalCallback.getPrincipal();
        TenantIdentifier scopeId = ScopeAuthorizationPolicies.scope(principal, path);

        // A null scope means no scope guards this path, so the request goes through without a
        // token.
        if (scopeId == null) {
            return publicResource();
        }

        String value = authorization.getValue();

        // A missing header or a non-Bearer scheme falls through to unknown with the bare UNKNOWN
        // challenge.
        if (value != null) {

            String token = bearerToken(value);

            if (token != null) {

                // Providers are asked one after another; VALID, EXPIRED and INSUFFICENT_AUTHORITY
                // return at once, and any other status moves on to the next provider.
                for (OAuthProvider oauth : ServiceLocator.acquireAll(OAuthProvider.class)) {

                    try {

                        BearerTokenVerification verification = oauth.validateBearerToken(principal, scopeId, token);

                        switch (verification.status()) {

                            case VALID: {
                                Principal userPrincipal = Principals.user(verification.user());
                                return valid(principals(userPrincipal));
                            }

                            case EXPIRED:
                                // An expired token is answered with the invalid_token challenge.
                                return invalid(INVALID_TOKEN);

                            case INSUFFICENT_AUTHORITY:
                                return notAuthorized(INSUFFICIENT_SCOPE);
                        }

                    }

                    catch (WebException exn) {

                        // A provider that fails with 500 is skipped so the next one can try; any
                        // other status code propagates to the caller.
                        if (!INTERNAL_SERVER_ERROR.equals(exn.statusCode())) {
                            throw exn;
                        }

                    }
                }

                // Reached when no provider gave a decisive status, including when no provider
                // exists.
                return invalid(INVALID_TOKEN);
            }
        }

        return unknown(UNKNOWN);
    }

    /**
     * Returns null when there is no Authorization header or its scheme is not Bearer; request must
     * not be null.
     */
    public static String bearerToken(RequestEntity request) {

        String bearerToken = null;

        EntityHeader authorization = request.headers().header(AUTHORIZATION);

        if (authorization != null) {
            String value = authorization.value();
            bearerToken = bearerToken(value);
        }

        return bearerToken;
    }

    /**
     * value must not be null. Because only a prefix is checked, "Bearerxyz" with no space also
     * yields "xyz".
     */
    private static String bearerToken(String value) {

        String bearerToken = null;

        // The scheme match ignores case. "bearer abc " gives "abc", and "Bearer" alone gives an
        // empty token.
        if (value.toLowerCase().startsWith(BEARER.toLowerCase())) {
            bearerToken = value.substring(BEARER.length()).trim();
        }

        return bearerToken;
    }

    /**
     * Used both as the scheme prefix matched in headers and as the scheme of every challenge
     * below.
     */
    public static final String BEARER = "Bearer";

    /**
     * A challenge with no error code, sent when no usable token was offered.
     */
    private static final AuthenticationChallenge UNKNOWN = builder(BEARER).build();

    /**
     * Error codes placed in the challenge so that clients can tell a bad token from a token that
     * lacks scope.
     */
    private static final String ERROR_INVALID_TOKEN = "invalid_token";
    private static final String ERROR_INSUFFICIENT_SCOPE = "insufficient_scope";

    /**
     * Each description pairs a message key with default English text, so it can be shown in the
     * caller's language.
     */
    private static final Translatable ERROR_INVALID_TOKEN_DESCRIPTION = new TranslatableMessage(ResourceTemplateMessages.class, "BearerTokens.0", "The provided token is expired, revoked, malformed, or invalid for other reasons");
    private static final Translatable ERROR_INSUFFICIENT_SCOPE_DESCRIPTION = new TranslatableMessage(ResourceTemplateMessages.class, "BearerTokens.1", "The provided token is not authorized to access this resource");
    private static final AuthenticationChallenge INVALID_TOKEN = builder(BEARER).error(ERROR_INVALID_TOKEN, ERROR_INVALID_TOKEN_DESCRIPTION)
            .build();

    private static final AuthenticationChallenge INSUFFICIENT_SCOPE = builder(BEARER).error(ERROR_INSUFFICIENT_SCOPE, ERROR_INSUFFICIENT_SCOPE_DESCRIPTION)
            .build();

}
