/*
 * Stores resource handlers and looks them up by the template they belong to. Most operations pass
 * straight to a tenant storage delegate, and handlersByTemplate reads a secondary index keyed by
 * template id. Both the delegate and the index are built in activate, so activate must run before
 * any other method. The exists check and the templates provider both go through
 * handlersByTemplate, and each closes the cursor it returns in a finally block.
 */
package oracle.dbtools.rt.resource.templates.bdb;

import com.sleepycat.persist.SecondaryIndex;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.home.DataStore;
import oracle.dbtools.rt.home.DataStores;
import oracle.dbtools.rt.home.StoreMode;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.home.tenants.TenantStorageDelegate;
import oracle.dbtools.rt.resource.templates.v2.ResourceHandler;
import oracle.dbtools.rt.resource.templates.v2.ResourceHandlersProvider;
import oracle.dbtools.rt.web.HttpMethod;

/** Store instance of class {@link ResourceHandlersProvider}. */
@Service(provides = { BDBResourceHandlersProvider.class, ResourceHandlersProvider.class })
public class BDBResourceHandlersProvider implements ResourceHandlersProvider {
    @Override
    public Iterable<TenantIdentifier> childIds(Transaction txn, CompoundPrincipal principal, TenantIdentifier id) {
        return handlers.childIds(txn, principal, id);
    }
    @Override
    public void delete(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId) {
        handlers.delete(txn, principal, entityId);
    }
    @Override
    public void deleteChildren(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId) {
        handlers.deleteChildren(txn, principal, entityId);
    }
    @Override
    public Iterable<ResourceHandler> entities(Transaction txn, CompoundPrincipal principal) {
        return handlers.entities(txn, principal);
    }
    @Override
    public ResourceHandler entity(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId) {
        return handlers.entity(txn, principal, entityId);
    }
    @Override
    public ResourceHandler exists(Transaction txn, CompoundPrincipal principal, ResourceHandler instance) {
    	
    	// A stored handler counts as the same as the instance when both have the same HTTP method,
    	// compared ignoring case, with a null or empty method read as GET on either side. For
    	// example, an instance with no method matches a stored handler whose method is "get".
    	final TenantIdentifier templateId = instance.parentId();
    	String method = instance.method();
    	if (NullOrEmpty.nullOrEmpty(method)) {
    		method = HttpMethod.GET.method();
    	}
    	ResourceHandler existing = null;
    	
    	Iterable<ResourceHandler> handlers = null;
    	// handlers is declared outside the try so that the finally block can close the cursor even
    	// if iteration throws.
    	try {
    		 handlers = handlersByTemplate(txn,templateId);
    		for(final ResourceHandler h : handlers) {
    			String handlerMethod = NullOrEmpty.nullOrEmpty(h.method()) ?
    					HttpMethod.GET.method() : h.method();
    			if (handlerMethod.equalsIgnoreCase(method)) {
    				existing = h;
    				break;
    			}
    		}
    		
    		// Only the first handler with a matching method is checked. It is returned only if
    		// TenantIdentifiers.sameParent accepts it together with the instance; otherwise the
    		// result is null.
    		if (TenantIdentifiers.sameParent(existing,instance)) {
    			return existing;
    		}
    		return null;
    	}
    	finally {
    		 Closeables.close(handlers);
    	}
    	
    }
    @Override
    public Transaction newTransaction(CompoundPrincipal principal) {
        return store.newTransaction();
    }
    @Override
    public ResourceHandler store(StoreMode storeMode, Transaction txn, CompoundPrincipal principal, ResourceHandler instance) {
        return handlers.store(storeMode, txn, principal, instance);
    }
    @Override
    public String toString() {
        return handlers.toString();
    }
    protected void activate(ServiceProperties props) {
        // The two null arguments give this delegate no child entity class and no link field,
        // unlike the template delegate, which passes ResourceHandler.class and "templateId".
        handlers = new TenantStorageDelegate<>(store, ResourceHandler.class, null, null);
        handlersByTemplate = handlers.getSecondaryIndex(TenantIdentifier.class, "templateId");
    }
    Iterable<ResourceHandler> handlersByTemplate(Transaction txn, TenantIdentifier id) {
        // The key range runs from id inclusive to id inclusive, so only handlers whose templateId
        // equals id are returned. The transaction is unwrapped to the store's own transaction, and
        // the resulting cursor is wrapped by DataStores.track. Callers must close it, as both
        // callers do.
        return DataStores.track(handlersByTemplate.entities(DataStores.unwrap(txn),id,true,id,true,null));
    }
    // The delegate and the index are assigned in activate and are unset until then.
    private TenantStorageDelegate<ResourceHandler> handlers;
    private SecondaryIndex<TenantIdentifier, TenantIdentifier, ResourceHandler> handlersByTemplate;
    @Reference
    private DataStore store;
}
