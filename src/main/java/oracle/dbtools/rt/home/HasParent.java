/*
 * Reads and sets the primary key of the entity's parent.
 */
package oracle.dbtools.rt.home;

/**
 * An entity stored as the child of another one.
 */
public interface HasParent<PK> {

  PK parentId();

  void parentId(PK parentId);

}
