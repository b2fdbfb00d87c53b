/*
 * Checks that RoleMappers grants a principal every role reachable through chains of mappings. The
 * mappings come from role-mapping.xml in the configuration folder's security directory and from
 * AdditionalRolesMapper. The file is written as an XML properties document, and the folder and
 * locator are set up before any mapper is acquired.
 */
package oracle.dbtools.rt.authorization;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authentication.Principals;

/**
 * Roles mapped through the role mapping file of the configuration folder and the additional
 * mappings, closed over.
 */
public class RoleMappersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop() {
		ServiceLocator.teardown();
		ConfigurationFolder.INSTANCE.teardown();
	}

	@Test
	public void mappedRolesAreClosedOver() throws Exception {
		Properties mappings = new Properties();
		// The {tenant} part of a key carries into its values, so acme.admin maps to acme.user.
		mappings.setProperty("{tenant}.admin", "{tenant}.user,Reports");
		mappings.setProperty("Reports", "Viewer");
		File folder = tmp.newFolder("security");
		OutputStream out = new FileOutputStream(new File(folder, "role-mapping.xml"));
		mappings.storeToXML(out, null);
		out.close();
		ConfigurationFolder.INSTANCE.teardown();
		ConfigurationFolder.INSTANCE.setup("security", tmp.getRoot().getPath());
		ServiceLocator.setup(getClass().getClassLoader());
		// Adds Viewer to Auditor on top of the file's mappings.
		ServiceLocator.acquire(AdditionalRolesMapper.class).map("Viewer", "Auditor");
		RoleMappers roles = ServiceLocator.acquire(RoleMappers.class);

		CompoundPrincipal admin = CompoundPrincipal.compound(Principals.principals("ann", "acme.admin"));
		assertTrue(roles.isPrincipalInRole(admin, "acme.admin"));
		assertTrue(roles.isPrincipalInRole(admin, "acme.user"));
		assertTrue(roles.isPrincipalInRole(admin, "Viewer"));
		// Reached only along the chain acme.admin, Reports, Viewer, Auditor.
		assertTrue(roles.isPrincipalInRole(admin, "Auditor"));
		// The tenant is filled from the principal's own role, so another tenant's user role is not
		// granted.
		assertFalse(roles.isPrincipalInRole(admin, "other.user"));
		assertFalse(roles.isPrincipalInRole(CompoundPrincipal.compound(Principals.principals("bob")), "Viewer"));
	}
}
