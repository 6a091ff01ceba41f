/*
 * Drives PosPicc commands against a scripted Card, checking return values and the APDUs sent, then
 * PiccDetect against a reader that counts opens and closes.
 */
package com.bw.dev;

import static org.junit.Assert.assertEquals;

import com.bw.spdev.PiccReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PosPiccTest {
	private final byte[] rsp = new byte[300];
	private final byte[] sw = new byte[2];
	/**
	 * Eight bytes, so SELECT carries Lc 08.
	 */
	private static final byte[] AID = Card.HEX.parseHex("A000000333010101");
	private int opens, closes;

	private static byte[] hex(String s) {
		return Card.HEX.parseHex(s);
	}

	@Test
	public void aContactlessCardIsSelectedReadAndAskedForAnAc() {
		Card card = new Card("6F029000", "7702829000", "70019000", "9F79019000", "9F27019000", "12349000",
				"9000", "9000", "AA9000", "BB9000").picc();
		assertEquals(2, PosPicc.PiccSelectApp(AID, AID.length, rsp, sw));
		// Unlike PosIcc, contactless commands with data end in Le 00: GET PROCESSING OPTIONS sends
		// 83 02 and the two bytes under Lc 04, then 00.
		assertEquals(3, PosPicc.PiccGetProcOptions(hex("0102"), 2, rsp, sw));
		// Record 1 of SFI 2: P2 is (2 << 3) | 4 = 14.
		assertEquals(2, PosPicc.PiccReadRecord(1, (byte) 2, rsp, sw));
		assertEquals(3, PosPicc.PiccGetData((byte) 0x79, rsp, sw));
		assertEquals(3, PosPicc.PiccGenerateAC((byte) 0x40, hex("33"), 1, rsp, sw));
		assertEquals(2, PosPicc.PiccInteralAuth(hex("44"), 1, rsp, sw));
		assertEquals(0, PosPicc.PiccExternalAuth(hex("55"), 1, rsp, sw));
		assertEquals(0, PosPicc.PiccProcScript(hex("8424000002AABB"), 7, rsp, sw));
		// P1 is 80 with the argument 3 in its low bits, giving 83.
		assertEquals(1, PosPicc.PiccUpCardReadBinary((byte) 3, rsp, sw));
		// The seven given bytes are followed by one byte 80, so Lc is 08; the argument 1 goes in
		// P2.
		assertEquals(1, PosPicc.PiccUpCardGetBankCardInfo((byte) 1, hex("20261215093000"), rsp, sw));
		assertEquals(Arrays.asList("00A4040008A000000333010101", "80A800000483020102", "00B20114",
				"80CA9F79", "80AE40000133", "008800000144", "008200000155", "8424000002AABB00", "00B08300",
				"80F80201082026121509300080"), card.sent);
	}

	@Test
	public void statusWordsMapToTheirCodes() {
		Card card = new Card("6A81", "62839000", "6985", "6984", "6A80", "6A83", "6985", "6A88", "", "63C1",
				"6A80").picc();
		assertEquals(-3, PosPicc.PiccSelectApp(AID, AID.length, rsp, sw));
		assertEquals(2, PosPicc.PiccSelectApp(AID, AID.length, rsp, sw));
		// 200 data bytes: length 81 C8 inside the 83 template makes Lc CB (203); 6985 gives -5.
		assertEquals(-5, PosPicc.PiccGetProcOptions(new byte[200], 200, rsp, sw));
		assertEquals("80A80000CB8381C800", card.sent.get(2).substring(0, 18));
		// Then 6984 gives -70015, 6A80 -4, 6A83 on READ RECORD -30, 6985 on GENERATE AC -29, 6A88
		// on GET DATA -4 and no answer -2.
		assertEquals(-70015, PosPicc.PiccGetProcOptions(hex("11"), 1, rsp, sw));
		assertEquals(-4, PosPicc.PiccGetProcOptions(hex("11"), 1, rsp, sw));
		assertEquals(-30, PosPicc.PiccReadRecord(1, (byte) 1, rsp, sw));
		assertEquals(-29, PosPicc.PiccGenerateAC((byte) 0x80, null, 0, rsp, sw));
		assertEquals(-4, PosPicc.PiccGetData((byte) 0x6D, rsp, sw));
		assertEquals(-2, PosPicc.PiccGetData((byte) 0x6D, rsp, sw));

		// A 4-byte script goes out with two zero bytes added and 63C1 gives 0; a trailing Le 00 is
		// dropped before sending, and 6A80 gives -4.
		assertEquals(0, PosPicc.PiccProcScript(hex("84240000"), 4, rsp, sw));
		assertEquals(-4, PosPicc.PiccProcScript(hex("8424000001AA00"), 7, rsp, sw));
		assertEquals(Arrays.asList("842400000000", "8424000001AA"), card.sent.subList(9, 11));
		// Malformed scripts give -9, as on the contact reader.
		assertEquals(-9, PosPicc.PiccProcScript(hex("842400"), 3, rsp, sw));
		assertEquals(-9, PosPicc.PiccProcScript(hex("84240000FB00"), 6, rsp, sw));
		assertEquals(-9, PosPicc.PiccProcScript(hex("8424000001AA0000"), 8, rsp, sw));
	}

	@Test
	public void verifyFingerSendsTheDataIn255ByteBlocks() {
		Card card = new Card("9000", "9000", "").picc();
		assertEquals(0, PosPicc.PiccVerifyFinger(new byte[300], 300, rsp, sw));
		assertEquals("002000B0FF", card.sent.get(0).substring(0, 10));
		assertEquals(520, card.sent.get(0).length());
		assertEquals("002000B32D", card.sent.get(1).substring(0, 10));
		assertEquals(100, card.sent.get(1).length());
		// Exactly 255 bytes go as one block with P2 B2; no answer gives -2.
		assertEquals(-2, PosPicc.PiccVerifyFinger(new byte[255], 255, rsp, sw));
		assertEquals("002000B2FF", card.sent.get(2).substring(0, 10));

		card = new Card("6300", "9000", "6300").picc();
		// 6300 on the first block gives -4 and stops there; on the second block it gives -4 too.
		assertEquals(-4, PosPicc.PiccVerifyFinger(new byte[300], 300, rsp, sw));
		assertEquals(1, card.sent.size());
		assertEquals(-4, PosPicc.PiccVerifyFinger(new byte[300], 300, rsp, sw));
	}

	private void reader(int openRet, int detectErr) {
		PosPicc.picc = new PiccReader() {
			@Override
			public int Open() {
				opens++;
				return openRet;
			}

			@Override
			public int Detect(byte mode) {
				Card.errNo = detectErr;
				return detectErr == 0 ? 0 : -1;
			}

			@Override
			public int Close() {
				return closes++;
			}
		};
	}

	@Test
	public void piccDetectOpensOnceAndMapsTheReadersErrors() throws Exception {
		Card.useSys();
		PosPicc.PiccClose();
		reader(0, 0);
		// 'R', 'S' and 'T' are the chars 82, 83 and 84, the codes DevDetect reports. Two detects
		// in a row open the reader only once.
		assertEquals('R', PosPicc.PiccDetect());
		assertEquals('R', PosPicc.PiccDetect());
		assertEquals(1, opens);
		reader(0, -3204);
		// -3204 gives 'S' and closes the reader.
		assertEquals('S', PosPicc.PiccDetect());
		assertEquals(1, closes);
		reader(0, -3001);
		assertEquals('T', PosPicc.PiccDetect());
		// After that close this detect opened the reader again, and -3001 gave 'T'.
		assertEquals(2, opens);
		reader(-1, 0);
		// An Open that fails gives 170.
		assertEquals(170, PosPicc.PiccDetect());
	}
}
