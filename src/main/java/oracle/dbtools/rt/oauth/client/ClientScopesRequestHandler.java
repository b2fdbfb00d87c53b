/*
 * Serves GET on the fixed path oauth2/client/scopes/ under the SECURE_REST_SERVICE security
 * configuration. Each request is handed to the injected ScopesRequestHandler, which produces the
 * response entity.
 */
package oracle.dbtools.rt.oauth.client;

import java.io.IOException;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.oauth.scope.ScopesRequestHandler;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides = ResourceDispatcher.class)
public class ClientScopesRequestHandler extends RequestHandler {

    @Reference
    private ScopesRequestHandler scopes;

    public ClientScopesRequestHandler() {
        super(META_DATA);
    }

    /**
     * @see oracle.dbtools.rt.web.RequestHandler#get(oracle.dbtools.rt.web.RequestEntity)
     */

    @Override
    protected Entity get(RequestEntity request) throws IOException {
        return scopes.get(request);
    }

    /**
     * BuiltIns.scopeForPath matches requests against this template to assign the OAUTH2 scope.
     */
    public static final URITemplate URI_TEMPLATE = new URITemplate("oauth2/client/scopes/");

    /**
     * Only GET is registered, matching the single method this handler overrides.
     */
    private static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData.builder(URI_TEMPLATE, HttpMethod.GET).securityConfig(
        SecurityConfigs.SECURE_REST_SERVICE).build();
}
