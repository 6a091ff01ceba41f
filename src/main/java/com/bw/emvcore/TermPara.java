/*
 * Static terminal settings and the amount of the current transaction, written before the kernel
 * runs; PaymentExample sets AuthAmt and Capability before verification, and EcTest sets AuthAmt
 * before each check.
 */
package com.bw.emvcore;

import java.math.BigInteger;

/**
 * The terminal's parameters and the amount of the transaction, set by the app.
 */
public class TermPara {
	/**
	 * The authorised amount in minor units.
	 */
	public static BigInteger AuthAmt = BigInteger.ZERO;
	/**
	 * The 8-byte PIN block of the last online PIN entry.
	 */
	public static byte[] g_onlinepin = new byte[8];
	/**
	 * Starts at 0; PaymentExample reads 1 after verification as a receipt to sign.
	 */
	public static int k_PrintReceipt = 0;
	public static TERM_PARAM k_TermParam = new TERM_PARAM();
	public static TERM_INFO TermInfo = new TERM_INFO();

	public static class TERM_PARAM {
		public byte TerminalType; // 9F35
		public byte[] Capability = new byte[3]; // 9F33
		public byte[] TransCurrCode = new byte[2]; // 5F2A
	}

	public static class TERM_INFO {
		public byte bTransType;
	}
}
