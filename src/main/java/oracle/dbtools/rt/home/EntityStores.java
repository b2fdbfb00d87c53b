/*
 * Routes each storage call to the EntityStorage service whose generic type argument is the entity
 * class. storage searches every registered EntityStorage service on each call, reading its generic
 * supertypes through entityType, and the first match wins. Calls that take an instance use its
 * runtime class, and calls that take an id are given the class explicitly. entityType is shared
 * with ExistingEntities.
 */
package oracle.dbtools.rt.home;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;

/**
 * Hands each call on to the storage service of the entity's class: the EntityStorage service
 * whose type argument is that class.
 */
class EntityStores<PK, T extends GenericEntity<PK>> {

  Transaction newTransaction(CompoundPrincipal principal, T instance) {
    return storage(instance.getClass()).newTransaction(principal);
  }

  T entity(Transaction txn, CompoundPrincipal principal, Class<? extends T> type, PK id) {
    return storage(type).entity(txn, principal, id);
  }

  T store(StoreMode mode, Transaction txn, CompoundPrincipal principal, T instance) {
    return storage(instance.getClass()).store(mode, txn, principal, instance);
  }

  Iterable<PK> childIds(Transaction txn, CompoundPrincipal principal, Class<T> type, PK id) {
    return storage(type).childIds(txn, principal, id);
  }

  void deleteChildren(Transaction txn, CompoundPrincipal principal, Class<T> type, PK id) {
    storage(type).deleteChildren(txn, principal, id);
  }

  <CT extends GenericEntity<PK>> void delete(Transaction txn, CompoundPrincipal principal, Class<CT> type, PK id) {
    storage(type).delete(txn, principal, id);
  }

  private EntityStorage<PK, T> storage(Class<?> type) {
    for (EntityStorage<?, ?> storage : ServiceLocator.acquireAllAssignable(EntityStorage.class)) {
      // The classes must be equal exactly, so a storage registered for a superclass does not serve
      // its subclasses.
      if (type.equals(entityType(storage.getClass(), GenericEntity.class))) {
        return (EntityStorage<PK, T>) storage;
      }
    }
    // Having no matching service is an error, so callers never get a null storage.
    throw new IllegalStateException("No storage for: " + type.getName());
  }

  /**
   * The first type argument, in the generic supertypes of a class, that is a subtype of the
   * bound: the entity class of a storage or checker service.
   */
  static Class<?> entityType(Class<?> service, Class<?> bound) {
    for (Class<?> c = service; c != null; c = c.getSuperclass()) {
      Type[] supertypes = new Type[c.getGenericInterfaces().length + 1];
      // Interfaces and Object have a null generic superclass; the instanceof test below skips that
      // slot.
      supertypes[0] = c.getGenericSuperclass();
      System.arraycopy(c.getGenericInterfaces(), 0, supertypes, 1, supertypes.length - 1);
      for (Type supertype : supertypes) {
        if (supertype instanceof ParameterizedType) {
          for (Type argument : ((ParameterizedType) supertype).getActualTypeArguments()) {
            // Type variables and wildcards are not Class objects and are skipped, and the bound
            // skips key types such as Long.
            if (argument instanceof Class && bound.isAssignableFrom((Class<?>) argument)) {
              return (Class<?>) argument;
            }
          }
        }
      }
      for (Class<?> extended : c.getInterfaces()) {
        Class<?> found = entityType(extended, bound);
        if (found != null) {
          return found;
        }
      }
    }
    // When nothing is found, the service matches no entity class, since type.equals(null) is
    // false.
    return null;
  }

}
