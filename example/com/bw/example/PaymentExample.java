/*
 * Walks through one payment as an app would: open the devices, poll every reader, log two amounts
 * for one card, load card and terminal data for a signature-only CVM list, run cardholder
 * verification and wait for its result, then release the devices, printing what each step returns.
 * Verification reads the AIP, the CVM list, the terminal capability and AuthAmt from the Elements
 * and TermPara statics, so those writes must happen before EmvHolderVerify is called.
 */
package com.bw.example;

import com.bw.dev.PosDev;
import com.bw.emvcore.Elements;
import com.bw.emvcore.EmvCore;
import com.bw.emvcore.EmvOpCallBackController;
import com.bw.emvcore.EnumDevOptExecuteStatus;
import com.bw.emvcore.TermPara;
import com.bw.emvcore.TransLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What an app on the terminal does with the library, step by step, under Robolectric as the
 * Android host and the device SDK stand-ins in stubs/ (no card, no swipe, nobody at the pad).
 * Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

	@Test
	public void run() throws Exception {
		PosDev.DevInit(RuntimeEnvironment.getApplication());
		System.out.println("DevInit: pos " + (PosDev.pos != null) + ", ped " + (PosDev.ped != null));

		int found = PosDev.DevDetect(PosDev.DEVICC | PosDev.DEVMAG | PosDev.DEVENCMAG | PosDev.DEVPICC);
		// 84 is the code DevDetect gives when no reader sees a card, as PosDevTest shows with
		// every reader missing.
		System.out.println("DevDetect: " + found + (found == 84 ? " (no card)" : ""));

		byte[] panSeq = {0x01};
		byte[] pan = "6228480402564890018".getBytes();
		TransLog.InitTransLog(1);
		TransLog.SaveTransAmt(panSeq, panSeq.length, pan, pan.length, BigInteger.valueOf(1500));
		TransLog.SaveTransAmt(panSeq, panSeq.length, pan, pan.length, BigInteger.valueOf(2500));
		BigInteger total = TransLog.EMVGetAllAmt(panSeq, panSeq.length, pan, pan.length, BigInteger.valueOf(1000));
		System.out.println("EMVGetAllAmt with 1000 more: " + total);

		// A card whose AIP supports cardholder verification and whose CVM list (amounts X and Y,
		// then the rules) holds one rule: signature (1E), always (00). The terminal can take a
		// signature.
		Elements.k_EmvData[Elements.AIP].Data[0] = 0x10;
		byte[] cvm = HexFormat.of().parseHex("00000000000000001E00");
		System.arraycopy(cvm, 0, Elements.k_EmvData[Elements.CVM].Data, 0, cvm.length);
		// DataLen must be set too: Tlv_Fci.EMVGetTLVData treats an entry with DataLen 0 as absent
		// and copies only DataLen bytes, here the 10 just written.
		Elements.k_EmvData[Elements.CVM].DataLen = cvm.length;
		TermPara.k_TermParam.Capability[1] = 0x20;
		TermPara.AuthAmt = BigInteger.valueOf(1000);

		// The callback runs on the kernel's worker thread, so a queue hands the result back to
		// this thread.
		BlockingQueue<Integer> result = new LinkedBlockingQueue<>();
		EmvCore.getInstance().EmvHolderVerify(new String(pan), 0, new EmvOpCallBackController() {
			@Override
			public void onEmvInputCipherText(EnumDevOptExecuteStatus status, int n) {
				System.out.println("PIN pad: " + status + " " + n);
			}

			@Override
			public void onEmvHolderVerify(EnumDevOptExecuteStatus status, int res) {
				System.out.println("Cardholder verification: " + status + " " + res);
				result.add(res);
			}

			@Override
			public int onEmvCertVerify(int type, String certNo) {
				// Only 0 counts as a match, so -1 fails any ID check asked for.
				return -1;
			}
		});
		// Waits at most ten seconds; on a timeout poll returns null and the run goes on to print
		// whatever CVR holds.
		result.poll(10, TimeUnit.SECONDS);
		System.out.println("CVR: " + HexFormat.of().withUpperCase().formatHex(Elements.k_EmvData[Elements.CVR].Data));
		System.out.println("Print a receipt for signature: " + (TermPara.k_PrintReceipt == 1));

		PosDev.DevRelease();
		// DevRelease sets pos to null, so this prints false.
		System.out.println("DevRelease: pos " + (PosDev.pos != null));
	}
}
