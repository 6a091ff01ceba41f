/*
 * Checks TransLog's per-PAN amount log. SaveTransAmt adds an amount, and EMVGetAllAmt returns that
 * PAN's saved amounts plus the amount passed. InitTransLog(1) empties the log and InitTransLog(0)
 * reloads it from its file.
 */
package com.bw.emvcore;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;

@RunWith(RobolectricTestRunner.class)
public class TransLogTest {
	private static final byte[] SEQ = {0x01};
	private static final byte[] PAN_A = "6228480402564890018".getBytes();
	private static final byte[] PAN_B = "6228480402564890026".getBytes();

	private static void save(byte[] pan, long amt) {
		TransLog.SaveTransAmt(SEQ, 1, pan, pan.length, BigInteger.valueOf(amt));
	}

	private static long all(byte[] pan, long amt) {
		return TransLog.EMVGetAllAmt(SEQ, 1, pan, pan.length, BigInteger.valueOf(amt)).longValue();
	}

	@Test
	public void amountsAreSummedPerCardAndKeptInTheFile() {
		TransLog.InitTransLog(1);
		save(PAN_A, 100);
		save(PAN_B, 200);
		save(PAN_A, 300);
		// A's saved 100 and 300 plus the 50 passed give 450, and B's 200 is not counted.
		assertEquals(450, all(PAN_A, 50));
		assertEquals(200, all(PAN_B, 0));

		TransLog.InitTransLog(0);
		assertEquals(400, all(PAN_A, 0));
		assertEquals(200, all(PAN_B, 0));

		TransLog.InitTransLog(1);
		assertEquals(7, all(PAN_A, 7));
	}

	@Test
	public void theLogKeepsTheLastEightAmounts() {
		TransLog.InitTransLog(1);
		for (int i = 1; i <= 10; i++) {
			save(PAN_A, i);
		}
		// Ten saves of 1 to 10 keep only 3 to 10 (52), both before and after the reload.
		assertEquals(3 + 4 + 5 + 6 + 7 + 8 + 9 + 10, all(PAN_A, 0));
		TransLog.InitTransLog(0);
		assertEquals(3 + 4 + 5 + 6 + 7 + 8 + 9 + 10, all(PAN_A, 0));
	}
}
