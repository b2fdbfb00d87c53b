/*
 * Hashes passwords with SHA-512 over the password bytes followed by a random 8-byte salt. Stored
 * text is "{SSHA-512}" plus Base64 of the hash followed by the salt. encode(char[]) makes a new
 * salt and hash, encode(salt, hash) builds the stored text, and decode splits it back. verify
 * rehashes a password with the stored salt and compares. All hashing shares one MessageDigest
 * under a lock on the class.
 */
package oracle.dbtools.rt.authentication.file;

import java.nio.CharBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.Text;

/** 
 * Salted Secure Hash Algorithm
 * <p>
 * Produces a {@code SHA-512} hash over credentials and a randomly-generated (8
 * byte) salt.
 * 
 * 
 * 
 */
class SSHA {
	/**
	 * SHA-512 yields 512 bits, that is 64 bytes.
	 */
	static final int HASH_LENGTH = 64;

	static byte[] decode(final String encoded, final byte hashResult[]) {
		// Skips as many leading characters as the tag has. With the default 8-byte salt the Base64
		// decodes to 72 bytes: bytes 0-63 are the hash and 64-71 the salt.
		final String ssha = encoded.substring(SSHA_TAG.length());
		final byte[] result = Base64.base64ToByteArray(ssha);
		final byte[] salt = new byte[result.length - HASH_LENGTH];

		System.arraycopy(result, 0, hashResult, 0, HASH_LENGTH);
		System.arraycopy(result, HASH_LENGTH, salt, 0, result.length - HASH_LENGTH);

		return salt;
	}

	static String encode(final byte[] salt, final byte hash[]) {
		// Checked only when assertions are enabled.
		assert hash.length == HASH_LENGTH;

		final byte[] res = new byte[HASH_LENGTH + salt.length];
		System.arraycopy(hash, 0, res, 0, HASH_LENGTH);
		System.arraycopy(salt, 0, res, HASH_LENGTH, salt.length);

		return SSHA_TAG + Base64.byteArrayToBase64(res);
	}

	static byte[][] encode(final char[] credentials) {
		final SecureRandom rng = Identifiers.rng();
		final byte salt[] = new byte[SALT_SIZE];

		rng.nextBytes(salt);

		final byte hash[] = compute(salt, bytes(credentials));

		return new byte[][] { salt, hash };
	}

	static boolean verify(final byte[] salt, final byte[] hash, final char[] credentials) {
		final byte newHash[] = compute(salt, bytes(credentials));
		// Arrays.equals matches only when length and every byte agree.
		return Arrays.equals(hash, newHash);
	}

	private static byte[] bytes(final char[] credentials) {
		final CharBuffer charBuf = CharBuffer.wrap(credentials);
		return Text.defaultCharset().encode(charBuf).array();
	}

	private static byte[] compute(final byte salt[], final byte password[]) {
		final byte[] buff = new byte[password.length + salt.length];
		System.arraycopy(password, 0, buff, 0, password.length);
		System.arraycopy(salt, 0, buff, password.length, salt.length);

		byte hash[] = null;

		// A MessageDigest holds state between calls, so the shared instance is reset and used
		// under the class lock.
		synchronized (SSHA.class) {
			md.reset();
			hash = md.digest(buff);
		}

		return hash;
	}

	private static MessageDigest messageDigest() {
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("SHA-512");
		} catch (final NoSuchAlgorithmException e) {
			// message indicates algorithm not found - return null
		}

		return md;
	}

	private static final MessageDigest md = messageDigest();
	private static final int SALT_SIZE = 8;
	private static final String SSHA_TAG = "{SSHA-512}";
}
