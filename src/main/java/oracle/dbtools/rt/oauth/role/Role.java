/*
 * Wraps one role name, and only code in this package can construct it.
 */
package oracle.dbtools.rt.oauth.role;

/**
 * A role that scopes can require.
 */
public final class Role {

	Role(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	private final String name;
}
