package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.rt.home.ExistingEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityStorage;

/**
 * A store of resource templates.
 */
public interface ResourceTemplatesProvider extends TenantEntityStorage<ResourceTemplate>, ExistingEntity<ResourceTemplate> {
}
