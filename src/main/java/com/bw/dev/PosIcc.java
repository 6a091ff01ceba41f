/*
 * Sends ISO 7816 command APDUs for chip-card steps through the shared IccReader and maps the
 * results to return codes. Each command method fills a fresh 1024-byte buffer and calls
 * ApduTransmit. A -1 from the transmit becomes -2; otherwise the method returns the transmit
 * result when the status word is 90 00, or a command-specific code, mostly -4. IccDetect maps
 * presence to 80 or 84, and IccReset resets the card and then enables the reader's response
 * option.
 */
package com.bw.dev;

import android.util.Log;

import com.bw.spdev.IccReader;

import java.util.Arrays;

public class PosIcc {

	public static IccReader icc = IccReader.getInstance();

	public static int IccDetect() {
		int ret = icc.Detect();
		if (ret == 0) {
			return 80;
		}
		return 84;
	}

	public static int IccReset() {
		int ret = icc.Reset();
		if (ret != 0) {
			return -4;
		}
		// Both calls must return 0; either failure gives -4.
		ret = icc.GetResponseEnable((byte) 1);
		if (ret != 0) {
			return -4;
		}
		return 0;
	}

	public static int IccEject() {
		return icc.Eject();
	}

	public static int IccGetData(byte p2, byte[] DataOut, byte[] sw) {
		byte[] cmdbuf = new byte[1024];

		cmdbuf[0] = (byte) 0x80;
		cmdbuf[1] = (byte) 0xCA;
		// P1 is fixed at 9F, so p2 selects tag 9Fxx; only the four header bytes are sent.
		cmdbuf[2] = (byte) 0x9F;
		cmdbuf[3] = p2;
		int ret = icc.ApduTransmit(cmdbuf, 4, DataOut, sw);
		if (ret == -1) {
			return -2;
		}

		if ((sw[0] != (byte) 0x90) || (sw[1] != 0x00)) {
			return -4;
		}
		return ret;
	}

	public static int IccInteralAuth(byte[] AuthData, int DatLen,
			byte[] OutData, byte[] sw) {
		byte[] cmdbuf = new byte[1024];

		cmdbuf[0] = 0x00;
		cmdbuf[1] = (byte) 0x88;
		cmdbuf[2] = 0x00;
		cmdbuf[3] = 0x00;
		// Lc is DatLen cast to a byte, and AuthData must hold DatLen bytes or arraycopy throws.
		cmdbuf[4] = (byte) DatLen;
		System.arraycopy(AuthData, 0, cmdbuf, 5, DatLen);
		int ret = icc.ApduTransmit(cmdbuf, 5 + DatLen, OutData, sw);
		if (ret == -1) {
			return -2;
		}
		if ((sw[0] != (byte) 0x90) || (sw[1] != 0x00)) {
			return -4;
		}
		return ret;
	}

	public static int IccGenerateAC(byte p1, byte[] DatIn, int InLen,
			byte[] DataOut, byte[] sw) {
		byte[] cmdbuf = new byte[1024];

		int cmdlen = 0;
		cmdbuf[cmdlen++] = (byte) 0x80;
		cmdbuf[cmdlen++] = (byte) 0xAE;
		cmdbuf[cmdlen++] = 0x00;
		cmdbuf[cmdlen++] = 0x00;
		cmdbuf[cmdlen++] = (byte) InLen;
		// Overwrites the zero P1 written above. Example: p1 0x40 with InLen 3 sends 80 AE 40 00 03
		// plus 3 bytes, 8 in all.
		cmdbuf[2] = p1;
		if (InLen != 0) {
			System.arraycopy(DatIn, 0, cmdbuf, cmdlen, InLen);
			cmdlen += InLen;
		}
		int ret = icc.ApduTransmit(cmdbuf, cmdlen, DataOut, sw);
		if (ret == -1) {
			return -2;
		}

		if ((sw[0] != (byte) 0x90) || (sw[1] != 0x00)) {
			// Status 69 85 gets its own code, -29.
			if ((sw[0] == (byte) 0x69) && (sw[1] == (byte) 0x85)) {
				return -29;
			}
			return -4;
		}
		return ret;
	}

	public static int IccReadRecord(int Num, byte SFI, byte[] rsp, byte[] sw) {
		byte[] cmdbuf = new byte[1024];

		cmdbuf[0] = (byte) 0x00;
		cmdbuf[1] = (byte) 0xB2;
		cmdbuf[2] = (byte) Num;
		// The record number goes in P1 and the SFI in P2's top five bits; example: SFI 1 gives P2
		// 0x0C.
		cmdbuf[3] = (byte) ((SFI << 3) + 4);
		cmdbuf[4] = 0x00;

		int ret = icc.ApduTransmit(cmdbuf, 4, rsp, sw);
		if (ret == -1) {
			Log.e(null, "read record  err!");
			return -2;
		}
		if ((sw[0] == (byte) 0x90) && (sw[1] == 0x00)) {
			return ret;
		}

		if ((sw[0] == (byte) 0x6A) && (sw[1] == (byte) 0x83)) {
			return -30;
		}

		// On 6Cxx the command is resent with Le set to SW2, and that second result is returned as
		// is.
		if (sw[0] == (byte) 0x6C) {
			cmdbuf[0] = (byte) 0x00;
			cmdbuf[1] = (byte) 0xB2;
			cmdbuf[2] = (byte) Num;
			cmdbuf[3] = (byte) ((SFI << 3) + 4);
			cmdbuf[4] = sw[1];
			ret = icc.ApduTransmit(cmdbuf, 5, rsp, sw);
			return ret;
		}
		return -4;
	}

	public static int IccSelectApp(int FirstSel, byte[] app, int len,
			byte[] rsp, byte[] sw) {
		byte[] cmdbuf = new byte[1024];
		int ret = 0;

		// SELECT by name
		cmdbuf[0] = (byte) 0x00;
		cmdbuf[1] = (byte) 0xA4;
		cmdbuf[2] = (byte) 0x04;
		// P2 02 asks for the next matching application; a nonzero FirstSel switches to 00, the
		// first occurrence.
		cmdbuf[3] = (byte) 0x02;
		cmdbuf[4] = (byte) len;

		if (FirstSel != 0) {
			cmdbuf[3] = 0x00;
		}

		System.arraycopy(app, 0, cmdbuf, 5, len);
		ret = icc.ApduTransmit(cmdbuf, len + 5, rsp, sw);

		if (ret == -1) {
			Log.e(null, "select ppse err!");
			return -2;
		}

		if ((sw[0] == (byte) 0x90) && (sw[1] == 0x00)) {
			return ret;
		}

		// 6A 81 gives -3 only on a first selection; on later ones it falls through to -4.
		if ((sw[0] == (byte) 0x6A) && (sw[1] == (byte) 0x81)) {
			if (FirstSel != 0) {
				return -3;
			}
		}

		if ((sw[0] == (byte) 0x62) && (sw[1] == (byte) 0x83)) {
			return ret;
		}

		// On 61xx a GET RESPONSE (INS C0) asks for SW2 bytes, and its result is returned as is.
		if (sw[0] == (byte) 0x61) {
			cmdbuf[0] = (byte) 0x00;
			cmdbuf[1] = (byte) 0xC0;
			cmdbuf[2] = 0x00;
			cmdbuf[3] = 0x00;
			cmdbuf[4] = sw[1];

			ret = icc.ApduTransmit(cmdbuf, 5, rsp, sw);
			return ret;
		}		

		return -4;
	}

	public static int IccGetProcOptions(byte[] Pdol, int DolLen,
			byte[] OutData, byte[] sw) {
		byte[] cmdbuf = new byte[1024];

		int cmdlen = 0;
		cmdbuf[cmdlen++] = (byte) 0x80;
		cmdbuf[cmdlen++] = (byte) 0xA8;
		cmdbuf[cmdlen++] = 0x00;
		cmdbuf[cmdlen++] = 0x00;
		// An empty PDOL still sends tag 83 with zero length: Lc 02, data 83 00.
		if (DolLen == 0) {
			cmdbuf[cmdlen++] = 0x02;
			cmdbuf[cmdlen++] = (byte) 0x83;
			cmdbuf[cmdlen++] = 0x00;
		} else {
			// Leaves room for Lc, which is written once the data length is known.
			cmdlen++;
			cmdbuf[cmdlen++] = (byte) 0x83;
			// Lengths above 0x7f need the two-byte form 81 nn, so Lc is DolLen+3. Example: DolLen
			// 5 sends 80 A8 00 00 07 83 05 plus 5 bytes.
			if (DolLen > 0x7f) {
				cmdbuf[cmdlen++] = (byte) 0x81;
				cmdbuf[cmdlen++] = (byte) DolLen;
				System.arraycopy(Pdol, 0, cmdbuf, cmdlen, DolLen);
				cmdlen += DolLen;
				cmdbuf[4] = (byte) (DolLen + 3);
			} else {
				cmdbuf[cmdlen++] = (byte) DolLen;
				System.arraycopy(Pdol, 0, cmdbuf, cmdlen, DolLen);
				cmdlen += DolLen;
				cmdbuf[4] = (byte) (DolLen + 2);
			}

		}
		int ret = icc.ApduTransmit(cmdbuf, cmdlen, OutData, sw);

		if (ret == -1) {
			return -2;
		}

		if ((sw[0] == (byte) 0x90) && (sw[1] == 0x00)) {
			return ret;
		}

		// 69 85 maps to -5 and 69 84 to -70015.
		if ((sw[0] == (byte) 0x69) && (sw[1] == (byte) 0x85)) {
			return -5;
		}

		if ((sw[0] == (byte) 0x69) && (sw[1] == (byte) 0x84)) {
			return -70015;
		}

		return -4;
	}

	public static int IccExternalAuth(byte[] AuthData, int DatLen,
			byte[] OutData, byte[] sw) {
		byte[] cmdbuf = new byte[1024];

		cmdbuf[0] = 0x00;
		cmdbuf[1] = (byte) 0x82;
		cmdbuf[2] = 0x00;
		cmdbuf[3] = 0x00;
		cmdbuf[4] = (byte) DatLen;
		System.arraycopy(AuthData, 0, cmdbuf, 5, DatLen);
		int ret = icc.ApduTransmit(cmdbuf, 5 + DatLen, OutData, sw);
		if (ret == -1) {
			return -2;
		}

		if ((sw[0] != (byte) 0x90) || (sw[1] != 0x00)) {
			return -4;
		}
		return ret;
	}

	public static int IccProcScript(byte[] cmd, int len, byte[] OutData,
			byte[] sw) {
		byte[] cmdbuf = new byte[1024];
		Arrays.fill(cmdbuf, (byte) 0);
		int cmdlen = 0, tmp = 0;

		// Index of the last input byte, later read as a trailing Le.
		int blen = len - 1;
		if (len < 4) {
			return -9;
		}

		// cmd is a 4-byte header, an optional Lc with its data, then at most one Le byte. Example:
		// 9 bytes with Lc 3 leave one byte, which is appended as Le unless it is zero.
		System.arraycopy(cmd, 0, cmdbuf, 0, 4);
		cmdlen += 4;

		len -= 4;
		// With at most one byte after the header, a zero Lc is sent.
		if (len <= 1) {
			cmdbuf[cmdlen++] = 0x00;
		} else {
			tmp = cmd[4];
			if (tmp < 0) {
				tmp += 256;
			}

			// An Lc above 250, or more than one byte left after the data, gives -9.
			if (tmp > 250) {
				return -9;
			}
			cmdbuf[cmdlen++] = cmd[4];
			System.arraycopy(cmd, 5, cmdbuf, cmdlen, tmp);
			len -= (tmp + 1);
			cmdlen += tmp;
		}

		if (len > 1) {
			return -9;
		}

		if (len != 0) {
			if (cmd[blen] != 0x00) // the last byte is not 0x00
			{
				cmdbuf[cmdlen++] = cmd[blen];
			}
		} else {
			cmdbuf[cmdlen++] = 0x00;
		}
		
		int ret = icc.ApduTransmit(cmdbuf, cmdlen, OutData, sw);

		if (ret == -1) {
			return -2;
		}

		if ((sw[0] == (byte) 0x90) && (sw[1] == 0x00)) {
			return ret;
		}

		// Any 62xx or 63xx status is also accepted as a result.
		if ((sw[0] == 0x62) || (sw[0] == 0x63)) {
			return ret;
		}

		return -4;
	}
}
