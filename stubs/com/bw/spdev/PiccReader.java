// Stand-in for the terminal's device SDK (com.bw.spdev), which only a terminal has: a contactless
// reader with no card in its field, so nothing answers. A terminal build uses the real SDK.
package com.bw.spdev;

public class PiccReader {
	/**
	 * No card in the field.
	 */
	static final int ERR_NO_CARD = -3001;
	private static final PiccReader instance = new PiccReader();

	public static PiccReader getInstance() {
		return instance;
	}

	public int Open() {
		return 0;
	}

	public int Close() {
		return 0;
	}

	/**
	 * 0 when a card is in the field; else the reason is left for SysCmd.GetLastErrNo.
	 */
	public int Detect(byte mode) {
		SysCmd.lastErrNo = ERR_NO_CARD;
		return -1;
	}

	/**
	 * Sends len bytes of cmd and returns the response length, with the status word in sw; -1 when
	 * nothing answers.
	 */
	public int ApduTransmit(byte[] cmd, int len, byte[] rsp, byte[] sw) {
		SysCmd.lastErrNo = ERR_NO_CARD;
		return -1;
	}
}
