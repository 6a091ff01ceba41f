/*
 * Drives each PosIcc command against a scripted Card and checks both the return value, which is
 * the response data length or a negative code, and the exact APDUs sent.
 */
package com.bw.dev;

import static org.junit.Assert.assertEquals;

import com.bw.spdev.IccReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PosIccTest {
	private final byte[] rsp = new byte[300];
	private final byte[] sw = new byte[2];
	private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes();

	private static byte[] hex(String s) {
		return Card.HEX.parseHex(s);
	}

	@Test
	public void aCardIsResetSelectedReadAndAskedForAnAc() {
		PosIcc.icc = new IccReader() {
			@Override
			public int Detect() {
				return 0;
			}

			@Override
			public int Reset() {
				return 0;
			}
		};
		// 80 on a detected card, the same code DevDetect reports for a contact card.
		assertEquals(80, PosIcc.IccDetect());
		assertEquals(0, PosIcc.IccReset());

		// One answer per command, taken in the order of the calls below.
		Card card = new Card("6F019000", "770282009000", "70015A9000", "9F3601019000", "9F26029000",
				"11229000", "9000", "9000").icc();
		// The return is the length of the response data: "6F019000" gives 2.
		assertEquals(2, PosIcc.IccSelectApp(1, PPSE, PPSE.length, rsp, sw));
		assertEquals(4, PosIcc.IccGetProcOptions(null, 0, rsp, sw));
		assertEquals(3, PosIcc.IccReadRecord(1, (byte) 1, rsp, sw));
		assertEquals(4, PosIcc.IccGetData((byte) 0x36, rsp, sw));
		assertEquals(3, PosIcc.IccGenerateAC((byte) 0x80, hex("0102"), 2, rsp, sw));
		assertEquals(2, PosIcc.IccInteralAuth(hex("09"), 1, rsp, sw));
		assertEquals(0, PosIcc.IccExternalAuth(hex("08"), 1, rsp, sw));
		assertEquals(0, PosIcc.IccProcScript(hex("84240000"), 4, rsp, sw));
		// SELECT carries Lc 0E, the 14 bytes of the name. READ RECORD puts the record in P1 and
		// (SFI << 3) | 4 in P2, so SFI 1 gives 0C; GET DATA sends 9F with the argument 36; a
		// 4-byte script goes out with two zero bytes added.
		assertEquals(Arrays.asList("00A404000E" + Card.HEX.formatHex(PPSE), "80A80000028300", "00B2010C",
				"80CA9F36", "80AE8000020102", "008800000109", "008200000108", "842400000000"), card.sent);
	}

	@Test
	public void statusWordsMapToTheirCodes() {
		// 6A81 gives -4 when the first argument is 0 and -3 when it is 1; data 6283 with 9000 is
		// an ordinary 2-byte answer.
		Card card = new Card("6A81", "6A81", "62839000", "6110", "0102039000", "").icc();
		assertEquals(-4, PosIcc.IccSelectApp(0, PPSE, PPSE.length, rsp, sw));
		assertEquals(-3, PosIcc.IccSelectApp(1, PPSE, PPSE.length, rsp, sw));
		assertEquals(2, PosIcc.IccSelectApp(1, PPSE, PPSE.length, rsp, sw));
		// 6110 makes the reader send GET RESPONSE with Le 10 and return the three data bytes of
		// the next answer.
		assertEquals(3, PosIcc.IccSelectApp(1, PPSE, PPSE.length, rsp, sw));
		assertEquals("00C0000010", card.sent.get(4));
		// An empty answer, a card that does not answer, gives -2.
		assertEquals(-2, PosIcc.IccSelectApp(1, PPSE, PPSE.length, rsp, sw));

		card = new Card("6985", "6984", "6A80", "6A83", "6C1A", "01026A82", "6985", "6A88").icc();
		// 144 data bytes go in an 83 template with length 81 90, so Lc is 93 (147) and the command
		// is 152 bytes, 304 hex characters, with no Le; 6985 gives -5.
		assertEquals(-5, PosIcc.IccGetProcOptions(new byte[144], 144, rsp, sw));
		assertEquals("80A800009383819000", card.sent.get(0).substring(0, 18));
		assertEquals(304, card.sent.get(0).length());
		// 6984 gives -70015 and then 6A80 gives -4; the command ends after the data, so the
		// comparison below appends 00 itself.
		assertEquals(-70015, PosIcc.IccGetProcOptions(hex("11"), 1, rsp, sw));
		assertEquals("80A800000383011100", card.sent.get(1) + "00");
		assertEquals(-4, PosIcc.IccGetProcOptions(hex("11"), 1, rsp, sw));
		assertEquals(-30, PosIcc.IccReadRecord(1, (byte) 2, rsp, sw));
		// 6C1A makes the reader repeat READ RECORD with Le 1A and return the two data bytes of the
		// next answer, even though its status is 6A82.
		assertEquals(2, PosIcc.IccReadRecord(2, (byte) 1, rsp, sw));
		assertEquals("00B2020C1A", card.sent.get(5));
		// With no data GENERATE AC goes out with Lc 00; 6985 gives -29 and 6A88 on GET DATA gives
		// -4.
		assertEquals(-29, PosIcc.IccGenerateAC((byte) 0x40, null, 0, rsp, sw));
		assertEquals("80AE400000", card.sent.get(6));
		assertEquals(-4, PosIcc.IccGetData((byte) 0x13, rsp, sw));
	}

	@Test
	public void issuerScriptsAreCheckedAndSentWithTheirLe() {
		// A script ending in Le 10 goes out whole and one ending in Le 00 without it; status 6283
		// or 63C1 gives 0, 6A80 gives -4.
		Card card = new Card("6283", "63C1", "6A80").icc();
		assertEquals(0, PosIcc.IccProcScript(hex("001E000002AABB10"), 8, rsp, sw));
		assertEquals(0, PosIcc.IccProcScript(hex("001E000002AABB00"), 8, rsp, sw));
		assertEquals(-4, PosIcc.IccProcScript(hex("8418000000"), 5, rsp, sw));
		assertEquals(Arrays.asList("001E000002AABB10", "001E000002AABB", "8418000000"), card.sent);

		// Malformed scripts give -9 and send nothing: len under four bytes, Lc FB with one byte
		// after it, or Lc 01 with two bytes left over, so the count stays at 3.
		assertEquals(-9, PosIcc.IccProcScript(hex("84180000"), 3, rsp, sw));
		assertEquals(-9, PosIcc.IccProcScript(hex("8424"), 2, rsp, sw));
		assertEquals(-9, PosIcc.IccProcScript(hex("84180000FB00"), 6, rsp, sw));
		assertEquals(-9, PosIcc.IccProcScript(hex("8418000001AA0000"), 8, rsp, sw));
		assertEquals(3, card.sent.size());
	}
}
