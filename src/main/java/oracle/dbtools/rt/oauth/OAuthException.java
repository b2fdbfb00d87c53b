/*
 * Carries an OAuth error code and an optional translatable description, and turns them into either
 * a JSON error response or a redirect back to the client. render builds a body with error and
 * error_description, choosing 400 by default or 401 plus a Basic challenge for invalid_client, and
 * echoes the status in an extra header. The redirect helpers collect name and value pairs,
 * form-encode them and append them to the redirect URI as query or fragment, returning a temporary
 * redirect. Instances come only from the static error factory, and the description can be set
 * afterwards by chaining.
 */
package oracle.dbtools.rt.oauth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.common.Translatable;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Forms;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResponseException;
import oracle.dbtools.rt.web.WebException;

/**
 * OAuth Exception.
 */
public class OAuthException
    extends ResponseException
{

    /**
     * OAuth Error Codes.
     */
    public static enum Error
    {

        ACCESS_DENIED,
        INVALID_CLIENT,
        INVALID_GRANT,
        INVALID_REQUEST,
        INVALID_SCOPE,
        SERVER_ERROR,
        TEMPORARILY_UNAVAILABLE,
        UNAUTHORIZED_CLIENT,
        UNSUPPORTED_GRANT_TYPE,
        UNSUPPORTED_RESPONSE_TYPE

    }

    /**
     * Sets the description on this instance and returns it, so callers can write
     * error(...).description(...); the field is not final and a later call replaces it.
     */
    public OAuthException description(
        final Translatable description)
    {
        this.description = description;

        return this;
    }

    public Translatable description()
    {
        return description;
    }

    public Error error()
    {
        return error;
    }

    /**
     * Takes the locale preference from the request so the description is translated into the
     * caller's languages when rendered.
     */
    @Override
    public Entity response(
        final RequestEntity request)
        throws IOException
    {
        final LocalePreference locale =
            LocalePreference.preference(request);

        return render(this, locale);
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("OAuthException [error=");
        builder.append(error);
        builder.append(", description=");
        builder.append(description);
        builder.append("]");

        return builder.toString();
    }

    public static OAuthException error(
        final Error error)
    {
        return new OAuthException(error);
    }

    /**
     * Expects an even number of arguments read as name, value, name, value; the loop steps i twice
     * per pass. A pair with a null name or value is dropped, e.g. ("state", null, "code", "x")
     * yields only code=x.
     */
    public static WebException redirect(
        final boolean useFragment,
        final String redirectUri,
        final String... parameterPairs)
    {
        final List<Pair<String, String>> parameters = new ArrayList<>();
        for (int i = 0; i < parameterPairs.length; i++) {
            final String name = parameterPairs[i];
            final String value = parameterPairs[++i];

            if (name != null && value != null) {
                parameters.add(Pair.pair(name, value));
            }
        }

        return redirect(useFragment, redirectUri, parameters);
    }

    /**
     * The error code is the enum name lowercased, e.g. INVALID_REQUEST becomes invalid_request;
     * the description uses toString rather than a locale, state is echoed only when given, and the
     * exception is kept as the redirect's cause.
     */
    public static WebException redirect(
        final boolean useFragment,
        final String redirectUri,
        final String state,
        final OAuthException e)
    {

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(Pair.pair("error", e.error.toString().toLowerCase()));

        final Translatable description = e.description();
        if (description != null) {
            parameters.add(Pair.pair("error_description", description.toString()));
        }

        if (state != null) {
            parameters.add(Pair.pair("state", state));
        }

        return redirect(useFragment, redirectUri, parameters).cause(e);
    }

    /**
     * Status starts at 400 for every code; only INVALID_CLIENT switches to 401 and adds a
     * WWW-Authenticate Basic challenge, e.g. INVALID_SCOPE gives 400 with no challenge.
     */
    public static Entity render(
        final OAuthException e,
        final Iterable<Locale> localePreference)
    {
        final Entity json =
            OAuthAuthorization.jsonEntity("error", e.error.toString().toLowerCase(),
                       "error_description",
                       TranslatableMessage.toString(e.description, localePreference));

        final EntityHeadersBuilder headers = Entities.headers();
        int statusCode = HttpStatusCode.BAD_REQUEST.statusCode();

        if (Error.INVALID_CLIENT == e.error) {
            statusCode = HttpStatusCode.UNAUTHORIZED.statusCode();

            headers.header(HttpHeader.WWW_AUTHENTICATE, BASIC_CHALLENGE);
        }

        // Repeats the chosen status as text, e.g. "401", alongside the JSON body.
        headers.header("X-APEX-STATUS-CODE",
                       Integer.toString(statusCode));

        return Entities.merge(json, headers.build());
    }

    /**
     * Private, so the static error factory is the only way to create one.
     */
    private OAuthException(
        final Error error)
    {
        this.error = error;
    }

    /**
     * A null redirect URI fails at once with NullPointerException. The delimiter is ? for the
     * query or # for the fragment; if the URI already contains that delimiter the parameters are
     * joined with & instead, e.g. /cb?x=1 becomes /cb?x=1&error=..., while /cb with useFragment
     * becomes /cb#error=....
     */
    static WebException redirect(
        final boolean useFragment,
        final String redirectUri,
        final List<Pair<String, String>> parameters)
    {

        if (redirectUri == null) {
            throw new NullPointerException();
        }

        final String encodedParameters = Forms.encode(parameters.iterator());

        final StringBuilder uri = new StringBuilder();
        uri.append(redirectUri);

        String delimiter = "?";
        if (useFragment) {
            delimiter = "#";
        }

        if (uri.indexOf(delimiter) == -1) {
            uri.append(delimiter);
        } else {
            uri.append('&');
        }
        uri.append(encodedParameters);

        return RedirectException.temporaryRedirect(uri.toString());
    }

    private static final String BASIC_CHALLENGE =
        "Basic realm=\"OAuth2 Client\"";

    private Translatable description;                             

    private final Error error;

    private static final long serialVersionUID =
        806696797513975678L;

}
