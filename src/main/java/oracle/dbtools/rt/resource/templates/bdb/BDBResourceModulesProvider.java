/*
 * Stores resource modules in the tenant entity store and answers lookups on them. Most calls are
 * forwarded to a TenantStorageDelegate that activate builds, with ResourceTemplate as the child
 * type linked through "moduleId", so childIds and deleteChildren act on a module's templates.
 * exists reads a secondary index on "name" instead. activate must run after the DataStore is
 * injected and before any other method, because the delegate and the index stay null until then.
 * modules returns what entities returns, minus whatever TenantIdentifiers.removeInternal drops.
 */
package oracle.dbtools.rt.resource.templates.bdb;

import com.sleepycat.persist.SecondaryIndex;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.DataStore;
import oracle.dbtools.rt.home.DataStores;
import oracle.dbtools.rt.home.StoreMode;
import oracle.dbtools.rt.home.tenants.TenantEntityTreeStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.home.tenants.TenantStorageDelegate;
import oracle.dbtools.rt.resource.templates.v2.ResourceModule;
import oracle.dbtools.rt.resource.templates.v2.ResourceModulesProvider;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplate;

/** Store instance of class {@link ResourceModulesProvider}. */
@Service(provides = { BDBResourceModulesProvider.class, ResourceModulesProvider.class })
public class BDBResourceModulesProvider implements ResourceModulesProvider {
    @Override
    public Iterable<TenantIdentifier> childIds(Transaction txn, CompoundPrincipal principal, TenantIdentifier id) {
        // The delegate finds the children through the ResourceTemplate "moduleId" key given in
        // activate.
        return modules.childIds(txn, principal, id);
    }
    @Override
    public void delete(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId) {
        modules.delete(txn, principal, entityId);
    }
    @Override
    public void deleteChildren(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId) {
        // This removes the templates linked to the module, not the module itself, which delete
        // removes.
        modules.deleteChildren(txn, principal, entityId);
    }
    @Override
    public Iterable<ResourceModule> entities(Transaction txn, CompoundPrincipal principal) {
        return modules.entities(txn, principal);
    }
    @Override
    public ResourceModule entity(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId) {
        return modules.entity(txn, principal, entityId);
    }
    @Override
    public ResourceModule exists(Transaction txn, CompoundPrincipal principal, ResourceModule instance) {
    	 // The lookup is by name only, through the "name" index. With a null LockMode the default
    	 // locking applies.
    	ResourceModule existing = byName.get(DataStores.unwrap(txn),instance.name(), null);
    	        
       	// A module found under the same name counts only when TenantIdentifiers.sameParent accepts
       	// it and the instance. Otherwise the result is null.
       	if (TenantIdentifiers.sameParent(existing,instance)) {
    			return existing;
    	}
    	return null;
    }
    @Override
    public Iterable<ResourceModule> modules(Transaction txn, CompoundPrincipal principal) {
    	// This reads with the same transaction and principal, so both methods see the same data
    	// before filtering.
    	Iterable<ResourceModule> entities = entities(txn, principal);
        // Unlike entities, this result is filtered through TenantIdentifiers.removeInternal.
        return TenantIdentifiers.removeInternal(entities);
    }
    @Override
    public Transaction newTransaction(CompoundPrincipal principal) {
        // The principal is not used here. The transaction comes straight from the injected
        // DataStore.
        return store.newTransaction();
    }
    @Override
    public ResourceModule store(StoreMode storeMode, Transaction txn, CompoundPrincipal principal, ResourceModule instance) {
        // StoreMode is passed through unchanged, so the delegate decides how an existing entry is
        // handled.
        return modules.store(storeMode, txn, principal, instance);
    }
    @Override
    public String toString() {
        // This shows the delegate's text, so the output describes the underlying store.
        return modules.toString();
    }
    protected void activate(ServiceProperties properties) {
        // Templates are this type's children, linked through their "moduleId" key. The delegate
        // uses this link for childIds and deleteChildren.
        modules = new TenantStorageDelegate<>(store, ResourceModule.class,ResourceTemplate.class,"moduleId");
        // This index is keyed by the module name and read by exists through the caller's unwrapped
        // transaction.
        byName = modules.getSecondaryIndex(String.class, "name");        
    }
    // Set in activate. It is read only by exists.
    private SecondaryIndex<String, TenantIdentifier, ResourceModule> byName;
    // Set in activate. Every method except newTransaction and exists depends on it.
    private TenantStorageDelegate<ResourceModule> modules;
    @Reference
    TenantEntityTreeStorage storage;
    @Reference
    private DataStore store;
}
