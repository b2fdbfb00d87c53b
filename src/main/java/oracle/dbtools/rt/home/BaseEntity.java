/*
 * Gives every stored entity its own metadata object, made at construction and returned by
 * reference for callers to fill.
 */
package oracle.dbtools.rt.home;

import com.sleepycat.persist.model.Persistent;

/**
 * Base of the stored entities: their metadata.
 */
@Persistent
public abstract class BaseEntity<PK> implements GenericEntity<PK> {

  protected BaseEntity() {
  }

  @Override
  public EntityMetaData metadata() {
    return metadata;
  }

  private EntityMetaData metadata = new EntityMetaData();

}
