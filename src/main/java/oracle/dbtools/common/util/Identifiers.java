/*
 * Hands out one SecureRandom created when the class loads, so every caller draws from the same
 * instance.
 */
package oracle.dbtools.common.util;

import java.security.SecureRandom;

/**
 * Identifiers and the randomness they are made from.
 */
public abstract class Identifiers {

	/**
	 * The shared source of secure random numbers.
	 */
	public static SecureRandom rng() {
		return RNG;
	}

	private Identifiers() {
	}

	private static final SecureRandom RNG = new SecureRandom();
}
