/*
 * Keeps each EMV data element at a fixed index: its tag, a buffer sized to the element's largest
 * value, and DataLen, the number of bytes in use. Writers fill Data and set DataLen;
 * Tlv_Fci.EMVGetTLVData finds an entry by Tag and returns its first DataLen bytes.
 */
package com.bw.emvcore;

/**
 * The EMV data elements of the transaction: one entry per index constant, each created up front
 * with Data sized for its element. The app and the kernel fill them.
 */
public class Elements {
	/**
	 * Each constant is a position in k_EmvData, so the order here must match the initialiser
	 * below.
	 */
	public static final int AIP = 0;
	public static final int CVM = 1;
	public static final int TVR = 2;
	public static final int TSI = 3;
	public static final int CVR = 4;
	public static final int TERM_TYPE = 5;
	public static final int TRANS_TYPE = 6;
	public static final int ACURR_CODE = 7;
	public static final int EC_TSI = 8;
	public static final int EC_BALANCE = 9;
	public static final int EC_RSTTHRES = 10;
	public static final int HOLDER_ID_NUM = 11;
	public static final int HOLDER_ID_TYPE = 12;

	public static class EMV_DATA {
		public int Tag;
		public int DataLen;
		public byte[] Data;

		/**
		 * DataLen is left at 0, so every entry starts out empty.
		 */
		EMV_DATA(int tag, int size) {
			Tag = tag;
			Data = new byte[size];
		}
	}

	/**
	 * Static and created once, so values carry over from one transaction or test to the next until
	 * overwritten; EcTest resets TRANS_TYPE before each test for this reason.
	 */
	public static EMV_DATA[] k_EmvData = {
			new EMV_DATA(0x82, 2), // AIP
			new EMV_DATA(0x8E, 252), // CVM
			new EMV_DATA(0x95, 5), // TVR
			new EMV_DATA(0x9B, 2), // TSI
			new EMV_DATA(0x9F34, 3), // CVR
			new EMV_DATA(0x9F35, 1), // TERM_TYPE
			new EMV_DATA(0x9C, 1), // TRANS_TYPE
			new EMV_DATA(0x9F42, 2), // ACURR_CODE
			new EMV_DATA(0x9F7A, 1), // EC_TSI
			new EMV_DATA(0x9F79, 6), // EC_BALANCE
			new EMV_DATA(0x9F6D, 6), // EC_RSTTHRES
			new EMV_DATA(0x9F61, 40), // HOLDER_ID_NUM
			new EMV_DATA(0x9F62, 1), // HOLDER_ID_TYPE
	};
}
