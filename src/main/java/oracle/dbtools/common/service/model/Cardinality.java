/*
 * Lists the two cardinalities that a Reference annotation can declare.
 */
package oracle.dbtools.common.service.model;

public enum Cardinality {
	
	OneToOne,
	ManyToOne
	
}
