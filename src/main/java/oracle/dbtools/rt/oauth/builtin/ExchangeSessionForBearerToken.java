/*
 * Serves GET on oauth2/exchange by trading the caller's secure session for tokens through
 * BuiltIns. BuiltIns checks the OAuth client role and stores a new session. The access token, its
 * lifetime in seconds and the refresh token come back as one JSON row.
 */
package oracle.dbtools.rt.oauth.builtin;

import java.io.IOException;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.json.query.JSONRepresentation;
import oracle.dbtools.rt.oauth.AccessTokens;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;

/**
 * Registered as a ResourceDispatcher. META_DATA supplies its realm, path and method.
 */
@Service(provides = ResourceDispatcher.class)
public class ExchangeSessionForBearerToken extends RequestHandler {

    @Reference
    private BuiltIns builtIn;

    /**
     * META_DATA is a static field initialised when the class loads, so it is already set when this
     * constructor runs.
     */
    public ExchangeSessionForBearerToken() {
        super(META_DATA);
    }

    @Override
    protected Entity get(RequestEntity request) throws IOException {
        JSONRepresentation rep = new JSONRepresentation(true);
        // A principal outside the OAuth client role makes this throw forbidden before any output
        // is built.
        AccessTokens tokens = builtIn.exchangeSessionForBearerToken(request.principal());
        String bearerToken = tokens.accessToken();
        String refreshToken = tokens.refreshToken();
        // accessDuration is in milliseconds and is converted to seconds. Integer division
        // truncates, so 3600000 becomes 3600 and 1500 becomes 1.
        Long expiresIn = tokens.accessDuration() / 1000L;
        // The column names pair by position with the values below.
        ResultRow row = ResultRows.row(new String[] {
            "bearer_token",
            "expires_in",
        "refresh_token" }, new Object[] {
            bearerToken,
            expiresIn,
            refreshToken});
        // The iterator yields only the one row built above.
        return rep.toRepresentation(request, -1L, Iterators.iterator(row));
    }

    /**
     * GET only, reachable through a secure session in the OAuth clients realm.
     */
    static final RequestHandlerMetaData META_DATA = secureSession(LogonRealm.OAUTH_CLIENTS, "oauth2/exchange",
        HttpMethod.GET);
}
