/*
 * Checks PosMag swipe detection with fake plain and encrypted readers that return the same swipe
 * buffer, a run of records each made of a type byte, a length byte and the data. Each test starts
 * with MagClose, so detection initialises the reader afresh and inits counts it.
 */
package com.bw.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bw.spdev.MagCard;
import com.bw.spdev.Ped;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosMagTest {
	/**
	 * null is no swipe: both readers then report a miss.
	 */
	private String swipe;
	private int inits, cancels;

	@Before
	public void readers() throws Exception {
		Card.useSys();
		PosMag.MagClose();
		PosMag.mMagCard = new MagCard() {
			@Override
			public int InitDev() {
				return inits++;
			}

			@Override
			public int CheckDev() {
				return swipe == null ? -1 : 0;
			}

			@Override
			public int GetAllStripInfo(byte[] buf) {
				return copy(buf);
			}

			@Override
			public int CancelDev() {
				return cancels++;
			}
		};
		PosMag.ped = new Ped() {
			@Override
			public int PedEncryMagDetect() {
				return swipe == null ? -1 : 0;
			}

			@Override
			public int PedReadEncryMagData(byte[] buf) {
				return copy(buf);
			}
		};
	}

	private int copy(byte[] buf) {
		byte[] b = Card.HEX.parseHex(swipe);
		System.arraycopy(b, 0, buf, 0, b.length);
		return b.length;
	}

	private static String hex(byte[] b) {
		return b == null ? null : Card.HEX.formatHex(b);
	}

	@Test
	public void aSwipeComesBackThroughTheGetters() {
		// PAN, an unknown record that is skipped, tracks 1 to 3, then a record cut short
		swipe = "0002A1B2" + "0901FF" + "0101C1" + "0202D2D2" + "0303E3E3E3" + "010501";
		// 81 for a swipe on the plain reader; each getter then returns the bytes of its record
		// type, so 0202D2D2 yields D2D2 for track 2.
		assertEquals(81, PosMag.MagDetect());
		assertEquals("A1B2", hex(PosMag.GetPanData()));
		assertEquals("C1", hex(PosMag.GetMag1Data()));
		assertEquals("D2D2", hex(PosMag.GetMag2Data()));
		assertEquals("E3E3E3", hex(PosMag.GetMag3Data()));
	}

	@Test
	public void aSwipeWithoutTrack2IsReportedAsNone() {
		swipe = "0202D2D2";
		assertEquals(81, PosMag.MagDetect());
		swipe = "0101C1";
		// A swipe with only track 1 gives 84, and the track 2 kept from the swipe before is gone.
		assertEquals(84, PosMag.MagDetect());
		assertNull(PosMag.GetMag2Data());
		// Over these two detects the reader was initialised twice and cancelled once.
		assertArrayEquals(new int[] {2, 1}, new int[] {inits, cancels});
	}

	@Test
	public void noSwipeIs84AndAReaderErrorIs170() {
		// After a miss, -701 is no swipe (84) on either reader, and -702 a reader error (170) that
		// cancels the reader.
		Card.errNo = -701;
		assertEquals(84, PosMag.MagDetect());
		assertEquals(84, PosMag.EncryMagDetect());
		Card.errNo = -702;
		assertEquals(170, PosMag.MagDetect());
		assertEquals(1, cancels);
	}

	@Test
	public void theEncryptedReaderFillsTheSameGetters() {
		// 0300 is a type 03 record of length 0, and an empty track reads as null, not as an empty
		// array.
		swipe = "02037A7B7C" + "0300";
		assertEquals(81, PosMag.EncryMagDetect());
		assertEquals("7A7B7C", hex(PosMag.GetMag2Data()));
		assertNull(PosMag.GetMag3Data());
	}
}
