// Stand-in for the terminal's device SDK (com.bw.spdev), which only a terminal has: a PIN pad that
// nobody presses and an encrypted stripe reader that nobody swipes. A terminal build uses the real
// SDK.
package com.bw.spdev;

public class Ped {
	/**
	 * No key pressed yet, while a PIN entry waits.
	 */
	static final int ERR_NO_KEY = -60003;
	/**
	 * The PIN entry's time-out has passed, or none was started.
	 */
	static final int ERR_TIMEOUT = -1;
	private static final Ped instance = new Ped();
	private long pinDeadline = 0;

	public static Ped getInstance() {
		return instance;
	}

	public int PedReadEncryMagDataIni(int mode, int tracks) {
		return 0;
	}

	/**
	 * 0 once a card has been swiped; else the reason is left for SysCmd.GetLastErrNo.
	 */
	public int PedEncryMagDetect() {
		SysCmd.lastErrNo = MagCard.ERR_NO_SWIPE;
		return -1;
	}

	public int PedReadEncryMagData(byte[] buf) {
		SysCmd.lastErrNo = MagCard.ERR_NO_SWIPE;
		return -1;
	}

	public int PedCancelReadEncryMag() {
		return 0;
	}

	public int PedCancleReadKey() {
		pinDeadline = 0;
		return 0;
	}

	/**
	 * Starts a plain PIN entry that lasts timeout milliseconds.
	 */
	public int PedVerifyPlainPinInit(int mode, String expPinLen, int option, int timeout) {
		pinDeadline = System.currentTimeMillis() + timeout;
		return 0;
	}

	/**
	 * Starts an online PIN entry under key keyIdx that lasts timeout milliseconds.
	 */
	public int PedGetPinBlkInit(int keyIdx, String expPinLen, String pan, byte[] data, int mode,
			int timeout) {
		pinDeadline = System.currentTimeMillis() + timeout;
		return 0;
	}

	/**
	 * Polls the entry started last: 1 for a key, 2 with the PIN block in buf when it is complete,
	 * -1 with the reason left for SysCmd.GetLastErrNo otherwise.
	 */
	public int GetPin(byte[] buf) {
		SysCmd.lastErrNo = System.currentTimeMillis() < pinDeadline ? ERR_NO_KEY : ERR_TIMEOUT;
		return -1;
	}
}
