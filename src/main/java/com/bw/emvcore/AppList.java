/*
 * Keeps two fixed tables of 32 application records and the index of the selected one; EcTest sets
 * the floor limit on k_AppList[k_SelAppNo] and sees the check follow it.
 */
package com.bw.emvcore;

/**
 * The applications: k_TermAppList holds the terminal's, k_AppList those that the card and the
 * terminal share, k_SelAppNo the index of the selected one. Entries are created up front.
 */
public class AppList {
	public static final int MAX_APP_NUM = 32;

	public static class EMV_APPLIST {
		public int AidLen;
		public long FloorLimit;
		public int OnlinePinSpt;
		public int IfContactlessTransMoneyLimitExist;
		public long ContactlessTransMoneyLimit;
		public int IfTermDoCvmMoneyLimitExist;
		public long TermDoCvmMoneyLimit;
		public int IfContactlessOfflineTransMoneyLimitExist;
		public long ContactlessOfflineTransMoneyLimit;
		public long TermLeastTransLimit;
	}

	public static EMV_APPLIST[] k_AppList = newList();
	/**
	 * Starts at 0 and must stay below MAX_APP_NUM, or indexing k_AppList throws.
	 */
	public static int k_SelAppNo = 0;
	public static EMV_APPLIST[] k_TermAppList = newList();

	/**
	 * Each call builds its own array and records, so the two tables never share an entry.
	 */
	private static EMV_APPLIST[] newList() {
		EMV_APPLIST[] list = new EMV_APPLIST[MAX_APP_NUM];
		for (int i = 0; i < MAX_APP_NUM; i++) {
			list[i] = new EMV_APPLIST();
		}
		return list;
	}
}
