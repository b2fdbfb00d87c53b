/*
 * Builds the principal arrays kept in sessions. principals puts one User first and a Role for each
 * name after it. Since their constructors are private, only the factory methods here create either
 * kind. User and Role share Named, whose equality counts the class, so a user and a role with the
 * same name are never equal.
 */
package oracle.dbtools.rt.authentication;

import java.io.Serializable;
import java.security.Principal;

/**
 * The principals of an authenticated user: the user, and one principal for each of its roles.
 */
public abstract class Principals {

	/**
	 * The user's principal first, then those of its roles.
	 */
	public static Principal[] principals(String user, String... roles) {
		// One slot more than the roles: principals("alice", "admin") gives [User(alice),
		// Role(admin)].
		Principal[] principals = new Principal[roles.length + 1];
		principals[0] = user(user);
		for (int i = 0; i < roles.length; i++) {
			principals[i + 1] = new Role(roles[i]);
		}
		return principals;
	}

	public static Principal user(String name) {
		return new User(name);
	}

	/**
	 * A user, told apart from a role by its class.
	 */
	public static final class User extends Named {
		private User(String name) {
			super(name);
		}

		private static final long serialVersionUID = 1L;
	}

	/**
	 * A role, told apart from a user by its class.
	 */
	public static final class Role extends Named {
		private Role(String name) {
			super(name);
		}

		private static final long serialVersionUID = 1L;
	}

	private abstract static class Named implements Principal, Serializable {

		private Named(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean equals(Object other) {
			return other != null && other.getClass() == getClass() && name.equals(((Named) other).name);
		}

		@Override
		public int hashCode() {
			// Hashing the name alone agrees with equals, which also requires equal names.
			return name.hashCode();
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "(" + name + ")";
		}

		private final String name;

		private static final long serialVersionUID = 1L;
	}

	private Principals() {
	}
}
