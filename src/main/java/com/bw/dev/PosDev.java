/*
 * Keeps process-wide singletons for the device library and routes card detection across the chip,
 * magnetic, encrypted magnetic and contactless readers. DevInit fetches the singletons lazily. The
 * first time it creates pos, it also creates the device, gives it the app context and reads a
 * system property. DevDetect checks the enabled readers in a fixed order, and the first decisive
 * result wins, usually after closing other readers.
 */
package com.bw.dev;

import android.annotation.SuppressLint;
import android.content.Context;

import com.bw.spdev.Ped;
import com.bw.spdev.Printer;
import com.bw.spdev.SpDev;
import com.bw.spdev.SysCmd;

import java.lang.reflect.Method;

public class PosDev {

	/**
	 * Bit flags ORed into DevDetect's mode; only the low four bits are read.
	 */
	public static final int DEVICC = 0x01;
	public static final int DEVMAG = 0x02;
	public static final int DEVPICC = 0x04;
	public static final int DEVENCMAG = 0x08;

	public static SpDev pos = null;
	public static SysCmd sys = null;
	public static Ped ped = null;
	public static Printer printer = null;

	@SuppressLint("NewApi")
	public static void DevInit(Context mContext) {
		String postty = null;

		if (sys == null) {
			sys = SysCmd.getInstance();
		}

		if (printer == null) {
			printer = Printer.getInstance();
		}

		if (ped == null) {
			ped = Ped.getInstance();
		}

		// Runs once until DevRelease sets pos back to null.
		if (pos == null) {
			pos = SpDev.getInstance();
			pos.SpDevCreate();
			pos.SpDevSetAppContext(mContext);
			try {
				// SystemProperties is reached by reflection; any exception is swallowed, and the
				// unlock call is then skipped.
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				postty = (String) get.invoke(c, "ro.config.postty");
				if (postty == null || postty.isEmpty()) { // default
					sys.SysUnLockFunction();
				}
			} catch (Exception e) {
			}
		}
	}

	public static void DevRelease() {
		if (pos != null) {
			pos.SpDevRelease();
		}
		// Only pos and sys are cleared, so the next DevInit rebuilds those two and reuses printer
		// and ped.
		pos = null;
		sys = null;
	}

	public static int DevDetect(int mode)
	{
		int ret = 0;
		// Example: mode 0x15 gives idx 0x05, so only the chip and contactless checks run.
		int idx = mode & 0x0f;
		
		if ((idx & DEVICC) == DEVICC) {
			ret = PosIcc.IccDetect();
			// 170 is returned without closing anything; any other result falls through to the next
			// reader.
			if (ret == 80) {
				PosPicc.PiccClose();
				return 80;
			}
			
			if (ret == 170) {
				return 170;
			}
		}

		if ((idx & DEVMAG) == DEVMAG) {
			ret = PosMag.MagDetect();
			if (ret == 81) {
				PosMag.MagClose();
				PosPicc.PiccClose();
				return 81;
			}
			if (ret == 170) {
				PosMag.MagClose();
				PosPicc.PiccClose();
				return 170;
			}
		}
		
		if ((idx & DEVENCMAG) == DEVENCMAG) {
			ret = PosMag.EncryMagDetect();
			if (ret == 81) {
				PosMag.EncMagClose();
				PosPicc.PiccClose();
				return 81;
			}
			if (ret == 170) {
				PosMag.EncMagClose();
				PosPicc.PiccClose();
				return 170;
			}
		}

		if((idx & DEVPICC) == DEVPICC) {
			ret=PosPicc.PiccDetect();
			// 82 is returned with the readers left open, unlike 170 and 83.
			if(ret == 82) {
				return ret;
			}
			if (ret == 170) {
				PosMag.MagClose();
				PosPicc.PiccClose();
				return 170;
			}
			if (ret == 83) {
				PosMag.MagClose();
				PosPicc.PiccClose();
				return 83;
			}
		}
		// Also reached when mode enables no reader.
		return 84;
	}
}
