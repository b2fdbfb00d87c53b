/*
 * Holds one parsed user of the credentials file. It checks passwords against the stored salt and
 * hash through SSHA and builds new lines for the file.
 */
package oracle.dbtools.rt.authentication.file;

/**
 * A user of the credentials file: its name, roles and salted password hash. One line of the file
 * reads name;{SSHA-512}base64;role1,role2.
 */
public final class FileUser {

	FileUser(final String name, final byte[] salt, final byte[] hash, final String[] roles) {
		this.name = name;
		this.salt = salt;
		this.hash = hash;
		this.roles = roles;
	}

	public String name() {
		return name;
	}

	public String[] roles() {
		return roles;
	}

	public boolean validate(final char[] password) {
		return SSHA.verify(salt, hash, password);
	}

	/**
	 * The line of the credentials file for the user, the password hashed with a new salt.
	 */
	public static String line(final String name, final char[] password, final String... roles) {
		// encode returns the new salt at index 0 and the hash at index 1. The second encode
		// formats that pair as the stored password field.
		final byte[][] saltAndHash = SSHA.encode(password);
		final StringBuilder line = new StringBuilder(name).append(';').append(SSHA.encode(saltAndHash[0], saltAndHash[1]));
		for (int i = 0; i < roles.length; i++) {
			// The first role follows a semicolon and the rest follow commas, so roles admin and
			// dev end the line with ;admin,dev. With no roles, the line ends after the password
			// field.
			line.append(i == 0 ? ';' : ',').append(roles[i]);
		}
		return line.toString();
	}

	private final String name;
	private final byte[] salt;
	private final byte[] hash;
	private final String[] roles;
}
