/*
 * Runs UpCard.GetUpCardInfo against a contactless card given four responses, checking how the
 * fourth response is cut into fields and what was sent. It also checks that each failing step
 * returns null and writes its own code into the passed time buffer.
 */
package com.bw.emvcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bw.dev.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpCardTest {
	private static final String TIME = "20261215093000";

	private static String hex(byte[] b) {
		return Card.HEX.formatHex(b);
	}

	@Test
	public void theCardsInformationIsCutIntoItsFields() {
		// Byte layout: name 0–19, number 20–29, track 2 30–49, track 3 50–103, expiry 104–105, two
		// bytes not kept, session key 108–115.
		String info = "41".repeat(20) + "42".repeat(10) + "43".repeat(20) + "44".repeat(54) + "2612" + "FFFF"
				+ "45".repeat(8);
		Card card = new Card("6F009000", "0102030405060708090A9000", "059000", info + "9000").picc();
		UpCard.UpCardInfo up = UpCard.GetUpCardInfo(Card.HEX.parseHex(TIME));
		assertEquals("0102030405060708090A", hex(up.CardChipSn));
		assertEquals(5, up.DefaultRecordNum);
		assertEquals("41".repeat(20), hex(up.CardName));
		assertEquals("42".repeat(10), hex(up.CardNum));
		assertEquals("43".repeat(20), hex(up.Track2_Info));
		assertEquals("44".repeat(54), hex(up.Track3_Info));
		assertEquals("2612", hex(up.ExpDate));
		assertEquals("45".repeat(8), hex(up.SessionKeyInfo));
		assertEquals("00A404000FA000000333435550", card.sent.get(0).substring(0, 26));
		// Lc 08 covers the seven time bytes plus a trailing 0x80.
		assertEquals("80F8020008" + TIME + "80", card.sent.get(3));
	}

	@Test
	public void eachFailingStepLeavesItsCodeInDateinfo() {
		byte[] dateinfo = Card.HEX.parseHex(TIME);
		// dateinfo is reused, so later calls send a time whose first byte holds the previous code.
		// A bad first status gives 0x50, a bad third 0x51 and an empty fourth response 0x52.
		new Card("6A82").picc();
		assertNull(UpCard.GetUpCardInfo(dateinfo));
		assertEquals(0x50, dateinfo[0]);
		new Card("9000", "9000", "6A83").picc();
		assertNull(UpCard.GetUpCardInfo(dateinfo));
		assertEquals(0x51, dateinfo[0]);
		new Card("9000", "9000", "9000", "").picc();
		assertNull(UpCard.GetUpCardInfo(dateinfo));
		assertEquals(0x52, dateinfo[0]);
	}
}
