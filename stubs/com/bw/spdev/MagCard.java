// Stand-in for the terminal's device SDK (com.bw.spdev), which only a terminal has: a magnetic
// stripe reader that nobody swipes. A terminal build uses the real SDK.
package com.bw.spdev;

public class MagCard {
	/**
	 * No swipe yet.
	 */
	static final int ERR_NO_SWIPE = -701;
	private static final MagCard instance = new MagCard();

	public static MagCard getInstance() {
		return instance;
	}

	public int InitDev() {
		return 0;
	}

	/**
	 * 0 once a card has been swiped; else the reason is left for SysCmd.GetLastErrNo.
	 */
	public int CheckDev() {
		SysCmd.lastErrNo = ERR_NO_SWIPE;
		return -1;
	}

	/**
	 * Fills buf with records of type (0 PAN, 1 to 3 tracks), length and value, and returns their
	 * total length.
	 */
	public int GetAllStripInfo(byte[] buf) {
		SysCmd.lastErrNo = ERR_NO_SWIPE;
		return -1;
	}

	public int CancelDev() {
		return 0;
	}
}
