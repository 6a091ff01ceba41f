/*
 * Checks that DevInit creates the device handles and unlocks once, that DevRelease clears pos and
 * sys, and the order and codes of DevDetect. readers installs fakes for all four readers plus SYS,
 * so each case fixes what the contact, swipe, encrypted swipe and contactless readers report.
 */
package com.bw.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bw.spdev.IccReader;
import com.bw.spdev.MagCard;
import com.bw.spdev.Ped;
import com.bw.spdev.PiccReader;
import com.bw.spdev.SysCmd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosDevTest {
	/**
	 * JUnit makes a new instance per test, so both counters start at 0.
	 */
	private int unlocks, piccCloses;

	@Test
	public void devInitCreatesTheHandlesAndUnlocksAndDevReleaseClearsPosAndSys() {
		// Cleared first so the assertions below pass only if DevInit made the handles.
		PosDev.pos = null;
		PosDev.ped = null;
		PosDev.printer = null;
		PosDev.sys = new SysCmd() {
			@Override
			public int SysUnLockFunction() {
				// Returns the count before incrementing, so a count of 1 afterwards means exactly
				// one unlock.
				return unlocks++;
			}
		};
		PosDev.DevInit(RuntimeEnvironment.getApplication());
		assertNotNull(PosDev.pos);
		assertNotNull(PosDev.ped);
		assertNotNull(PosDev.printer);
		assertEquals(1, unlocks);

		PosDev.DevRelease();
		assertNull(PosDev.pos);
		assertNull(PosDev.sys);
		assertNotNull(PosDev.ped);
	}

	/**
	 * Readers that report a contact card, a swipe on the reader that swipe names (DEVMAG or
	 * DEVENCMAG, 0 for none) or a contactless card when asked, and count closes.
	 */
	private void readers(boolean icc, int swipe, int piccErr) throws Exception {
		Card.useSys();
		// One type 02 record with one byte, so each swipe carries track 2 data, which PosMagTest
		// shows a swipe needs to count.
		byte[] strip = Card.HEX.parseHex("0201D2");
		PosIcc.icc = new IccReader() {
			@Override
			public int Detect() {
				return icc ? 0 : -1;
			}
		};
		PosMag.mMagCard = new MagCard() {
			@Override
			public int CheckDev() {
				// -701 after a miss is what PosMagTest shows being taken as no swipe rather than
				// as a reader error.
				Card.errNo = -701;
				return swipe == PosDev.DEVMAG ? 0 : -1;
			}

			@Override
			public int GetAllStripInfo(byte[] buf) {
				System.arraycopy(strip, 0, buf, 0, 3);
				return 3;
			}
		};
		PosMag.ped = new Ped() {
			@Override
			public int PedEncryMagDetect() {
				Card.errNo = -701;
				return swipe == PosDev.DEVENCMAG ? 0 : -1;
			}

			@Override
			public int PedReadEncryMagData(byte[] buf) {
				System.arraycopy(strip, 0, buf, 0, 3);
				return 3;
			}
		};
		PosPicc.picc = new PiccReader() {
			@Override
			public int Detect(byte mode) {
				Card.errNo = piccErr;
				return piccErr == 0 ? 0 : -1;
			}

			@Override
			public int Close() {
				return piccCloses++;
			}
		};
	}

	@Test
	public void devDetectPollsIccMagEncryptedMagThenPiccAndReportsTheFirstHit() throws Exception {
		readers(true, PosDev.DEVMAG, 0);
		// With mask 0x0f the contact card wins with 80, and the contactless reader is closed once;
		// without DEVICC the swipe gives 81 and it is closed again.
		assertEquals(80, PosDev.DevDetect(0x0f));
		assertEquals(1, piccCloses);
		assertEquals(81, PosDev.DevDetect(PosDev.DEVMAG | PosDev.DEVPICC));
		assertEquals(2, piccCloses);
		// Only the contactless bit leaves 82; the 0x10 bit changes nothing here.
		assertEquals(82, PosDev.DevDetect(PosDev.DEVPICC | 0x10));

		readers(false, PosDev.DEVENCMAG, 0);
		assertEquals(81, PosDev.DevDetect(0x0f));
		// DEVMAG alone does not poll the encrypted reader, so the contactless card gives 82.
		assertEquals(82, PosDev.DevDetect(PosDev.DEVMAG | PosDev.DEVPICC));

		readers(false, 0, -3004);
		// The contactless error -3004 gives 83; -3001 gives 84, the no-card code, as does a mask
		// with none of the four bits.
		assertEquals(83, PosDev.DevDetect(0x0f));
		readers(false, 0, -3001);
		assertEquals(84, PosDev.DevDetect(0x0f));
		assertEquals(84, PosDev.DevDetect(0x10));
	}

	@Test
	public void devDetectReportsAFailingReaderAs170() throws Exception {
		readers(false, 0, 0);
		PosMag.MagClose();
		PosMag.mMagCard = new MagCard() {
			@Override
			public int InitDev() {
				return -1;
			}
		};
		// A swipe reader whose InitDev fails gives 170; MagClose first makes sure it is
		// initialised again, and PiccClose does the same for the failing Open below.
		assertEquals(170, PosDev.DevDetect(PosDev.DEVMAG | PosDev.DEVPICC));

		PosPicc.PiccClose();
		PosPicc.picc = new PiccReader() {
			@Override
			public int Open() {
				return -1;
			}
		};
		assertEquals(170, PosDev.DevDetect(PosDev.DEVPICC));
	}
}
