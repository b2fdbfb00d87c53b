/*
 * Checks that V1ResourceTemplates.migrate moves templates from a version 1 store in the
 * configuration folder into a workspace's default resource module. The test writes one template
 * through a fresh V1DataStore and closes it. It then runs the migration with the tree storage from
 * the locator, checks the resulting module, and reopens the old store to see it emptied.
 */
package oracle.dbtools.rt.resource.templates;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sleepycat.persist.PrimaryIndex;

import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.home.tenants.TenantEntityTreeStorage;
import oracle.dbtools.rt.resource.templates.v2.ResourceModule;
import oracle.dbtools.rt.resource.templates.v2.ResourceModules;
import oracle.dbtools.rt.tenants.Tenants;

/**
 * Templates of the version 1 store of a configuration folder moved into a default module.
 */
public class MigrationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop() {
		ServiceLocator.teardown();
		ConfigurationFolder.INSTANCE.teardown();
	}

	@Test
	public void olderTemplatesMoveIntoTheDefaultModule() throws Exception {
		ConfigurationFolder.INSTANCE.teardown();
		ConfigurationFolder.INSTANCE.setup("security", tmp.getRoot().getPath());
		ServiceLocator.setup(getClass().getClassLoader());
		// Created here because nothing else has written to this temporary root before the old
		// store opens in it.
		File home = ConfigurationFolder.INSTANCE.getFolder();
		home.mkdirs();
		V1DataStore older = new V1DataStore(home);
		ResourceTemplate template = new ResourceTemplate(System.currentTimeMillis());
		template.pattern("old/");
		template.content(StreamCopy.toInputStream("<template xmlns=\"http://xmlns.oracle.com/apex/resource-template\" pattern=\"old/\">"
				+ "<handler><content>select 1 one from dual</content></handler></template>"));
		older.entityStore().getPrimaryIndex(Long.class, ResourceTemplate.class).put(null, template);
		// Closed before migrate, which gets only the folder and so must open the store itself.
		older.close();

		CompoundPrincipal workspace = Tenants.anonymousTenant("WS");
		V1ResourceTemplates.migrate(workspace, home, ServiceLocator.acquire(TenantEntityTreeStorage.class));

		ResourceModules modules = ServiceLocator.acquire(ResourceModules.class);
		ResourceModule module = modules.modules(null, workspace).iterator().next();
		// The first module listed must be the default one, and published.
		assertTrue(ResourceModule.isDefaultModule(module) && module.published());
		assertTrue(StreamCopy.string(modules.content(workspace, module)).contains("pattern=\"old/\""));
		// Reopened to see that the moved template was removed from the version 1 store.
		older = new V1DataStore(home);
		PrimaryIndex<Long, ResourceTemplate> left = older.entityStore().getPrimaryIndex(Long.class, ResourceTemplate.class);
		assertFalse(left.entities(null, null).iterator().hasNext());
		older.close();
	}
}
