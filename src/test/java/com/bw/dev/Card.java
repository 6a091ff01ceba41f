/*
 * icc or picc installs a reader into PosIcc or PosPicc whose ApduTransmit goes to transmit, which
 * logs each command in sent and plays back the next scripted answer. useSys points every device
 * class at SYS, so a test steers the error paths by setting the static errNo before a call.
 */
package com.bw.dev;

import com.bw.spdev.IccReader;
import com.bw.spdev.PiccReader;
import com.bw.spdev.SysCmd;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HexFormat;
import java.util.List;

/**
 * For the tests: a card that answers each APDU with the next scripted answer and keeps the
 * commands, and the terminal's last error, which every reader class reads through SYS.
 */
public class Card {
	public static final HexFormat HEX = HexFormat.of().withUpperCase();
	/**
	 * Static and shared by every test, so each test sets it before the call that reads it.
	 */
	public static int errNo;
	public static final SysCmd SYS = new SysCmd() {
		@Override
		public int GetLastErrNo() {
			return errNo;
		}
	};

	public final List<String> sent = new ArrayList<>();
	private final Deque<String> answers = new ArrayDeque<>();

	/**
	 * Each answer is hex: the response data, then the status word; "" is a card that does not
	 * answer.
	 */
	public Card(String... answers) {
		this.answers.addAll(Arrays.asList(answers));
	}

	public static void useSys() throws Exception {
		PosDev.sys = SYS;
		PosMag.sys = SYS;
		// PosPicc.sys is set by reflection with setAccessible, unlike the two fields above, which
		// are assigned directly.
		Field f = PosPicc.class.getDeclaredField("sys");
		f.setAccessible(true);
		f.set(null, SYS);
	}

	int transmit(byte[] cmd, int len, byte[] rsp, byte[] sw) {
		sent.add(HEX.formatHex(cmd, 0, len));
		// Once the script runs out the card answers "", which has fewer than two bytes and returns
		// -1.
		byte[] a = HEX.parseHex(answers.isEmpty() ? "" : answers.poll());
		if (a.length < 2) {
			return -1;
		}
		// The last two bytes go to sw and the rest to rsp: "6F019000" puts 6F 01 in rsp and 90 00
		// in sw, and returns 2.
		System.arraycopy(a, 0, rsp, 0, a.length - 2);
		sw[0] = a[a.length - 2];
		sw[1] = a[a.length - 1];
		return a.length - 2;
	}

	public Card icc() {
		PosIcc.icc = new IccReader() {
			@Override
			public int ApduTransmit(byte[] cmd, int len, byte[] rsp, byte[] sw) {
				return transmit(cmd, len, rsp, sw);
			}
		};
		return this;
	}

	public Card picc() {
		PosPicc.picc = new PiccReader() {
			@Override
			public int ApduTransmit(byte[] cmd, int len, byte[] rsp, byte[] sw) {
				return transmit(cmd, len, rsp, sw);
			}
		};
		return this;
	}
}
