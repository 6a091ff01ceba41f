/*
 * Static state shared across the package: the HolderVerify op code and inputs for PIN entry.
 */
package com.bw.emvcore;

class Utils {
	static final int Op_HolderVerify = 1;

	static byte[] pinblk = new byte[10];
	static byte[] pinstatus = new byte[2];
	static int IDX_TPK = 0;
	static String Pan = null;
}
