/*
 * Checks Ec's electronic cash rules on amounts, AC type, balance and reset threshold. Before each
 * test the EmvCore singleton is cleared by reflection and made again, so its constructor reruns
 * TermEcInit and every test starts from the defaults.
 */
package com.bw.emvcore;

import static org.junit.Assert.assertEquals;

import com.bw.dev.Card;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.math.BigInteger;

@RunWith(RobolectricTestRunner.class)
public class EcTest {

	private static Elements.EMV_DATA data(int idx) {
		return Elements.k_EmvData[idx];
	}

	private static int check(long amount) {
		TermPara.AuthAmt = BigInteger.valueOf(amount);
		return Ec.emvCheckECTrans();
	}

	@Before
	public void newEmvCore() throws Exception {
		// Changed first so the defaults test passes only if TermEcInit sets them back.
		Ec.emvSetTmECTSI(0);
		Ec.emvSetTmECTTLVal(5);
		Field f = EmvCore.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		EmvCore.getInstance();
		// Elements is static and keeps values between tests, so TRANS_TYPE is reset to 0.
		data(Elements.TRANS_TYPE).Data[0] = 0;
	}

	@Test
	public void creatingEmvCorePutsTheEcDefaultsInForce() {
		assertEquals(1, data(Elements.EC_TSI).Data[0]);
		assertEquals(1, Ec.emvGetTmECTransFlg());
		assertEquals(1, Ec.emvGetTmECTTLFlg());
		assertEquals(1000, Ec.emvGetTmECTTLVal());
		// With the defaults, 999 is under the 1000 limit and gives 0.
		assertEquals(0, check(999));
	}

	@Test
	public void anEcTransactionStaysUnderTheTerminalOrTheFloorLimit() {
		// 1000 itself is refused, and transaction type 1 is refused even for 10.
		assertEquals(-1, check(1000));
		data(Elements.TRANS_TYPE).Data[0] = 1;
		assertEquals(-1, check(10));
		data(Elements.TRANS_TYPE).Data[0] = 0;

		// With the flag cleared the floor limit of the selected application, entry 3, applies: 499
		// passes and 500 fails.
		Ec.emvSetTmECTTLFlg(0);
		AppList.k_SelAppNo = 3;
		AppList.k_AppList[3].FloorLimit = 500;
		assertEquals(0, check(499));
		assertEquals(-1, check(500));

		// With TSI 0, even 1 is refused.
		Ec.emvSetTmECTSI(0);
		assertEquals(-1, check(1));
	}

	@Test
	public void theAcTypeComesFromTheBalanceOrTheTerminalType() {
		// The balance holds the digits 000000005000 and the threshold 000000003000. 1000 leaves
		// 4000, above the threshold, and gives 1; 2001 leaves 2999, below it, and the result then
		// follows the terminal type: 2 for 22, 1 for 23.
		System.arraycopy(Card.HEX.parseHex("000000005000"), 0, data(Elements.EC_BALANCE).Data, 0, 6);
		System.arraycopy(Card.HEX.parseHex("000000003000"), 0, data(Elements.EC_RSTTHRES).Data, 0, 6);
		TermPara.AuthAmt = BigInteger.valueOf(1000);
		assertEquals(1, Ec.emvCheckECTransACType());
		TermPara.AuthAmt = BigInteger.valueOf(2001);
		data(Elements.TERM_TYPE).Data[0] = 0x22;
		assertEquals(2, Ec.emvCheckECTransACType());
		data(Elements.TERM_TYPE).Data[0] = 0x23;
		assertEquals(1, Ec.emvCheckECTransACType());
		TermPara.AuthAmt = BigInteger.valueOf(6000);
		data(Elements.TERM_TYPE).Data[0] = 0x14;
		// 6000 is more than the balance; with terminal type 14 it gives 2.
		assertEquals(2, Ec.emvCheckECTransACType());
	}

	@Test
	public void theBalanceAndThresholdAreReadFromTheCard() {
		// Argument 1 reads through the contact reader: a 6-byte 9F79 value goes into EC_BALANCE
		// and gives 0, a 5-byte one gives -9.
		Card icc = new Card("9F79060000000123459000", "9F790500000123459000").icc();
		assertEquals(0, Ec.emvGetECBalance(1));
		assertEquals("000000012345", Card.HEX.formatHex(data(Elements.EC_BALANCE).Data));
		assertEquals(-9, Ec.emvGetECBalance(1));
		assertEquals("80CA9F79", icc.sent.get(0));

		// Argument 2 reads through the contactless reader: 9F6D fills EC_RSTTHRES; no answer gives
		// -9, and so does a 9F6D answer to a balance request.
		Card picc = new Card("9F6D060000000010009000", "", "9F6D060000000010009000").picc();
		assertEquals(0, Ec.emvGetECRstThreshold(2));
		assertEquals("000000001000", Card.HEX.formatHex(data(Elements.EC_RSTTHRES).Data));
		assertEquals(-9, Ec.emvGetECRstThreshold(2));
		assertEquals(-9, Ec.emvGetECBalance(2));
		assertEquals("80CA9F6D", picc.sent.get(0));
	}
}
