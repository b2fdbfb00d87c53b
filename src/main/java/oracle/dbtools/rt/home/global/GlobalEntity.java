package oracle.dbtools.rt.home.global;

import oracle.dbtools.rt.home.GenericEntity;

/**
 * An entity that belongs to no tenant, keyed by a number.
 */
public interface GlobalEntity extends GenericEntity<Long> {

}
