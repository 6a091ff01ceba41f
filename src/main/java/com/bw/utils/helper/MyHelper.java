/*
 * Byte-array helpers in C argument order, destination before source, the reverse of the
 * System.arraycopy they call.
 */
package com.bw.utils.helper;

/**
 * C-style helpers over byte arrays, shared by the device and EMV classes.
 */
public class MyHelper {

	public static void memcpy(byte[] dst, byte[] src, int len) {
		System.arraycopy(src, 0, dst, 0, len);
	}

	public static void memcpy(byte[] dst, int dstOff, byte[] src, int srcOff, int len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
	}

	/**
	 * Compares the first len bytes as unsigned values: 0 when they are equal, else the difference
	 * at the first byte that differs.
	 */
	public static int memcmp(byte[] a, byte[] b, int len) {
		for (int i = 0; i < len; i++) {
			// Bytes are masked to unsigned, so 80 against 7F gives 1, not a negative value.
			int d = (a[i] & 0xff) - (b[i] & 0xff);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/**
	 * The 4-byte big-endian unsigned number at the start of data.
	 */
	public static long StrToLong(byte[] data) {
		return StrToLong(data, 0);
	}

	/**
	 * Reads four bytes big-endian from off: 00 00 01 00 gives 256; the result is at most
	 * 0xFFFFFFFF and never negative.
	 */
	public static long StrToLong(byte[] data, int off) {
		long value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (data[off + i] & 0xff);
		}
		return value;
	}

	/**
	 * The number held in the first len bytes of packed BCD, two digits a byte.
	 */
	public static long StrToLongByLen(byte[] data, int len) {
		// len bytes give 2*len digits: 00 00 12 34 with len 4 parses "00001234" as 1234. A nibble
		// above 9 makes parseLong throw NumberFormatException; up to 9 bytes, 18 digits, always
		// fit a long.
		return Long.parseLong(BCDHelper.bcdToString(data, 0, len * 2));
	}

	public static void sleep_ms(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it; the sleep may then be
			// shorter than ms.
			Thread.currentThread().interrupt();
		}
	}
}
