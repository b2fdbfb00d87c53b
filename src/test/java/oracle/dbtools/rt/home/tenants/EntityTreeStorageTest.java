/*
 * Stores trees of one Parent with its Child entities through TenantEntityTreeStorage, then reads
 * them back through the Parents and Children storage services. start writes a services list naming
 * those two services under META-INF in a temporary folder and loads it through a URLClassLoader.
 * It points the configuration folder at the temporary root before setting up the locator, so the
 * store opens under security/bdb there. Tests cover the store's files, id generation, replacement
 * of children, creator and updater metadata, duplicate names, and a tree that fails midway. stop
 * tears the locator down before the configuration folder.
 */
package oracle.dbtools.rt.home.tenants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sleepycat.persist.SecondaryIndex;
import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Tree;
import oracle.dbtools.common.util.TreeBuilder;
import oracle.dbtools.rt.home.DataStores;
import oracle.dbtools.rt.home.EntityStorage;
import oracle.dbtools.rt.home.ExistingEntity;
import oracle.dbtools.rt.home.IdGenerator;
import oracle.dbtools.rt.home.StoreMode;
import oracle.dbtools.rt.web.WebException;

/**
 * Entity trees stored through TenantEntityTreeStorage in the transient store, with a parent and a
 * child entity type whose storage services are listed for the test.
 */
public class EntityTreeStorageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TenantEntityTreeStorage storage;
	private File bdb;

	@Before
	public void start() throws Exception {
		// The list must sit at META-INF/services.list below the folder given to the class loader,
		// which is two parents up from the file.
		File list = new File(tmp.newFolder("services"), "META-INF/services.list");
		list.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(list);
		out.write((Parents.class.getName() + "\n" + Children.class.getName() + "\n").getBytes("UTF-8"));
		out.close();
		// Clears any configuration folder left by an earlier test before pointing it at this
		// test's root.
		ConfigurationFolder.INSTANCE.teardown();
		ConfigurationFolder.INSTANCE.setup("security", tmp.getRoot().getPath());
		ServiceLocator.setup(new URLClassLoader(new URL[] { list.getParentFile().getParentFile().toURI().toURL() }, getClass().getClassLoader()));
		storage = ServiceLocator.acquire(TenantEntityTreeStorage.class);
		// Where the tests expect the store's environment: the security directory of the
		// configuration folder.
		bdb = new File(tmp.getRoot(), "security/bdb");
	}

	@After
	public void stop() {
		ServiceLocator.teardown();
		ConfigurationFolder.INSTANCE.teardown();
	}

	@Test
	public void storeIsOpenedInTheConfigurationFolderAndRemovedAtStop() {
		// Exactly one entry, named with the ael- prefix, exists while the locator runs. teardown
		// must delete it but keep the directory, since list() on a missing directory returns null.
		assertEquals(1, bdb.list().length);
		assertTrue(bdb.list()[0].startsWith("ael-"));
		ServiceLocator.teardown();
		assertEquals(0, bdb.list().length);
	}

	@Test
	public void idsComeFromOneSequence() {
		IdGenerator ids = ServiceLocator.acquire(IdGenerator.class);
		// globalId values are consecutive, and newId draws the next from the same sequence. If
		// first is 10, the calls give 10, then 11, then -1|12.
		long first = ((Number) ids.globalId()).longValue();
		assertEquals(first + 1, ((Number) ids.globalId()).longValue());
		assertEquals("-1|" + (first + 2), ids.newId(NoTenantPrincipal.instance()).toString());
	}

	@Test
	public void changedTreeReplacesItsChildren() {
		// A null principal and null id with CREATE make a new parent, whose id the later OVERWRITE
		// calls must keep.
		TenantIdentifier id = storage.store(null, null, tree("a", "x", "y"), StoreMode.CREATE);
		assertEquals("[x, y]", children(id));
		// Although no id is given, OVERWRITE must land on the stored parent named a, which
		// Parents.exists finds by name. It replaces the children rather than adding to them, and
		// an empty tree leaves none.
		assertEquals(id, storage.store(null, null, tree("a", "z"), StoreMode.OVERWRITE));
		assertEquals("[z]", children(id));
		storage.store(null, null, tree("a"), StoreMode.OVERWRITE);
		assertEquals("[]", children(id));
	}

	@Test
	public void renamingUpdateKeepsTheCreatorAndRecordsTheUpdater() {
		TenantIdentifier id = storage.store(user("ann"), null, tree("a"), StoreMode.CREATE);
		// UPDATE with the id renames a to b; createdBy keeps the first principal while updatedBy
		// takes the second.
		storage.store(user("bob"), id, tree("b"), StoreMode.UPDATE);
		Parent renamed = ServiceLocator.acquire(Parents.class).entity(null, null, id);
		assertEquals("b", renamed.name);
		assertEquals("ann", renamed.metadata().createdBy());
		assertEquals("bob", renamed.metadata().updatedBy());
	}

	@Test
	public void createRefusesAnExistingName() {
		storage.store(null, null, tree("a"), StoreMode.CREATE);
		try {
			// A second CREATE whose name Parents.exists already finds must fail with status 400.
			storage.store(null, null, tree("a"), StoreMode.CREATE);
			fail();
		} catch (WebException e) {
			assertEquals(400, e.statusCode().statusCode());
		}
	}

	@Test
	public void failedTreeLeavesNothingStored() {
		try {
			// Child.parentId throws for the nameless child. The checks below require that neither
			// the parent nor the first child is kept, so the whole tree stands or falls together.
			storage.store(null, null, tree("b", "x", null), StoreMode.CREATE);
			fail();
		} catch (RuntimeException e) {
			// a child without a name breaks the tree
		}
		Parents parents = ServiceLocator.acquire(Parents.class);
		assertFalse(parents.entities(null, null).iterator().hasNext());
		assertFalse(ServiceLocator.acquire(Children.class).entities(null, null).iterator().hasNext());
	}

	private static CompoundPrincipal user(String name) {
		return CompoundPrincipal.compound(oracle.dbtools.rt.authentication.Principals.principals(name));
	}

	/**
	 * Builds a one-level tree: enter opens the parent, each child is entered and exited at once so
	 * it stays a leaf under it, and the last exit closes the parent before build.
	 */
	private Tree<TenantEntity> tree(String name, String... children) {
		TreeBuilder<TenantEntity> tree = new TreeBuilder<TenantEntity>();
		tree.enter(new Parent(name));
		for (String child : children) {
			tree.enter(new Child(child)).exit();
		}
		return tree.exit().build();
	}

	/**
	 * Gives the names of a parent's children in the order childIds yields them; the ids are closed
	 * in finally even when a lookup throws.
	 */
	private String children(TenantIdentifier id) {
		Children children = ServiceLocator.acquire(Children.class);
		List<String> names = new ArrayList<String>();
		Iterable<TenantIdentifier> ids = ServiceLocator.acquire(Parents.class).childIds(null, null, id);
		try {
			for (TenantIdentifier child : ids) {
				names.add(children.entity(null, null, child).name);
			}
		} finally {
			Closeables.close(ids);
		}
		return names.toString();
	}

	@Entity
	public static class Parent extends TenantEntityBase implements TenantEntity {
		Parent() {
		}

		Parent(String name) {
			this.name = name;
		}

		/**
		 * A ONE_TO_ONE secondary key is unique, so at most one parent carries each name; exists
		 * looks parents up through it.
		 */
		@SecondaryKey(relate = Relationship.ONE_TO_ONE)
		String name;
	}

	@Entity
	public static class Child extends TenantEntityBase implements TenantEntity {
		Child() {
		}

		Child(String name) {
			this.name = name;
		}

		@Override
		public TenantIdentifier parentId() {
			return parentId;
		}

		@Override
		public void parentId(TenantIdentifier parentId) {
			// Fails for a nameless child, which lets a test break tree storage partway through.
			if (name == null) {
				throw new IllegalArgumentException("no name");
			}
			this.parentId = parentId;
		}

		String name;

		/**
		 * MANY_TO_ONE to Parent with CASCADE, so deleting a parent deletes its children;
		 * parentFieldName names this field for the base class.
		 */
		@SecondaryKey(relate = Relationship.MANY_TO_ONE, relatedEntity = Parent.class, onRelatedEntityDelete = DeleteAction.CASCADE)
		TenantIdentifier parentId;
	}

	/**
	 * Also provides ExistingEntity, through which tree storage can find a stored parent with the
	 * same name.
	 */
	@Service(provides = { Parents.class, EntityStorage.class, ExistingEntity.class })
	public static class Parents extends TenantEntityStorageProviderBase<Parent> implements ExistingEntity<Parent> {
		@Override
		public Parent exists(Transaction txn, CompoundPrincipal principal, Parent instance) {
			// Reads the name index inside the caller's transaction, unwrapped to the store's own;
			// get returns null when no parent has that name.
			return byName.get(DataStores.unwrap(txn), instance.name, null);
		}

		@Override
		protected void activate(ServiceProperties props) {
			// entities must be ready before the name index is taken from it, so the base class's
			// activate runs first.
			super.activate(props);
			byName = entities.getSecondaryIndex(String.class, "name");
		}

		@Override
		protected Class<Parent> entityType() {
			return Parent.class;
		}

		@Override
		protected Class<?> childType() {
			// Tells the base class which entity type hangs below Parent; parentFieldName tells it
			// which of that type's fields points back.
			return Child.class;
		}

		@Override
		protected String parentFieldName() {
			return "parentId";
		}

		private SecondaryIndex<String, TenantIdentifier, Parent> byName;
	}

	@Service(provides = { Children.class, EntityStorage.class })
	public static class Children extends TenantEntityStorageProviderBase<Child> {
		@Override
		protected Class<Child> entityType() {
			return Child.class;
		}
	}
}
