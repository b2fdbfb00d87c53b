/*
 * Stores a tree of entities, a root and its children, inside one transaction, reading the tree
 * from a stream first when given a TreeReader. The root node picks the transaction. Any
 * RuntimeException marks it rollback-only before it is closed. For each node, the private store
 * applies the StoreMode rules, saves the node, then stores each child with its parent id set.
 * Afterwards it deletes previously stored children of that node as the ChangeSet reports them
 * removed. activate must run before any store call because it creates the checker and the store
 * helpers.
 */
package oracle.dbtools.rt.home;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.ChangeSet;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Tree;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.common.util.UUIDs;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.WebException;

public abstract class EntityTreeStorageBase<PK, T extends GenericEntity<PK>> {

	/*
	 * PUBLIC
	 */

	public PK store(CompoundPrincipal principal, PK entityId,
			InputStream content, TreeReader<T> reader, StoreMode mode) {
		// An IOException from the reader becomes internal error; WebExceptions raised by the
		// reader pass through.
		try {
			Tree<T> entities = reader.read(principal, content);
			return store(principal, entityId, entities, mode);
		} catch (IOException e) {
			throw WebException.internalError(e);
		}
	}

	public PK store(CompoundPrincipal principal, PK entityId,
			Tree<? extends T> entities, StoreMode mode) {
		Transaction txn = newTransaction(principal, entities);
		try {
			return store(principal, txn, entityId, entities, mode);
		} catch (RuntimeException e) {
			// Marking rollback-only before the finally block closes the transaction lets the close
			// abort instead of commit.
			txn.rollbackOnly();
			throw e;
		} finally {
			Closeables.close(txn);
		}
	}

	/*
	 * PROTECTED
	 */

	protected EntityTreeStorageBase() {
		super();
	}

	protected void activate(ServiceProperties props) {
		// Both fields stay null until activate runs, so a store call made earlier ends in a
		// NullPointerException.
		checker = new ExistingEntities<>();
		stores = new EntityStores<>();
	}

	protected T entity(Transaction txn, CompoundPrincipal principal, PK entityId,
			Class<? extends T> type) {
		// A null id returns null without a lookup. Children are stored with a null id, so for them
		// current is always null.
		if (entityId == null) {
			return null;
		}
		return stores.entity(txn, principal, type, entityId);
	}

	protected abstract PK newId(Principal principal);

	protected Transaction newTransaction(CompoundPrincipal principal, Tree<? extends T> entities) {
		T instance = entities.node();
		return stores.newTransaction(principal, instance);
	}

	protected String user(Principal principal) {
		String user = null;
		if (principal != null) {
			user = principal.getName();
		}
		return user;
	}

	/*
	 * PRIVATE
	 */

	private WebException alreadyExists() {
		return WebException.badRequest(Reason.reason("duplicateEntity",
				new TranslatableMessage(ResourceTemplateMessages.class, "EntityTreeStorageBase.0",
						"Entity already exists")));
	}

	private boolean isBuiltIn(T existing) {
		EntityType type = existing.metadata().entityType();
		return type != null && type == EntityType.BUILTIN;
	}

	private void parentId(PK id, Tree<? extends T> child) {
		// Only child entities that implement HasParent get the parent's id; other children are
		// stored without one.
		if (child.node() instanceof HasParent) {
			HasParent parent = (HasParent) child.node();
			parent.parentId(id);
		}
	}

	private <CT extends GenericEntity<PK>> PK store(CompoundPrincipal principal, Transaction txn, PK entityId,
			Tree<? extends T> entities, StoreMode mode) {
		// One timestamp is taken per node, so created and updated times within a node match.
		long now = System.currentTimeMillis();
		String user = user(principal);
		T instance = entities.node();
		Class<T> type = typeOf(instance);
		// For UPDATE the instance gets the requested id before the lookups, so it is treated as
		// the entity being replaced.
		if (StoreMode.UPDATE == mode) {
			instance.id(entityId);
		}
		// current is the entity found by the requested id. existing is whatever the checker
		// reports as a match for the instance.
		T current = entity(txn, principal, entityId, type);
		T existing = checker.exists(txn, principal, instance);
		PK id = null;
		switch (mode) {
		case BUILTIN: 
			instance.metadata().entityType(EntityType.BUILTIN);
			break;
		// CREATE refuses any match, then marks the instance as a new LOCAL entity with a fresh
		// guid and creator.
		case CREATE: 
			if (existing != null) {
				throw alreadyExists();
			}
			instance.metadata()
				.entityType(EntityType.LOCAL)
				.guid(UUIDs.uuid())
				.createdBy(user, now);
			break;
		// CACHE leaves the metadata exactly as it was read.
		case CACHE: 
			break;
		case UPDATE: 
			// UPDATE needs the entity to exist already. A checker match must be that same entity,
			// and the original creator and creation time are kept.
			if (current == null) {
				/* 
				 * use entityId to find current entity
				 */
				throw WebException.notFound();
			}
			if (existing != null) {
				if (!current.id().equals(existing.id())) {
					throw alreadyExists();
				}
			}
        	id = current.id();
        	if (!id.equals(instance.id())) {
        		throw alreadyExists();
        	}
			instance.metadata().createdBy(current.metadata().createdBy(), current.metadata().created());
			// falls through to record the update of the current entity, renamed or not
			existing = current;
		case OVERWRITE: 
			// With no match, OVERWRITE stores a new LOCAL entity. With a match, it refuses a
			// BUILTIN one with forbidden and otherwise records the updater.
			if (existing == null) {
				instance.metadata()
					.entityType(EntityType.LOCAL)
					.createdBy(user, now);
			} else {
				if (isBuiltIn(existing)) {
					throw WebException.forbidden();
				}
				instance.metadata().updatedBy(user, now);
			}
			break;
		default:
			break;
		}
		// A matched entity's id is reused so the store replaces that record. For example, an
		// OVERWRITE matching an entity with id 7 stores the instance as 7. CREATE never gets here
		// with a match, so its id is left to the store.
		if (id == null && existing != null) {
			id = existing.id();
			instance.id(id);
		}
		// The id is taken from the stored result, so a new entity gets whatever id the store
		// assigns.
		id = stores.store(mode, txn, principal, instance).id();
		StoreMode childMode = StoreMode.OVERWRITE;
		// Children are stored with OVERWRITE unless the parent is in CACHE or BUILTIN mode, in
		// which case that mode passes down.
		if (mode == StoreMode.CACHE || mode == StoreMode.BUILTIN) {
			childMode = mode;
		}
		ChangeSet<PK> modifiedChildren = null;
		Iterable<PK> childIds = null;
		try {
			// The ids of the children already stored are read before any child is written, giving
			// the baseline to compare against; the iterable is closed in the finally block.
			childIds = stores.childIds(txn, principal, type, id);
			modifiedChildren = ChangeSet.changeSet(childIds);
		} finally {
			Closeables.close(childIds);
		}
		Class<CT> childType = null;
		for (Tree<? extends T> child : entities) {
			childType = (Class<CT>) child.node().getClass();
			parentId(id, child);
			// Passing a null entityId means no child ever takes the UPDATE path or finds a current
			// entity by id.
			PK childId = store(principal, txn, null, child, childMode);
			modifiedChildren.modified(childId);
		}
		// A node with no children in the tree has all its stored children deleted. Otherwise the
		// ids reported by removed() are deleted, using the class of the last child in the tree.
		if (childType == null) {
			stores.deleteChildren(txn, principal, type, id);
		} else {
			Iterable<PK> removedChildren = modifiedChildren.removed();
			for (PK removed : removedChildren) {
				stores.delete(txn, principal, childType, removed);
			}
		}
		return id;
	}

	private Class<T> typeOf(T instance) {
		// The cast is unchecked; it yields the exact runtime class of the instance, which is used
		// for lookups by type.
		return (Class<T>) instance.getClass();
	}

	/*
	 * PRIVATE
	 */

	private ExistingEntities<PK, T> checker;

	private EntityStores<PK, T> stores;

}
