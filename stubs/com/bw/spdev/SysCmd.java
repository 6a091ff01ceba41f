// Stand-in for the terminal's device SDK (com.bw.spdev), which only a terminal has: a terminal with
// no card in its readers, no swipe and nobody at the PIN pad. A terminal build uses the real SDK.
package com.bw.spdev;

public class SysCmd {
	private static final SysCmd instance = new SysCmd();
	/**
	 * The error of the last stand-in call; the other stand-ins set it.
	 */
	static int lastErrNo = 0;

	public static SysCmd getInstance() {
		return instance;
	}

	public int SysUnLockFunction() {
		lastErrNo = 0;
		return 0;
	}

	public int GetLastErrNo() {
		return lastErrNo;
	}
}
