package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.rt.home.ExistingEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityStorage;

/**
 * A store of resource handlers.
 */
public interface ResourceHandlersProvider extends TenantEntityStorage<ResourceHandler>, ExistingEntity<ResourceHandler> {
}
