/*
 * Reads magnetic-stripe cards through either the plain MagCard reader or the PED's encrypted
 * reader, and caches the parsed PAN and tracks in static buffers. Each detect method opens its
 * reader once, polls it, and on a card reads the raw records into magdata. It then calls
 * AnalyMagData, which replaces all four cached fields. The Get methods return a new array holding
 * the cached bytes, and the close methods clear the open flag so the next detect initialises the
 * reader again.
 */
package com.bw.dev;

import android.content.Context;
import android.util.Log;

import com.bw.spdev.MagCard;
import com.bw.spdev.Ped;
import com.bw.spdev.SysCmd;
import com.bw.utils.helper.MyHelper;

import java.util.Arrays;

public class PosMag {
	static Ped ped = Ped.getInstance();
	public static MagCard mMagCard = MagCard.getInstance();
	static SysCmd sys = SysCmd.getInstance();
	/**
	 * A single flag covers both readers.
	 */
	private static boolean bReaderOpen = false;
	/**
	 * Raw type-length-value records from the reader; AnalyMagData shifts them in place.
	 */
	private static byte[] magdata = new byte[1024];
	private static int magdatalen = 0;
	private static byte[] magStrip1 = new byte[512];
	private static int magStrip1Len = 0;
	private static byte[] magStrip2 = new byte[512];
	private static int magStrip2Len = 0;
	private static byte[] magStrip3 = new byte[512];
	private static int magStrip3Len = 0;
	private static byte[] magPan = new byte[512];
	private static int magStripPanLen = 0;
	
	public static byte[] GetPanData() {
		// A zero length gives null, not an empty array: before any card, or after a read with no
		// PAN record.
		if (magStripPanLen == 0) {
			return null;
		}
		byte[] ptr = new byte[magStripPanLen];
		MyHelper.memcpy(ptr, magPan, magStripPanLen);
		return ptr;
	}

	public static byte[] GetMag1Data() {
		if (magStrip1Len == 0) {
			return null;
		}
		byte[] ptr = new byte[magStrip1Len];
		MyHelper.memcpy(ptr, magStrip1, magStrip1Len);
		return ptr;
	}

	public static byte[] GetMag2Data() {
		if (magStrip2Len == 0) {
			return null;
		}
		byte[] ptr = new byte[magStrip2Len];
		MyHelper.memcpy(ptr, magStrip2, magStrip2Len);
		return ptr;
	}

	public static byte[] GetMag3Data() {
		if (magStrip3Len == 0) {
			return null;
		}
		byte[] ptr = new byte[magStrip3Len];
		MyHelper.memcpy(ptr, magStrip3, magStrip3Len);
		return ptr;
	}	

	public static int EncryMagDetect() {

		int ret = 0;

		if (!bReaderOpen) {
			// -701 still counts as opened. Any other nonzero result returns 170 and leaves the
			// flag false, so the next call retries the init.
			ret = ped.PedReadEncryMagDataIni(0x05, 0x02);
			if ((ret != 0) && (ret != -701)) {
				return 170;
			}
			bReaderOpen = true;
		}

		ret = ped.PedEncryMagDetect();
		if (ret == 0) {
			// A negative length skips parsing, yet 81 is still returned and the cached fields keep
			// their earlier values.
			magdatalen = ped.PedReadEncryMagData(magdata);
			if (magdatalen >= 0) {
				AnalyMagData(magdata, magdatalen);
			}
			return 81;
		} else {
			// The last error number decides: -701 gives 84 and leaves the reader open; anything
			// else closes it and gives 170.
			ret = sys.GetLastErrNo();
			switch (ret) {
			case -701:
				return 84;
			default:
				EncMagClose();
				return 170;
			}
		}
	}

	public static int MagDetect() {

		int ret = 0;

		if (!bReaderOpen) {
			ret = mMagCard.InitDev();
			if ((ret != 0) && (ret != -701)) {
				return 170;
			}
			bReaderOpen = true;
		}

		ret = mMagCard.CheckDev();
		if (ret == 0) {
			Arrays.fill(magdata, (byte) 0);
			magdatalen = mMagCard.GetAllStripInfo(magdata);
			if (magdatalen >= 0) {
				AnalyMagData(magdata, magdatalen);
			}
			// A swipe without track 2 counts as no card. The reader is cancelled and initialised
			// again, InitDev's result is ignored, and 84 is returned.
			if (magStrip2Len == 0) {
				MagClose();
				mMagCard.InitDev(); 
				bReaderOpen = true;
				return 84;
			}
			return 81;
		} else {
			ret = sys.GetLastErrNo();
			switch (ret) {
			case -701:
				return 84;
			default:
				MagClose();
				return 170;
			}
		}
	}

	public static int MagClose() {
		// The flag is cleared even if the cancel fails, so the next detect calls the init again.
		bReaderOpen = false;
		return mMagCard.CancelDev();
	}

	public static int EncMagClose() {
		bReaderOpen = false;
		return ped.PedCancelReadEncryMag();
	}

	public static int MagDoTrans(Context con) {
		return 0;
	}

	/**
	 * info is a run of records, each a type byte, a length byte and the value. Each parsed record
	 * is shifted out of the front, so info is overwritten. Parsing stops when a record's length
	 * exceeds the bytes left. Example: 02 03 x y z sets track 2 to 3 bytes and consumes 5. Types
	 * absent from info are left empty.
	 */
	private static void AnalyMagData(byte[] info, int infolen) {
		int len1 = 0, len2 = 0;
		magStripPanLen = magStrip1Len = magStrip2Len = magStrip3Len = 0;

		// Bounding by the array length keeps an oversized reported length from reading past the
		// buffer.
		int len = Math.min(infolen, info.length);
		while (len >= 2) {
			// The & 0xff makes length bytes 0x80 to 0xff read as 128 to 255, not as negatives.
			len1 = info[1] & 0xff;
			len2 = 2;
			len2 += len1;
			if (len2 > len) {
				break;
			}
			Log.e(null, "here len2 :" + len2);
			// The type byte is signed, and only 0 to 3 are stored.
			switch (info[0]) {
			case 0:// PAN
				if (len1 != 0) {
					MyHelper.memcpy(magPan, 0, info, 2, len1);
				}
				magStripPanLen = len1;
				// Moves the remaining bytes to the front so the next record starts at index 0.
				System.arraycopy(info, len2, info, 0, len - len2);
				len -= len2;
				break;
			case 1:// track1
				if (len1 != 0) {
					MyHelper.memcpy(magStrip1, 0, info, 2, len1);
				}
				magStrip1Len = len1;
				System.arraycopy(info, len2, info, 0, len - len2);
				len -= len2;
				break;
			case 2: // track2
				if (len1 != 0) {
					MyHelper.memcpy(magStrip2, 0, info, 2, len1);
				}
				magStrip2Len = len1;
				System.arraycopy(info, len2, info, 0, len - len2);
				len -= len2;
				break;
			case 3: // track3
				if (len1 != 0) {
					MyHelper.memcpy(magStrip3, 0, info, 2, len1);
				}
				magStrip3Len = len1;
				System.arraycopy(info, len2, info, 0, len - len2);
				len -= len2;
				break;
			default:
				// skip records of unknown type
				System.arraycopy(info, len2, info, 0, len - len2);
				len -= len2;
				break;
			}
		}
	}
}
