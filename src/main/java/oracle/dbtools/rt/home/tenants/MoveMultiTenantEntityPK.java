/*
 * Registered as a Renamer service so that Berkeley DB reads stored MultiTenantEntityPK records, at
 * version 0, under the tenants package name in place of the home package name.
 */
package oracle.dbtools.rt.home.tenants;

import com.sleepycat.persist.evolve.Renamer;

import oracle.dbtools.common.service.model.Service;

@Service(provides = Renamer.class)
public class MoveMultiTenantEntityPK extends Renamer {

	public MoveMultiTenantEntityPK() {
		super("oracle.dbtools.rt.home.MultiTenantEntityPK", 0,
				"oracle.dbtools.rt.home.tenants.MultiTenantEntityPK");
	}

	private static final long serialVersionUID = 1L;
}
