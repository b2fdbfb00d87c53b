/*
 * Computes SHA-256 digests of text. A Builder holds one MessageDigest and feeds it each text in
 * turn as bytes from Text.getBytes. build finishes the digest, and digest(CharSequence) is the
 * single-text shortcut over a fresh builder.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digests of text, as UTF-8.
 */
public abstract class Digests {

	public static byte[] digest(CharSequence text) throws IOException {
		return builder().digest(text).build();
	}

	public static Builder builder() throws IOException {
		try {
			// Each builder gets its own MessageDigest, because a MessageDigest holds running state
			// and is not shared between digests.
			return new Builder(MessageDigest.getInstance("SHA-256"));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/**
	 * One digest over several texts in turn.
	 */
	public static final class Builder {

		private Builder(MessageDigest digest) {
			this.digest = digest;
		}

		public Builder digest(CharSequence text) {
			// String.valueOf turns null into the text "null", so a null text digests the same as
			// those four letters.
			digest.update(Text.getBytes(String.valueOf(text)));
			return this;
		}

		public byte[] build() {
			// digest() also resets the MessageDigest, so a second build with no new text gives the
			// digest of no input.
			return digest.digest();
		}

		private final MessageDigest digest;
	}

	private Digests() {
	}
}
