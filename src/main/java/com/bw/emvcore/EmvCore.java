/*
 * One shared instance whose constructor runs Ec.TermEcInit, so the electronic cash defaults are
 * applied on the first getInstance call and not again; EcTest clears the instance by reflection to
 * apply them afresh. EmvHolderVerify leaves the PAN and key index in Utils statics and hands the
 * work to a WorkThread, returning at once.
 */
package com.bw.emvcore;

import android.os.Bundle;
import android.os.Message;

/**
 * The kernel's entry point for the app. Creating it puts the electronic cash defaults in force.
 */
public class EmvCore {
	private static EmvCore instance;
	private int termPinPassStatus = 0;

	private EmvCore() {
		Ec.TermEcInit();
	}

	/**
	 * Synchronized so two threads calling at once cannot create two instances and run TermEcInit
	 * twice.
	 */
	public static synchronized EmvCore getInstance() {
		if (instance == null) {
			instance = new EmvCore();
		}
		return instance;
	}

	/**
	 * 1 when the terminal lets the cardholder bypass PIN entry.
	 */
	public int EmvGetTermPinPassStatus() {
		return termPinPassStatus;
	}

	public void EmvSetTermPinPassStatus(int status) {
		termPinPassStatus = status;
	}

	/**
	 * Starts cardholder verification over the CVM list in Elements on a thread of its own, and
	 * reports through callback. An online PIN is taken for pan under the PIN key keyIdx.
	 */
	public void EmvHolderVerify(String pan, int keyIdx, EmvOpCallBackController callback) {
		// Stored before the thread starts so the worker can read them; a second call before the
		// first finishes overwrites them.
		Utils.Pan = pan;
		Utils.IDX_TPK = keyIdx;
		Bundle bd = new Bundle();
		// op_Key tells the worker which operation to run.
		bd.putInt("op_Key", Utils.Op_HolderVerify);
		Message msg = Message.obtain();
		msg.setData(bd);
		new WorkThread(callback, msg).start();
	}

	/**
	 * Stops a PIN entry in progress.
	 */
	public void EmvStopPinInput() {
		HolderVerify.EnableStop();
	}
}
