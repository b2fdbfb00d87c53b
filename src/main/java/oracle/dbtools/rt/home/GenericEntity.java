/*
 * Exposes a primary key of type PK that can be set, along with the entity's metadata.
 */
package oracle.dbtools.rt.home;

/**
 * An entity of the store: its primary key and its metadata.
 */
public interface GenericEntity<PK> {

  PK id();

  void id(PK id);

  EntityMetaData metadata();

}
