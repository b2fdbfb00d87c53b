/*
 * A mutable holder whose setters return this, so calls chain, e.g. new
 * EntityMetaData().entityType(EntityType.LOCAL).createdBy(user, when). The creator and the updater
 * are each set together with their time in one call, so a name is never recorded without its time.
 */
package oracle.dbtools.rt.home;

import com.sleepycat.persist.model.Persistent;

/**
 * Who made and changed an entity and when, its type, its guid and its version.
 */
@Persistent
public class EntityMetaData {

  public EntityType entityType() {
    return entityType;
  }

  public EntityMetaData entityType(EntityType entityType) {
    this.entityType = entityType;
    return this;
  }

  public byte[] guid() {
    return guid;
  }

  /**
   * The array itself is kept, and guid() returns it without copying; a caller's later changes to
   * it show here.
   */
  public EntityMetaData guid(byte[] guid) {
    this.guid = guid;
    return this;
  }

  public String createdBy() {
    return createdBy;
  }

  public long created() {
    return created;
  }

  public EntityMetaData createdBy(String user, long when) {
    this.createdBy = user;
    this.created = when;
    return this;
  }

  public String updatedBy() {
    return updatedBy;
  }

  public long updated() {
    return updated;
  }

  public EntityMetaData updatedBy(String user, long when) {
    this.updatedBy = user;
    this.updated = when;
    return this;
  }

  public Number version() {
    return version;
  }

  public EntityMetaData version(Number version) {
    this.version = version;
    return this;
  }

  /**
   * Every field is null or zero until it is set.
   */
  private EntityType entityType;
  private byte[] guid;
  private String createdBy;
  private long created;
  private String updatedBy;
  private long updated;
  private Number version;

}
