/*
 * Hands out unique numeric ids from a persistent Berkeley DB JE sequence named "EntitySequence" in
 * the DataStore. globalId takes the next value as a BigInteger, and newId pairs it with a tenant
 * id to form a TenantIdentifier key. activate must run first to open the sequence.
 */
package oracle.dbtools.rt.home;

import com.sleepycat.je.Sequence;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.home.tenants.BDBIdentifiers;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.tenants.TenantPrincipal;

@Service
public class IdGenerator {
	
	/*
	 * PUBLIC
	 */
	
	public Number globalId() {
		// A null transaction and a delta of 1 draw the next single value on its own, outside any
		// caller transaction.
		return NumericIdentifiers.identifier(idGenerator.get(null, 1));
	}
	
    public TenantIdentifier newId(Number tenantId) {
    	return BDBIdentifiers.key(tenantId, globalId());
	}
    
    public TenantIdentifier newId(TenantPrincipal tenant) {
    	Number tenantId = TenantPrincipal.id(tenant);
    	return newId(tenantId);
    }
	
	/*
	 * PROTECTED
	 */

	protected void activate(ServiceProperties props) {
		idGenerator = store.entityStore().getSequence(ID_GENERATOR);
	}
	
	/*
	 * PRIVATE
	 */
	
	private Sequence idGenerator;
    @Reference
	private DataStore store;
	
	private static final String ID_GENERATOR = "EntitySequence";
	
}
