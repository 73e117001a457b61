package com.elderex.sdk.obfuscated;

import java.util.Arrays;

public final class Uuid {
	private static boolean containsNonHex(final String value) {
		final String HEX_DIGITS = "0123456789ABCDEFabcdef";	
		final int len = value.length();
		boolean nonhex = false;
		// Check all chars.
		for (int i = 0; i < len; i++) {
			// Check char against all hex digits.
			char ch = value.charAt(i);
			// k reaching the alphabet length means no hex digit matched.
			int k = 0; 
			for (k = 0; k < HEX_DIGITS.length(); k++)
				if (ch == HEX_DIGITS.charAt(k)) break;
			// Char not in hex char-set.
			if (k == HEX_DIGITS.length()) {
				nonhex = true;
				break;
			}
		}
		return nonhex;
	}

	/**
	 * UUID bytes.
	 */
	private byte[] bytes;

	/**
	 * String constructor.
	 * <p>
	 * Can handle additional '-' characters in the text
	 * representation of the uuid.
	 */
	public Uuid(String value) {
		// Remove separators.
		value = value.replaceAll("-", "");
		// Byte size representation.
		int len;
		// If invalid chars then use an empty uuid.
		if (containsNonHex(value)) {
			// Any non-hex character produces an empty UUID, whose toString is "" and which equals
			// only other empty UUIDs.
			bytes = new byte[0];
		} else {
			// Convert chars to bytes.
			len = value.length() / 2;
			// With an odd digit count the last character is dropped; for example, 33 hex digits
			// give 16 bytes.
			bytes = new byte[len];
			char char1;
			char char2;
			for (int i = 0; i < len; i++) {
				// Fetch char bytes from hexadecimal String.
				char1 = value.substring(i << 1, (i << 1) + 2).toCharArray()[0];
				char2 = value.substring(i << 1, (i << 1) + 2).toCharArray()[1];
				// Combine chars into a byte.
				bytes[i] = (byte) ((Integer.valueOf(char1 + "", 16) << 4) + Integer
						.valueOf(char2 + "", 16));
			}
		}
	}

	/**
	 * String representation method.
	 */
	@Override
	public final String toString() {
		char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'a', 'b', 'c', 'd', 'e', 'f' };
		final byte[] bytes = this.bytes;
		final int bytelen = bytes.length;
		final char[] char_bytes = new char[bytelen * 2];
		// Convert bytes to chars.
		for (int i = 0; i < bytelen; i++) {
			// Masking with 0xFF keeps negative bytes in the range 0–255, so -1 prints as "ff".
			int byte_int = bytes[i] & 0xFF;
			char_bytes[i << 1] = HEX_DIGITS[byte_int >>> 4];
			char_bytes[(i << 1) + 1] = HEX_DIGITS[byte_int & 0x0F];
		}
		// Convert chars to String.
		final String intermediate_text = new String(char_bytes);
		// Insert dashes.
		StringBuilder text = new StringBuilder();
		int len = intermediate_text.length();
		// Dashes are placed in the 8-4-4-4-rest pattern only as far as the length allows, so
		// shorter values are printed with fewer groups.
		text.append(intermediate_text.substring(0, 8 < len ? 8 : len));
		if (8 < len) {
			text.append("-");
			text.append(intermediate_text.substring(8, 12 < len ? 12 : len));
			if (12 < len) {
				text.append("-");
				text.append(intermediate_text.substring(12, 16 < len ? 16 : len));
				if (16 < len) {
					text.append("-");
					text.append(intermediate_text.substring(16, 20 < len ? 20 : len));
					if (20 < len) {
						text.append("-");
						text.append(intermediate_text.substring(20, len));
					}
				}
			}
		}
		return text.toString();
	}

	@Override
	public final int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public final boolean equals(Object other) {
		boolean same = false;
		if (other instanceof Uuid) {
			Uuid that = (Uuid) other;
			int size = bytes.length;
			if (size == that.bytes.length) {
				same = true;
				for (int i = 0; i < size; i++)
					if (bytes[i] != that.bytes[i]) {
						same = false;
						break;
					}
			}
		}
		return same;
	}
}
