/*
 * Serves the collection of resource modules as a feed, reusing the tenant entity collection
 * handler. It lists the principal's modules and maps each one to a feed item. Incoming module
 * documents are read by a reader built with the injected validator.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.resource.collection.FeedItem;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityCollectionRequestHandler;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

/**
 * Request handler listing the available resource modules.
 * Overrides <code>TenantEntityCollectionRequestHandler</code>
 *
 */
@Service(provides=ResourceDispatcher.class)
public class ResourceModulesRequestHandler extends TenantEntityCollectionRequestHandler {
	public ResourceModulesRequestHandler() {
		// The collection is bound to the resource template URI and uses the module media type.
		super(ResourceTemplatesProfile.URI_TEMPLATES, CONTENT_TYPE);
	} 
	
	@Override
	protected TreeReader<TenantEntity> entityGraphReader() {
		return new ResourceModuleReader(validator);
	}
	
	@Override
	protected Iterator<FeedItem> items(RequestEntity request) {
		// Each module becomes a feed item whose id joins the requesting principal with the module
		// id. Its row has a single "title" column holding the module name.
		return Iterators.transform(modules.modules(null, request.principal()).iterator(), new Transform<ResourceModule, FeedItem>() {
			@Override
			public FeedItem apply(final ResourceModule module) {
				return new FeedItem() {
					@Override
					public String id() {
						return TenantIdentifiers.string(request.principal(), module.id());
					}
					@Override
					public ResultRow item() {
						return ResultRows.row(new String[]{"title"}, new String[] {module.name()});
					}};
			}});
	}
	
	@Reference
	private ResourceModules modules;
	@Reference
	private Validator validator;
	
	private static ContentType CONTENT_TYPE = ResourceTemplatesProfile.MEDIA_TYPE;
}
