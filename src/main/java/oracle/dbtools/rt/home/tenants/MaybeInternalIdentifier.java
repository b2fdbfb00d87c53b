/*
 * Implemented by identifiers, so callers can test them with isInternal.
 */
package oracle.dbtools.rt.home.tenants;

/**
 * An identifier that may belong to the product's internal tenant.
 */
public interface MaybeInternalIdentifier {

	boolean isInternal();
}
