package de.eq3.cbcs.util.core;

import java.util.HexFormat;

/**
 * Replacement for the maker's byte utilities, which are not to be had: the calls the update tool
 * makes.
 */
public class ByteArrayUtils {

	/**
	 * The low length bytes of value, big-endian: getBytes(0x123456, 3) gives {0x12, 0x34, 0x56}.
	 */
	public static byte[] getBytes(final int value, final int length) {
		final byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) (value >> (8 * (length - 1 - i)));
		}
		return bytes;
	}

	/**
	 * Two uppercase digits per byte, no separators.
	 */
	public static String getHexString(final byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}
}
