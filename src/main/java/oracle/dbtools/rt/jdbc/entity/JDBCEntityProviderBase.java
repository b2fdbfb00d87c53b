package oracle.dbtools.rt.jdbc.entity;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.query.QueryProvider;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.home.ExistingEntity;
import oracle.dbtools.rt.home.StoreMode;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;
import oracle.dbtools.rt.web.WebException;

/**
 * A database binding for an entity resource that performs all JDBC
 * calls and mapping pertaining to a TenantEntity implementation.
 *  
 * @param <T> the bound entity type
 */
public class JDBCEntityProviderBase<T extends TenantEntity> implements ExistingEntity<T>, TenantEntityStorage<T> {

	@Reference private JDBCCallProvider jdbc;
	@Reference private QueryProvider queryProvider;

	// Compiled statements for each of the CRUD operations
	private final Statement childIds;
	private final Statement delete;
	private final Statement deleteChildIds;
	private final Statement entities;
	private final Statement entityById;
	private final Statement entityByNaturalKey;
	private final Statement insert;
	private final Statement update;

	// The metadata containing table, column, and mappings for the bound entity type
	private final JDBCEntityMetaData<T> metadata;

	/**
	 * All statements are built once here. childIds and deleteChildIds are null exactly when there
	 * is no child entity, and entityByNaturalKey is null exactly when the table has no natural key
	 * column.
	 */
	protected JDBCEntityProviderBase(JDBCEntityMetaData<T> metadata) {
		this.metadata = metadata;

		final JDBCEntityMetaData.Table table = metadata.table();
		this.delete = JDBCEntityStatementBuilder.call().delete(table);
		this.insert = JDBCEntityStatementBuilder.call().insert(table);
		this.update = JDBCEntityStatementBuilder.call().update(table);

		this.entityById = JDBCEntityStatementBuilder.query().entity(table);
		this.entities = JDBCEntityStatementBuilder.query().entities(table);

		final JDBCEntityMetaData<?> childEntity = metadata.childEntity();
		if (childEntity == null) {
			this.childIds = null;
			this.deleteChildIds = null;
		} else {
			this.childIds = childIds(metadata);
			this.deleteChildIds = deleteChildIds(metadata);
		}

		final JDBCEntityMetaData.Column naturalKey = table.naturalKey();
		if (naturalKey == null) {
			this.entityByNaturalKey = null;
		} else {
			// A natural key column requires a TENANT or PARENT scope; any other scope makes
			// entityByNaturalKey throw, so construction fails.
			this.entityByNaturalKey = entityByNaturalKey(table);
		}
	}

	/**
	 * Returns the identifiers for each instance in the child of the entity
	 * table as instances of TenantIdentifiers. If the entity has no child
	 * entity an empty list is returned.
	 * @param txn the current transaction
	 * @param principal the requesting principal
	 * @param id the identifier of the parent entity
	 * @return the child identifiers, or null if no connection is available
	 */
	@Override
	public Iterable<TenantIdentifier> childIds(Transaction txn, CompoundPrincipal principal, TenantIdentifier id) {
		// Short out if there is no aggregation relationship between this entity
		// and the configured dependent child (if defined).
		if (this.childIds == null) {
			// An empty list means no child relation. A null result (below) means no connection was
			// available, so callers must tell the two apart.
			return Collections.emptyList();
		}

		final ArrayList<TenantIdentifier> results = new ArrayList<TenantIdentifier>();
		try {
			final Map<String, Object> parameters = new HashMap<String, Object>();
			// The name "parent_id" must match the parameter declared in the childIds statement.
			JDBCIdentifiers.bind(parameters, principal, id, "parent_id");
			this.creator(parameters, principal);

			Iterator<ResultRow> matches = null;
			try {
				matches = this.query(principal, this.childIds, parameters);
	
				// AS_PK reads by position from the childIds projection (id, security_group_id).
				// Reordering that projection means changing the indexes in AS_PK.
				Iterators.add(results, Iterators.transform(matches, AS_PK));
				return results;
			} finally {
				Closeables.close(matches);
			}
		} catch (ConnectionPoolException e) {
			return null;
		}
	}

	@Override
	public void delete(Transaction txn, CompoundPrincipal principal, TenantIdentifier id) {
		JDBCCall delete = null;
		try {
			// The write check comes before the deleted hook, so the hook only runs for ids the
			// principal may change. The hook runs before the row is removed, in the same
			// transaction.
			verifyTenant(principal, id, true);

			this.deleted(txn, principal, id);

			delete = this.jdbc().call(txn, this.delete);

			final Map<String, Object> params = new HashMap<String, Object>();
			JDBCIdentifiers.bind(params, principal, id);
			this.creator(params, principal);

			delete.bind(params);
			delete.execute();
		} catch (SQLException e) {
			throw WebException.internalError(e);
		} finally {
			Closeables.close(delete);
		}
	}

	@Override
	public void deleteChildren(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId) {
		// Short out if there is no aggregation relationship between this entity
		// and the configured dependent child (if defined).
		if (this.childIds == null) {
			return;
		}

		JDBCCall delete = null;
		try {
			verifyTenant(principal, entityId, true);

			delete = this.jdbc().call(txn, this.deleteChildIds);

			final Map<String, Object> parameters = new HashMap<String, Object>();
			JDBCIdentifiers.bind(parameters, principal, entityId, "parent_id");
			this.creator(parameters, principal);

			delete.bind(parameters);
			delete.execute();
		} catch (ConnectionPoolException e) {
			// Unlike a read, a delete that could not run must not pass as done.
			throw e;
		} catch (SQLException e) {
			throw WebException.internalError(e);
		} finally {
			Closeables.close(delete);
		}
	}

	/**
	 * Returns a list of entity instance representing all of the user's
	 * entity configurations.
	 * @param txn the current transaction
	 * @param principal the requesting principal
	 * @return the matching entities, or null if no connection is available
	 */
	@Override
	public Iterable<T> entities(Transaction txn, CompoundPrincipal principal) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// Only created_by is added here; the tenant is bound inside entities(...).
		this.creator(parameters, principal);
		return this.entities(txn, principal, this.entities, parameters);
	}

	/**
	 * Returns the entity with the specified identifier, or null if it does
	 * not exist or no connection is available.
	 * @param txn the current transaction
	 * @param principal the requesting principal
	 * @param entityId the identifier of the entity
	 * @return the entity or null
	 */
	@Override
	public T entity(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId) {
		try {
			verifyTenant(principal, entityId, false);

			// The raw entity id is bound under "id" to match the entityById statement.
			return entity(principal, this.entityById, JDBCIdentifiers.entityId(entityId), "id");
		} catch (ConnectionPoolException e) {
			return null;
		}
	}

	/**
	 * Returns an existing entity that matches the natural key of the instance
	 * if one exists. If no entity configuration can be identified null is
	 * returned.
	 * @param instance the instance to look up
	 * @return the existing entity or null
	 */
	@Override
	public T exists(Transaction txn, CompoundPrincipal principal, T instance) {
		try {
			// With a natural key the lookup uses only that key and never consults the instance id.
			if (this.hasNaturalKey()) {
				return this.entity(principal, this.entityByNaturalKey, this.naturalKeys(instance));
			}

			if (instance.id() == null) {
				return null;
			}
	
			return this.entity(txn, principal, instance.id());
		} catch (ConnectionPoolException e) {
			return null;
		}
	}

	/**
	 * Returns a new transaction for the APEX listener principal derived from
	 * the specified principal.
	 * @param principal the requesting principal
	 * @return the new transaction
	 */
	@Override
	public Transaction newTransaction(CompoundPrincipal principal) {
		final JDBCPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(principal);
		return this.newTransaction(apexListener);
	}

	@Override
	public T store(StoreMode storeMode, Transaction txn, CompoundPrincipal principal, T instance) {
		try {
			// Any mode other than CREATE or UPDATE, including null, is treated as an upsert.
			if (StoreMode.CREATE == storeMode) {
				return this.create(txn, principal, instance);
			} else if (StoreMode.UPDATE == storeMode) {
				return this.update(txn, principal, instance);
			} else {
				return this.upsert(txn, principal, instance);
			}
		} catch (SQLException e) {
			throw WebException.internalError(e);
		} 
	}
	
	/**
	 * created_by is the upper-cased principal name. Nothing is added when the principal or its
	 * name is null.
	 */
	protected void creator(Map<String, Object> parameters, CompoundPrincipal principal) {
		if ((principal != null) && (principal.getName() != null)) {
			final String user = principal.getName().toUpperCase();
			parameters.put("created_by", user);
		}
	}

	protected void deleted(Transaction txn, CompoundPrincipal principal, TenantIdentifier id) {
		// Nada
	}
	
	protected Iterable<T> entities(Transaction txn, CompoundPrincipal principal, Statement stmt, Map<String, Object> parameters) {
		final ArrayList<T> results = new ArrayList<T>();
		try {
			JDBCIdentifiers.bind(parameters, principal);

			Iterator<ResultRow> matches = null;
			try {
				matches = this.query(principal, stmt, parameters);
	
				// The rows are copied into the list before matches is closed in the finally block,
				// so the result stays readable after closing.
				Iterators.add(results, Iterators.transform(matches, this.metadata().reader()));
				return results;
			} finally {
				Closeables.close(matches);
			}
		} catch (ConnectionPoolException e) {
			return null;
		}
	}

	/**
	 * Opens a separate APEX listener transaction only to pass to the retrieved hook, and closes it
	 * with the cursor once the method returns or throws.
	 */
	protected T entity(CompoundPrincipal principal, Statement stmt, Map<String, Object> expected) {
		final JDBCPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(principal);

		T existing = null;
		Transaction txn = null;

		final Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.putAll(expected);
		JDBCIdentifiers.bind(parameters, principal);
		this.creator(parameters, principal);

		Iterator<ResultRow> matches = null;
		try {
			txn = this.newTransaction(apexListener);
			matches = this.query(principal, stmt, parameters);

			// Only the first matching row is used; any further rows are ignored.
			existing =  Iterators.nextOrNull(Iterators.transform(matches, this.asEntity()));
			if (existing != null) {
				existing = this.retrieved(txn, principal, existing);
			}

			return existing;
		} finally {
			Closeables.close(matches, txn);
		}
	}
	
	protected T entity(CompoundPrincipal principal, Statement stmt, Object expected, String column) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// The column name doubles as the bind parameter name, so it must equal the parameter name
		// in stmt.
		parameters.put(column, expected);
		return this.entity(principal, stmt, parameters);
	}

	protected T inserted(Transaction txn, CompoundPrincipal principal, T instance) {
		// Nada
		return instance;
	}

	protected JDBCCallProvider jdbc() {
		return this.jdbc;
	}

	protected JDBCEntityMetaData<T> metadata() {
		return this.metadata;
	}

	protected Iterator<ResultRow> query(CompoundPrincipal principal, Statement stmt, Map<String, Object> parameters) {
		final JDBCPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(principal);
		return this.queryProvider.query(apexListener, stmt, parameters);
	}

	protected QueryProvider queryProvider() {
		return this.queryProvider;
	}

	protected T retrieved(Transaction txn, CompoundPrincipal principal, T existing) {
		// Nada
		return existing;
	}

	protected T updated(Transaction txn, CompoundPrincipal principal, T instance) {
		// Nada
		return instance;
	}

	/**
	 * If an id is not configured on the instance create the configuration else
	 * update the instance. If the update fails the instance is created instead.
	 * @param txn the current transaction
	 * @param principal the requesting principal
	 * @param instance the instance to save
	 * @return the saved instance
	 * @throws SQLException
	 */
	T upsert(Transaction txn, CompoundPrincipal principal, T instance) throws SQLException {
		// Any SQLException from update, whatever its cause, leads to a create attempt in the same
		// transaction.
		if (instance.id() == null) {
			return this.create(txn, principal, instance);
		}
		
		try {
			return this.update(txn, principal, instance);
		} catch (SQLException e) {
			return this.create(txn, principal, instance);
		}
	}

	private JDBCEntityMetaData.JDBCEntityReader<T> asEntity() {
		return this.metadata().reader();
	}

	private static final Transform<ResultRow, TenantIdentifier> AS_PK = new Transform<ResultRow, TenantIdentifier>() {
		@Override public TenantIdentifier apply(ResultRow row) { 
			return JDBCIdentifiers.valueOf(row, 2, 1);
		}
	};

	/**
	 * Returns a query for the ids of the child entities that belong to
	 * the specified parent id.
	 * @param metadata the metadata of the parent entity
	 * @return the query
	 */
	private Statement childIds(JDBCEntityMetaData<T> metadata) {
		final JDBCEntityMetaData<?> childEntity = metadata.childEntity();
		final JDBCEntityMetaData.TableProjection projection = JDBCEntityMetaData.projection(childEntity.table(),
				"id", "security_group_id");

		final JDBCEntityMetaData.Table childTable = childEntity.table();
		final JDBCEntityMetaData.Column parentColumn = metadata.childEntityColumn();
		
		return JDBCEntityStatementBuilder.query().select()
				.project(projection)
				.from(childTable)
				.where(childTable, JDBCEntityStatementBuilder.eq(
						JDBCEntityStatementBuilder.column(childTable, parentColumn.column()),
						JDBCEntityStatementBuilder.parameter("parent_id", parentColumn.type(), ParameterAccess.IN)))
				.defaultOrdering(childTable).build(); 
	}

	/**
	 * principal must not be null, because getName() is called on it before anything is checked.
	 */
	private T create(Transaction txn, CompoundPrincipal principal, T instance) throws SQLException {
		JDBCCall insert = null;
		try {
			final String creator = Text.upper(principal.getName());
			final Timestamp now = new Timestamp(System.currentTimeMillis());

			// Asking for "ID" as a generated key makes execute() return it in keys, which then
			// becomes the instance id.
			insert = this.jdbc().insert(txn, this.insert, new String[]{"ID"});

			// The writer's map is changed in place: the identifier and audit values put after this
			// line replace any entries of the same name.
			final Map<String, Object> params = this.metadata().writer().apply(instance);
			JDBCIdentifiers.bind(params, principal);

			if (creator != null) {
				params.put("created_by", creator);
				params.put("updated_by", creator);
			}

			// created_on and updated_on share one timestamp, so a new row shows identical create
			// and update times.
			params.put("created_on", now);
			params.put("updated_on", now);

			insert.bind(params);

			final Map<String, Object> keys = insert.execute();
			instance.id(JDBCIdentifiers.generatedId(principal, keys));

			return this.inserted(txn, principal, instance);
		} finally {
			Closeables.close(insert);
		}
	}

	private Statement deleteChildIds(JDBCEntityMetaData<T> metadata) {
		final JDBCEntityMetaData<?> childEntity = metadata.childEntity();

		final JDBCEntityMetaData.Table childTable = childEntity.table();
		final JDBCEntityMetaData.Column parentColumn = metadata.childEntityColumn();

		return JDBCEntityStatementBuilder.call().delete()
				.from(childTable)
				.where(childTable, JDBCEntityStatementBuilder.eq(
						JDBCEntityStatementBuilder.column(childTable, parentColumn.column()),
						JDBCEntityStatementBuilder.parameter("parent_id", parentColumn.type(), ParameterAccess.IN)))
				.defaultOrdering(childTable).build(); 
	}

	/**
	 * Returns a query that returns an entity based on the match the associated
	 * table natural key, scoped either to the tenant or to the parent entity.
	 * @param table the entity table
	 * @return the query
	 */
	private Statement entityByNaturalKey(JDBCEntityMetaData.Table table) {
		final JDBCEntityMetaData.Column naturalKey = table.naturalKey();
		final JDBCEntityMetaData.NaturalKeyScope scope = table.naturalKeyScope();

		// The tenant condition is not written here; tenant values reach the query through
		// JDBCIdentifiers.bind in entity(...). Parameter names equal column names, matching the
		// keys built in naturalKeys.
		if (JDBCEntityMetaData.NaturalKeyScope.TENANT == scope) {
			return JDBCEntityStatementBuilder.query().selectFrom(table).where(table,
					JDBCEntityStatementBuilder.eq(
							JDBCEntityStatementBuilder.column(table, naturalKey.column()),
							JDBCEntityStatementBuilder.parameter(naturalKey.column(), naturalKey.type(), ParameterAccess.IN))
					).build();
		} else if (JDBCEntityMetaData.NaturalKeyScope.PARENT == scope) {
			final JDBCEntityMetaData.Column parentColumn = table.parentColumn();

			return JDBCEntityStatementBuilder.query().selectFrom(table).where(table,
					JDBCEntityStatementBuilder.eq(
							JDBCEntityStatementBuilder.column(table, parentColumn.column()),
							JDBCEntityStatementBuilder.parameter(parentColumn.column(), parentColumn.type(), ParameterAccess.IN)),
					JDBCEntityStatementBuilder.eq(
							JDBCEntityStatementBuilder.column(table, naturalKey.column()),
							JDBCEntityStatementBuilder.parameter(naturalKey.column(), naturalKey.type(), ParameterAccess.IN))
					).build();
		} else {
			// Called when the entity does not have a natural key
			throw new IllegalStateException();
		}
	}

	/**
	 * This checks the scope, not the key column. A scope other than NONE therefore assumes a key
	 * column existed at construction, since only then was entityByNaturalKey built.
	 */
	private boolean hasNaturalKey() {
		return this.metadata().table().naturalKeyScope() != JDBCEntityMetaData.NaturalKeyScope.NONE;
	}

	private Map<String, Object> naturalKeys(T instance) {
		final Map<String, Object> naturalKeyColumns = new HashMap<String, Object>();

		final JDBCEntityMetaData.NaturalKeyScope scope = this.metadata.table().naturalKeyScope();
		final JDBCEntityMetaData.Column naturalKey = this.metadata.table().naturalKey();

		naturalKeyColumns.put(naturalKey.column(), Reflections.fieldValue(instance, naturalKey.field()));
		if (JDBCEntityMetaData.NaturalKeyScope.PARENT == scope) {
			final JDBCEntityMetaData.Column parentColumn = this.metadata.table().parentColumn();
			// Get the parent value from the instance's parent column field
			Object parentId = Reflections.fieldValue(instance, parentColumn.field());
			// The parent field may hold a TenantIdentifier; it is reduced to the raw entity id so
			// it can be compared with the parent column.
			if (parentId instanceof TenantIdentifier) {
				parentId = JDBCIdentifiers.entityId((TenantIdentifier)parentId);
			}
			naturalKeyColumns.put(parentColumn.column(), parentId);
		}
		return naturalKeyColumns;
	}

	/**
	 * The SQLException is wrapped in JDBCException so that callers without a throws clause can
	 * open transactions.
	 */
	private Transaction newTransaction(JDBCPrincipal apexListener) {
		try {
			return this.jdbc().transaction(apexListener);
		} catch (SQLException e) {
			throw JDBCException.wrap(e);
		}
	}

	private T update(Transaction txn, CompoundPrincipal principal, T instance) throws SQLException {
		JDBCCall update = null;
		try {
			verifyTenant(principal, instance.id(), true);

			final String updater = Text.upper(principal.getName());
			final Timestamp now = new Timestamp(System.currentTimeMillis());

			update = this.jdbc().call(txn, this.update);

			final Map<String, Object> params = this.metadata().writer().apply(instance);
			JDBCIdentifiers.bind(params, principal, instance.id());
			if (updater != null) {
				params.put("created_by", updater);
				params.put("updated_by", updater);
			}
			// Only updated_on is refreshed; no created_on value is supplied on update.
			params.put("updated_on", now);
	
			update.bind(params);
			update.execute();

			return this.updated(txn, principal, instance);
		} finally {
			Closeables.close(update);
		}
	}

	/**
	 * write is true for delete and update, and false for reads by id.
	 */
	protected static void verifyTenant(CompoundPrincipal principal, TenantIdentifier id, boolean write) {
		JDBCIdentifiers.verify(principal, id, write);
	}
}
