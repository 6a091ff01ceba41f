/*
 * Holds terminal-wide contactless amount limits and feature flags in static fields, so every
 * instance reads and writes the same values. InitQpbocPara derives the four amount limits from the
 * terminal application list, and the getters and setters read or override single values. A later
 * InitQpbocPara call overwrites any setter changes to the amounts if at least one application is
 * configured.
 */
package com.bw.emvcore;

import android.util.Log;

public class QPbocPara {
    static public byte[] TerminalTransAttr = {(byte) 0x74, 0x00, 0x00, (byte) 0x80};
    private static boolean TermSupportStatusCheck = false;
    private static boolean TermSupportExtQPboc = false;
    private static boolean IfContactlessTransMoneyLimitExist = true;
    /**
     * These defaults hold until InitQpbocPara runs with a configured application: 200 * 100 =
     * 20000, 50 * 100 = 5000 and 100 * 100 = 10000.
     */
    private static long ContactlessTransMoneyLimit = 200 * 100;
    private static boolean IfTermDoCvmMoneyLimitExist = true;
    private static long TermDoCvmMoneyLimit = 50 * 100;
    private static boolean IfContactlessOfflineTransMoneyLimitExist = true;
    private static long ContactlessOfflineTransMoneyLimit = 50 * 100;
    private static long TermLeastTransLimit = 100 * 100;

    /**
     * For each limit, takes the largest value among configured applications (AidLen not 0) whose
     * matching Exist flag is 1; TermLeastTransLimit has no flag and uses every configured
     * application. Each maximum starts at 0, so limits of 30000 and 50000 give 50000. If
     * applications are configured but none sets a given flag, that limit becomes 0.
     */
    public void InitQpbocPara() {
        long iContactlessTransMoneyLimit = 0;
        long iTermDoCvmMoneyLimit = 0;
        long iContactlessOfflineTransMoneyLimit = 0;
        long iTermLeastTransLimit = 0;

        for (int i = 0; i < AppList.MAX_APP_NUM; i++) {


            if (AppList.k_TermAppList[i].AidLen != 0) {
                if (AppList.k_TermAppList[i].IfContactlessOfflineTransMoneyLimitExist == 1) {
                    iContactlessOfflineTransMoneyLimit = ((iContactlessOfflineTransMoneyLimit >= AppList.k_TermAppList[i].ContactlessOfflineTransMoneyLimit) ? iContactlessOfflineTransMoneyLimit : AppList.k_TermAppList[i].ContactlessOfflineTransMoneyLimit);
                }

                if (AppList.k_TermAppList[i].IfContactlessTransMoneyLimitExist == 1) {
                    iContactlessTransMoneyLimit = ((iContactlessTransMoneyLimit >= AppList.k_TermAppList[i].ContactlessTransMoneyLimit) ? iContactlessTransMoneyLimit : AppList.k_TermAppList[i].ContactlessTransMoneyLimit);
                }

                if (AppList.k_TermAppList[i].IfTermDoCvmMoneyLimitExist == 1) {
                    iTermDoCvmMoneyLimit = ((iTermDoCvmMoneyLimit >= AppList.k_TermAppList[i].TermDoCvmMoneyLimit) ? iTermDoCvmMoneyLimit : AppList.k_TermAppList[i].TermDoCvmMoneyLimit);
                }

                iTermLeastTransLimit = ((iTermLeastTransLimit >= AppList.k_TermAppList[i].TermLeastTransLimit) ? iTermLeastTransLimit : AppList.k_TermAppList[i].TermLeastTransLimit);

                // The fields are rewritten after each configured application, so after the loop
                // they hold the maxima over all of them. With no configured application they keep
                // their previous values. The Exist flags of this class are never changed here.
                ContactlessTransMoneyLimit = iContactlessTransMoneyLimit;
                TermDoCvmMoneyLimit = iTermDoCvmMoneyLimit;
                ContactlessOfflineTransMoneyLimit = iContactlessOfflineTransMoneyLimit;
                TermLeastTransLimit = iTermLeastTransLimit;
            }
        }
    }






    public long getTermLeastTransLimit() {
        return TermLeastTransLimit;
    }

    /**
     * Returns the value just stored.
     */
    public long setTermLeastTransLimit(long limit) {
        return TermLeastTransLimit = limit;
    }

    public void setIfContactlessOfflineTransMoneyLimitExist(boolean bStatus) {
        IfContactlessOfflineTransMoneyLimitExist = bStatus;
    }

    public boolean getIfContactlessOfflineTransMoneyLimitExist() {
        return IfContactlessOfflineTransMoneyLimitExist;
    }

    public void setContactlessOfflineTransMoneyLimit(long limit) {
        ContactlessOfflineTransMoneyLimit = limit;
    }

    public long getContactlessOfflineTransMoneyLimit() {
        return ContactlessOfflineTransMoneyLimit;
    }


    public void setTermDoCvmMoneyLimit(long limit) {

        TermDoCvmMoneyLimit = limit;
    }

    public long getTermDoCvmMoneyLimit() {
        return TermDoCvmMoneyLimit;
    }


    public void setIfTermDoCvmMoneyLimitExist(boolean bStatus) {
        IfTermDoCvmMoneyLimitExist = bStatus;
    }

    public boolean getIfTermDoCvmMoneyLimitExist() {
        return IfTermDoCvmMoneyLimitExist;
    }


    public void setIfContactlessTransMoneyLimitExist(boolean bStatus) {
        IfContactlessTransMoneyLimitExist = bStatus;
    }

    public boolean getIfContactlessTransMoneyLimitExist() {
        return IfContactlessTransMoneyLimitExist;
    }

    public void setContactlessTransMoneyLimit(long limit) {
        ContactlessTransMoneyLimit = limit;
        // Logs the new value at error level with a null tag; the getter logs the same way on every
        // read.
        Log.e(null, String.valueOf(ContactlessTransMoneyLimit));
    }

    public long getContactlessTransMoneyLimit() {
        Log.e(null, String.valueOf(ContactlessTransMoneyLimit));
        return ContactlessTransMoneyLimit;
    }


    public void setTermSupportExtQPboc(boolean bStatus) {
        TermSupportExtQPboc = bStatus;
    }

    public boolean getTermSupportExtQPboc() {
        return TermSupportExtQPboc;
    }


    public boolean getTermSupportStatusCheck() {
        return TermSupportStatusCheck;
    }

    public void setTermSupportStatusCheck(boolean bStatus) {
        TermSupportStatusCheck = bStatus;
    }


}
