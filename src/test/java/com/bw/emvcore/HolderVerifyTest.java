/*
 * Runs EmvCore.EmvHolderVerify over CVM lists given as hex, with a scripted PIN pad and an app
 * callback, and checks the result code, the CVR's first three bytes and the TVR bits left behind.
 * The element table, TermPara and PosDev.ped are static and outlive each test, so terminal()
 * resets what the rules read. The test never clears the CVR, so each check reads the last rule
 * applied.
 */
package com.bw.emvcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.bw.dev.Card;
import com.bw.dev.PosDev;
import com.bw.spdev.Ped;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HolderVerifyTest {
	/** The CVM list's amounts: X 1000, Y 5000. */
	private static final String XY = "000003E800001388";
	private static final String PAN = "6228480402564890018";
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
	private String cert;
	private int certResult;

	private final EmvOpCallBackController app = new EmvOpCallBackController() {
		@Override
		public void onEmvInputCipherText(EnumDevOptExecuteStatus status, int n) {
			events.add(status + " " + n);
		}

		@Override
		public void onEmvHolderVerify(EnumDevOptExecuteStatus status, int result) {
			// Any status but SUCCESS becomes 1000, which no test expects.
			results.add(status == EnumDevOptExecuteStatus.SUCCESS ? result : 1000);
		}

		@Override
		public int onEmvCertVerify(int type, String certNo) {
			cert = type + " " + certNo;
			return certResult;
		}
	};

	/** A PIN pad that answers GetPin with its steps ("ret hexbuf", or "stop" for the app's stop). */
	private static class Pad extends Ped {
		final Deque<String> steps;
		String init;
		int cancels;

		/**
		 * Setting PosDev.ped here routes the core's pad calls to this object, so each test makes
		 * its Pad before calling verify.
		 */
		Pad(String... steps) {
			this.steps = new ArrayDeque<>(Arrays.asList(steps));
			PosDev.ped = this;
		}

		@Override
		public int PedVerifyPlainPinInit(int mode, String expPinLen, int option, int timeout) {
			init = "plain";
			return 0;
		}

		@Override
		public int PedGetPinBlkInit(int keyIdx, String expPinLen, String pan, byte[] data, int mode, int timeout) {
			init = keyIdx + " " + pan;
			return 0;
		}

		@Override
		public int PedCancleReadKey() {
			return cancels++;
		}

		@Override
		public int GetPin(byte[] buf) {
			String step = steps.poll();
			if ("stop".equals(step)) {
				EmvCore.getInstance().EmvStopPinInput();
			}
			// A used-up step list answers like stop: -1 with errNo -60003, the stub Ped's no-key
			// code.
			if (step == null || "stop".equals(step)) {
				Card.errNo = -60003;
				return -1;
			}
			String[] p = step.split(" ");
			if (p.length > 1) {
				byte[] b = Card.HEX.parseHex(p[1]);
				System.arraycopy(b, 0, buf, 0, b.length);
			}
			// errNo -1 makes a -1 return read as a time-out.
			Card.errNo = -1;
			return Integer.parseInt(p[0]);
		}
	}

	private static Elements.EMV_DATA data(int idx) {
		return Elements.k_EmvData[idx];
	}

	private static void set(int idx, byte[] value) {
		System.arraycopy(value, 0, data(idx).Data, 0, value.length);
		data(idx).DataLen = value.length;
	}

	/**
	 * AIP 0x10 enables cardholder verification, and the app and transaction currencies (both 0156)
	 * match, so amount conditions can apply.
	 */
	@Before
	public void terminal() throws Exception {
		Card.useSys();
		data(Elements.AIP).Data[0] = 0x10;
		TermPara.k_TermParam.Capability[1] = (byte) 0xF9;
		TermPara.k_PrintReceipt = 0;
		TermPara.AuthAmt = BigInteger.valueOf(100);
		set(Elements.ACURR_CODE, new byte[] {0x01, 0x56});
		TermPara.k_TermParam.TransCurrCode = new byte[] {0x01, 0x56};
		EmvCore.getInstance().EmvSetTermPinPassStatus(0);
	}

	/**
	 * cvm is eight bytes of X and Y, then two-byte rules (method, condition). Key index 3 is the
	 * one an online PIN is started with. A missing callback within 10 s fails the test.
	 */
	private int verify(String cvm) throws Exception {
		Arrays.fill(data(Elements.TVR).Data, (byte) 0);
		set(Elements.CVM, Card.HEX.parseHex(cvm));
		EmvCore.getInstance().EmvHolderVerify(PAN, 3, app);
		Integer result = results.poll(10, TimeUnit.SECONDS);
		assertNotNull(result);
		return result;
	}

	private static String cvr() {
		return Card.HEX.formatHex(data(Elements.CVR).Data, 0, 3);
	}

	private static int tvr(int i) {
		return data(Elements.TVR).Data[i] & 0xff;
	}

	/**
	 * 1E (signature) gives CVR result 00 and a receipt, 1F succeeds with 02, and rule 00 fails
	 * with TVR 0x80. An empty list sets TVR byte 1 to 0x20, and a half rule gives -9. With
	 * capability byte 2 cleared the signature rule can't run, giving CVR 3F0001 and TVR 0x80.
	 */
	@Test
	public void signatureAndNoCvmRulesReportWithCvrAndTvr() throws Exception {
		assertEquals(0, verify(XY + "1E00"));
		assertEquals("1E0000", cvr());
		assertEquals(1, TermPara.k_PrintReceipt);
		assertEquals(0, verify(XY + "1F00"));
		assertEquals("1F0002", cvr());
		assertEquals(0, verify(XY + "0000"));
		assertEquals(0x80, tvr(2));

		assertEquals(0, verify(XY));
		assertEquals(0x20, tvr(0));
		assertEquals(-9, verify(XY + "1E"));
		TermPara.k_TermParam.Capability[1] = 0;
		assertEquals(0, verify(XY + "1E00"));
		assertEquals(0x80, tvr(2));
		assertEquals("3F0001", cvr());
	}

	/**
	 * The app gets the ID type and number. certResult 1 fails the check, so 60 (20 plus 0x40) goes
	 * on to 1F, while 20 alone fails verification.
	 */
	@Test
	public void anIdCheckAsksTheApp() throws Exception {
		set(Elements.HOLDER_ID_TYPE, new byte[] {0x01});
		set(Elements.HOLDER_ID_NUM, "110101199001011234".getBytes());
		assertEquals(0, verify(XY + "2000"));
		assertEquals("1 110101199001011234", cert);
		assertEquals("200002", cvr());

		certResult = 1;
		assertEquals(0, verify(XY + "6000" + "1F00"));
		assertEquals("1F0002", cvr());
		assertEquals(0, verify(XY + "2000"));
		assertEquals(0x80, tvr(2));
	}

	@Test
	public void aPlainPinTakesKeysFromThePad() throws Exception {
		Pad pad = new Pad("1 01", "1 02", "1 01", "2 081122334455667788");
		assertEquals(0, verify(XY + "0100"));
		assertEquals("plain", pad.init);
		assertEquals(Arrays.asList("SUCCESS 1", "SUCCESS 1", "SUCCESS -1", "SUCCESS 0"), events);
		assertEquals("010002", cvr());
	}

	@Test
	public void aCancelATimeOutAndABypassEndAsMapped() throws Exception {
		new Pad("-5");
		assertEquals(-7, verify(XY + "0100"));
		new Pad("-1");
		assertEquals(-8, verify(XY + "0100"));
		assertEquals(Arrays.asList("CANCEL_BY_APP 0", "TIME_OUT 0"), events);

		new Pad("-4");
		assertEquals(-7, verify(XY + "4100" + "1F00"));
		EmvCore.getInstance().EmvSetTermPinPassStatus(1);
		new Pad("-4");
		assertEquals(0, verify(XY + "4100" + "1F00"));
		assertEquals(0x08, tvr(2));
		assertEquals("1F0002", cvr());
	}

	@Test
	public void anOnlinePinGoesToTheCallersKeyAndTermPara() throws Exception {
		Pad pad = new Pad("2 08AABBCCDDEEFF0011");
		assertEquals(0, verify(XY + "0200"));
		assertEquals("3 " + PAN, pad.init);
		assertEquals("AABBCCDDEEFF0011", Card.HEX.formatHex(TermPara.g_onlinepin));
		assertEquals(0x04, tvr(2));
		assertEquals("020000", cvr());
	}

	@Test
	public void theAppCanStopAPinEntry() throws Exception {
		Pad pad = new Pad("stop");
		assertEquals(0, verify(XY + "0100"));
		assertEquals(1, pad.cancels);
		assertEquals(0x80, tvr(2));
		assertEquals(Collections.emptyList(), events);
	}

	@Test
	public void amountConditionsPickTheRule() throws Exception {
		String rules = XY + "1E09" + "1E07" + "1E06" + "1E08";
		long[] amounts = {6000, 2000, 500, 1000};
		String[] picked = {"1E0900", "1E0700", "1E0600", "1E0800"};
		for (int i = 0; i < amounts.length; i++) {
			TermPara.AuthAmt = BigInteger.valueOf(amounts[i]);
			assertEquals(0, verify(rules));
			assertEquals(picked[i], cvr());
		}
		TermPara.k_TermParam.TransCurrCode = new byte[] {0x08, 0x40};
		assertEquals(0, verify(rules));
		assertEquals(0x80, tvr(2));
	}
}
