/*
 * Serves each stored module as one item of the modules collection at the templates profile's URIs
 * and media type. The base class is given the module store and a function that maps a module to a
 * named row.
 */
package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.rt.home.tenants.TenantEntityStorage;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityItemRequestHandler;
import oracle.dbtools.rt.web.ResourceDispatcher;

/**
 * A module of the modules collection.
 */
@Service(provides = ResourceDispatcher.class)
public class ResourceModuleRequestHandler extends TenantEntityItemRequestHandler<ResourceModule> {

	public ResourceModuleRequestHandler() {
		super(ResourceTemplatesProfile.URI_TEMPLATES, ResourceTemplatesProfile.MEDIA_TYPE);
	}

	@Override
	protected TenantEntityStorage<ResourceModule> storage() {
		return modules;
	}

	@Override
	protected ResultRow row(ResourceModule module) {
		// The column names differ from the getter names: itemsPerPage is shown as pageSize.
		// Origins are joined with commas, so ["a.com", "b.com"] becomes "a.com,b.com".
		return ResultRows.row(new String[] { "name", "uriPrefix", "published", "pageSize", "originsAllowed" }, new Object[] { module.name(),
				module.uriPrefix(), module.published(), module.itemsPerPage(), Iterables.join(module.originsAllowed(), ",") });
	}

	@Reference
	private ResourceModulesProvider modules;
}
