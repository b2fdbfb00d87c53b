/*
 * The five modes that EntityStorage.store takes to choose how an entity is saved.
 */
package oracle.dbtools.rt.home;

/**
 * How an entity tree is stored: CREATE refuses an entity that exists already, UPDATE replaces
 * the entity of a given id, OVERWRITE replaces or creates by natural key, CACHE stores as is and
 * BUILTIN marks the entities as built in.
 */
public enum StoreMode {
  CREATE, UPDATE, OVERWRITE, CACHE, BUILTIN
}
