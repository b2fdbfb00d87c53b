/*
 * Supplies the shared data store as a service whose Berkeley DB files live in a folder made by
 * Files.createTempFolder under the home's bdb folder on activate, and deleted on deactivate.
 * Entity stores and transactions come from the DataStoreHelper held in store, which is null until
 * activate runs, so activate must come before any other member is used. Loading the class also
 * registers a closer for EntityCursor values with Closeables.
 */
package oracle.dbtools.rt.home;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;

import java.io.File;
import java.io.IOException;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;

@Service
public class TransientDataStore implements DataStore {
	@Reference
	private Home home;

	@SuppressWarnings("rawtypes")
	@Override
	public EntityStore entityStore() {
		return store.entityStore();
	}

	@Override
	public Transaction newTransaction() {
		return store.newTransaction();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TransientDataStore [folder=");
		builder.append(store.folder());
		builder.append("]");
		return builder.toString();
	}

	protected void activate(ServiceProperties props) throws Exception {
		File bdbFolder = Files.file(home.home(), BDB_FOLDER);
		File folder = Files.createTempFolder(bdbFolder, BDB_FOLDER_PREFIX);
		store = new DataStoreHelper(folder);
		LOG.fine("Storing BDB data in: " + folder.getCanonicalPath());
	}

	protected void deactivate(ServiceProperties props) throws Exception {
		try {
			store.close();
		} finally {
			Files.delete(store.folder());
			LOG.fine("Removed BDB data in: " + store.folder().getCanonicalPath());
		}
	}

	private DataStoreHelper store;

	private static final String BDB_FOLDER = "bdb";
	private static final String BDB_FOLDER_PREFIX = "ael-";

	private static final Closeables.Closer ENTITY_CURSORS = new Closeables.BaseCloser<EntityCursor>(EntityCursor.class) {
		@Override
		protected void closeType(EntityCursor closeable) throws IOException {
			if (null != closeable) {
				closeable.close();
			}
		}
	};

	static {
		// This runs after ENTITY_CURSORS is assigned because static initializers run in textual
		// order.
		Closeables.register(ENTITY_CURSORS);
	}

	private static final Log LOG = Log.get(TransientDataStore.class);
}
