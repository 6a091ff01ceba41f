/*
 * Two lookups that each return a fresh copy of a value: one walks raw BER-TLV bytes, the other
 * reads the Elements table.
 */
package com.bw.emvcore;

import java.util.Arrays;

/**
 * BER-TLV look-ups.
 */
class Tlv_Fci {

	/**
	 * Searches the len bytes of buf from start for tag (one or two bytes), going into constructed
	 * templates, and returns a copy of its value; null when it is absent or the data is cut short.
	 */
	static byte[] SearchTLV(int start, short tag, byte[] buf, int len) {
		// Clamped to buf.length so a len that runs past the array ends the search instead of
		// throwing.
		int end = Math.min(start + len, buf.length);
		int p = start;
		while (p < end) {
			boolean constructed = (buf[p] & 0x20) != 0;
			int t = buf[p++] & 0xff;
			// Five low bits all set mean a second tag byte follows: 9F 36 becomes 0x9F36.
			if ((t & 0x1f) == 0x1f && p < end) {
				t = (t << 8) | (buf[p++] & 0xff);
			}
			if (p >= end) {
				return null;
			}
			// Under 0x80 the byte is the length; 0x81 takes the next byte and 0x82 the next two,
			// big-endian, so 82 01 04 gives 260; any other long form returns null.
			int l = buf[p++] & 0xff;
			if (l == 0x81 && p < end) {
				l = buf[p++] & 0xff;
			} else if (l == 0x82 && p + 1 < end) {
				l = ((buf[p] & 0xff) << 8) | (buf[p + 1] & 0xff);
				p += 2;
			} else if (l > 0x7f) {
				return null;
			}
			if (p + l > end) {
				return null;
			}
			// tag is a short, so 0x9F36 arrives negative; masking with 0xffff gives back 0x9F36 to
			// compare with t.
			if (t == (tag & 0xffff)) {
				return Arrays.copyOfRange(buf, p, p + l);
			}
			if (constructed) {
				// Looks only inside this template's l bytes; the first match, depth first, wins.
				byte[] value = SearchTLV(p, tag, buf, l);
				if (value != null) {
					return value;
				}
			}
			p += l;
		}
		return null;
	}

	/**
	 * The value of the Elements entry with this tag, or null when that entry is empty or absent.
	 */
	static byte[] EMVGetTLVData(short tag) {
		for (Elements.EMV_DATA e : Elements.k_EmvData) {
			if (e.Tag == (tag & 0xffff)) {
				return e.DataLen == 0 ? null : Arrays.copyOf(e.Data, e.DataLen);
			}
		}
		return null;
	}
}
