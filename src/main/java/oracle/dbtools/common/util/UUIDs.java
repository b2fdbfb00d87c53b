/*
 * Fills a 16-byte array from a random UUID, most significant long first, in ByteBuffer's default
 * big-endian order.
 */
package oracle.dbtools.common.util;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Random (version 4) UUIDs as their 16 bytes.
 */
public abstract class UUIDs {

	public static byte[] uuid() {
		UUID uuid = UUID.randomUUID();
		return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
	}

	private UUIDs() {
	}
}
