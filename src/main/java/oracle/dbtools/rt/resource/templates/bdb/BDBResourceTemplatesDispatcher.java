/*
 * Dispatches HTTP requests against the stored resource templates. It hands the templates provider
 * to the shared ResourceTemplatesDispatcher for both steps: canDispatch scores a request, and
 * dispatch then handles it using that score.
 */
package oracle.dbtools.rt.resource.templates.bdb;

import java.io.IOException;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplatesDispatcher;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service
public class BDBResourceTemplatesDispatcher implements ResourceDispatcher {

    @Reference private BDBResourceTemplatesProvider resourceTemplates;

    @Reference private ResourceTemplatesDispatcher dispatcher;

    @Override
    public Score canDispatch(RequestEntity request) {
        return dispatcher.canDispatch(resourceTemplates, request);
    }

    @Override
    public HttpResource dispatch(Score score, RequestEntity request) throws IOException {
        return dispatcher.dispatch(resourceTemplates, score, request);
    }
}
