/*
 * A single shared principal for users who have not been identified.
 */
package oracle.dbtools.common.util;

import java.io.Serializable;
import java.security.Principal;

/**
 * The principal of a user who has not been identified.
 */
public final class AnonymousPrincipal implements Principal, Serializable {

	@Override
	public String getName() {
		return "anonymous";
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Deserialization returns the shared ANONYMOUS, so identity comparisons with it still hold
	 * after a round trip.
	 */
	private Object readResolve() {
		return ANONYMOUS;
	}

	private AnonymousPrincipal() {
	}

	public static final AnonymousPrincipal ANONYMOUS = new AnonymousPrincipal();

	private static final long serialVersionUID = 1L;
}
