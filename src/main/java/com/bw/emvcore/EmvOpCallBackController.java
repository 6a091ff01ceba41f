package com.bw.emvcore;

/**
 * Implemented by the app: the kernel reports PIN entry and cardholder verification through it.
 */
public interface EmvOpCallBackController {
	/**
	 * A PIN pad event: with SUCCESS, n is 1 for a digit entered, -1 for one removed, -2 for none
	 * left, 0 when the entry is complete.
	 */
	void onEmvInputCipherText(EnumDevOptExecuteStatus status, int n);

	/**
	 * The end of cardholder verification: result 0, or the error code that ended it.
	 */
	void onEmvHolderVerify(EnumDevOptExecuteStatus status, int result);

	/**
	 * Asks the app to check the cardholder's ID of the given type and number; 0 when it matches.
	 */
	int onEmvCertVerify(int type, String certNo);
}
