/*
 * The two origins an entity can have, recorded in EntityMetaData's entityType.
 */
package oracle.dbtools.rt.home;

/**
 * Where an entity comes from: made by a user, or built into the product (then it may not be
 * overwritten).
 */
public enum EntityType {
  LOCAL, BUILTIN
}
