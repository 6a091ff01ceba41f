// Stand-in for the terminal's device SDK (com.bw.spdev), which only a terminal has: a contact card
// reader with no card in its slot, so nothing answers. A terminal build uses the real SDK.
package com.bw.spdev;

public class IccReader {
	private static final IccReader instance = new IccReader();

	public static IccReader getInstance() {
		return instance;
	}

	/**
	 * 0 when a card is in the slot.
	 */
	public int Detect() {
		SysCmd.lastErrNo = -1;
		return -1;
	}

	public int Reset() {
		SysCmd.lastErrNo = -1;
		return -1;
	}

	public int GetResponseEnable(byte enable) {
		return 0;
	}

	public int Eject() {
		return 0;
	}

	/**
	 * Sends len bytes of cmd and returns the response length, with the status word in sw; -1 when
	 * nothing answers.
	 */
	public int ApduTransmit(byte[] cmd, int len, byte[] rsp, byte[] sw) {
		SysCmd.lastErrNo = -1;
		return -1;
	}
}
