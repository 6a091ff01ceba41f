/*
 * Turns packed BCD into a digit string and a digit string into packed BCD, one nibble per digit.
 */
package com.bw.utils.helper;

/**
 * Packed BCD: two decimal digits a byte, the high nibble first.
 */
public class BCDHelper {

	/**
	 * The first digits digits of the packed BCD that starts at bcd[off].
	 */
	public static String bcdToString(byte[] bcd, int off, int digits) {
		StringBuilder sb = new StringBuilder(digits);
		for (int i = 0; i < digits; i++) {
			// Digit i sits in byte i/2, in the high nibble for even i: bytes 12 34 with digits 3
			// give "123". A nibble above 9 yields a character past '9', such as ':' for 0xA.
			int b = bcd[off + i / 2];
			sb.append((char) ('0' + ((i % 2 == 0) ? (b >> 4) & 0x0f : b & 0x0f)));
		}
		return sb.toString();
	}

	/**
	 * Packs a digit string two digits a byte; an odd count is padded with a leading 0.
	 */
	public static byte[] StrToBCD(String str) {
		if (str.length() % 2 != 0) {
			// "123" becomes "0123", packed as 01 23.
			str = "0" + str;
		}
		byte[] bcd = new byte[str.length() / 2];
		for (int i = 0; i < bcd.length; i++) {
			bcd[i] = (byte) (((str.charAt(2 * i) - '0') << 4) | (str.charAt(2 * i + 1) - '0'));
		}
		return bcd;
	}
}
