/*
 * Checks that QPbocPara.InitQpbocPara takes the largest of each contactless limit across the
 * application list. It counts only entries with a nonzero AID length and, for the three flagged
 * limits, a set flag.
 */
package com.bw.emvcore;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QPbocParaTest {

	private static void app(int i, int aidLen, int flags, long limit) {
		AppList.EMV_APPLIST a = AppList.k_TermAppList[i];
		a.AidLen = aidLen;
		a.IfContactlessTransMoneyLimitExist = flags;
		a.IfTermDoCvmMoneyLimitExist = flags;
		a.IfContactlessOfflineTransMoneyLimitExist = flags;
		a.ContactlessTransMoneyLimit = limit;
		a.TermDoCvmMoneyLimit = limit + 1;
		a.ContactlessOfflineTransMoneyLimit = limit + 2;
		a.TermLeastTransLimit = limit + 3;
	}

	/**
	 * Entries 6 (flag 0) and 31 (AID length 0) are skipped for the flagged limits, so 3000 beats
	 * 1000. The least limit has no flag, so entry 6 gives 9003, while entry 31 is still excluded.
	 */
	@Test
	public void theLargestLimitsOfTheFilledApplicationsAreTaken() {
		for (int i = 0; i < AppList.MAX_APP_NUM; i++) {
			app(i, 0, 0, 0);
		}
		app(0, 7, 1, 3000);
		app(5, 8, 1, 1000);
		app(6, 8, 0, 9000);
		app(31, 0, 1, 99999);
		QPbocPara para = new QPbocPara();
		para.InitQpbocPara();
		assertEquals(3000, para.getContactlessTransMoneyLimit());
		assertEquals(3001, para.getTermDoCvmMoneyLimit());
		assertEquals(3002, para.getContactlessOfflineTransMoneyLimit());
		assertEquals(9003, para.getTermLeastTransLimit());
	}
}
