/*
 * Builds card command APDUs byte by byte in a 1024-byte buffer and sends each one through the
 * shared PiccReader singleton's ApduTransmit, which fills the caller's response array and two-byte
 * status-word array. Most command methods return the transmit result when the status word is
 * accepted. They return -2 when ApduTransmit reports failure, -4 for a status word they do not
 * list, and a few command-specific negative codes. PiccDetect opens the reader lazily and records
 * that in a static flag that PiccClose clears.
 */
package com.bw.dev;

import android.util.Log;

import com.bw.spdev.PiccReader;
import com.bw.spdev.SysCmd;
import com.bw.utils.helper.MyHelper;

import java.util.Arrays;

public class PosPicc {
    /**
     * Shared reader used by every command method; the methods treat a return of -1 from
     * ApduTransmit as a transmit failure and map it to -2.
     */
    public static PiccReader picc = PiccReader.getInstance();
    private static SysCmd sys = SysCmd.getInstance();
    /**
     * Static, so the constructor, PiccDetect and PiccClose all share one open state; constructing
     * a new PosPicc clears the flag without closing the reader.
     */
    private static boolean bReaderOpen;

    public PosPicc() {
        bReaderOpen = false;
    }

    /**
     * Sends SELECT by name (00 A4 04 00) with the len bytes of app as data and Lc set to len,
     * without an Le byte. Status 9000 and 6283 both return the transmit result, while 6A81 gives
     * -3.
     */
    public static int PiccSelectApp(byte[] app, int len, byte[] rsp, byte[] sw) {
        byte[] cmdbuf = new byte[1024];
        int ret = 0;
        int cmdlen = 0;
        cmdbuf[cmdlen++] = 0x00;
        cmdbuf[cmdlen++] = (byte) 0xA4;
        cmdbuf[cmdlen++] = 0x04;
        cmdbuf[cmdlen++] = 0x00;
        cmdbuf[cmdlen++] = (byte) len;
        System.arraycopy(app, 0, cmdbuf, cmdlen, len);
        cmdlen += len;
        ret = picc.ApduTransmit(cmdbuf, cmdlen, rsp, sw);
        if (ret == -1) {
            Log.e(null, "select ppse err!");
            return -2;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
            return ret;
        }
        if (sw[0] == (byte) 0x6A && sw[1] == (byte) 0x81) {
            return -3;
        }
        if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x83) {
            return ret;
        }
        return -4;
    }

    /**
     * GET DATA with P1 fixed at 9F, so p2Value picks the low byte of a 9Fxx tag; for example, 0x79
     * requests 9F79. Only the four header bytes are sent, and only 9000 returns the transmit
     * result.
     */
    public static int PiccGetData(byte p2Value, byte[] DataOut, byte[] sw) {
        int ret = 0;
        byte[] cmdbuf = new byte[1024];
        cmdbuf[0] = (byte) 0x80;
        cmdbuf[1] = (byte) 0xCA;
        cmdbuf[2] = (byte) 0x9F;
        cmdbuf[3] = p2Value;
        ret = picc.ApduTransmit(cmdbuf, 4, DataOut, sw);
        if (ret == -1) {

            return -2;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
            return ret;
        }

        return -4;
    }

    /**
     * READ RECORD for record Num; P2 puts SFI in its upper five bits and 4 in the low three, so
     * SFI 1 gives 0x0C. Status 6A83 maps to -30, apart from the generic -4.
     */
    public static int PiccReadRecord(int Num, byte SFI, byte[] rsp, byte[] sw) {
        byte[] cmdbuf = new byte[1024];
        int ret = 0;
        cmdbuf[0] = 0x00;
        cmdbuf[1] = (byte) 0xB2;
        cmdbuf[2] = (byte) Num;
        cmdbuf[3] = (byte) ((SFI << 3) | 4);
        cmdbuf[4] = 0x00;
        ret = picc.ApduTransmit(cmdbuf, 4, rsp, sw);
        if (ret == -1) {
            Log.e(null, "read record  err!");
            return -2;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
            return ret;
        }
        if (sw[0] == (byte) 0x6A && sw[1] == (byte) 0x83) {
            return -30;
        }
        return -4;
    }

    /**
     * READ BINARY with P1 = 0x80 | SFI, where the -128 start sets the top bit so the low bits
     * carry SFI; SFI 5 gives 0x85. The offset in P2 is 0, and status handling matches
     * PiccReadRecord, including -30 for 6A83.
     */
    public static int PiccUpCardReadBinary(byte SFI, byte[] rsp, byte[] sw) {
        byte[] cmdbuf = new byte[1024];
        int ret = 0;
        cmdbuf[0] = 0x00;
        cmdbuf[1] = (byte) 0xB0;
        cmdbuf[2] = -128;
        cmdbuf[2] |= SFI;
        cmdbuf[3] = 0x00;
        cmdbuf[4] = 0x00;
        ret = picc.ApduTransmit(cmdbuf, 4, rsp, sw);
        if (ret == -1) {
            Log.e(null, "read record  err!");
            return -2;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
            return ret;
        }
        if (sw[0] == (byte) 0x6A && sw[1] == (byte) 0x83) {
            return -30;
        }
        return -4;
    }

    /**
     * Sends 80 F8 02 with recordnum as P2 and Lc 08. The body is the first 7 bytes of timeinfo
     * followed by one 0x80 byte, so timeinfo must hold at least 7 bytes and 13 bytes go out in
     * total.
     */
    public static int PiccUpCardGetBankCardInfo(byte recordnum, byte[] timeinfo, byte[] rsp, byte[] sw) {
        int idx = 0;
        byte[] cmdbuf = new byte[1024];
        int ret = 0;
        cmdbuf[idx++] = (byte) 0x80;
        cmdbuf[idx++] = (byte) 0xF8;
        cmdbuf[idx++] = 0x02;
        cmdbuf[idx++] = recordnum;
        cmdbuf[idx++] = 0x08;
        System.arraycopy(timeinfo, 0, cmdbuf, idx, 7);
        idx = idx + 7;
        cmdbuf[idx++] = (byte) 0x80;
        ret = picc.ApduTransmit(cmdbuf, idx, rsp, sw);
        if (ret == -1) {
            Log.e(null, "read record  err!");
            return -2;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
            return ret;
        }
        if (sw[0] == (byte) 0x6A && sw[1] == (byte) 0x83) {
            return -30;
        }
        return -4;
    }


    /**
     * GET PROCESSING OPTIONS wraps the PDOL data in a tag 83 template. With DolLen 0 the body is
     * just 83 00 with Lc 2.
     */
    public static int PiccGetProcOptions(byte[] Pdol, int DolLen, byte[] OutData, byte[] sw) {
        byte[] cmdbuf = new byte[1024];
        int ret = 0;
        int cmdlen = 0;
        cmdbuf[cmdlen++] = (byte) 0x80;
        cmdbuf[cmdlen++] = (byte) 0xA8;
        cmdbuf[cmdlen++] = 0x00;
        cmdbuf[cmdlen++] = 0x00;
        if (DolLen == 0) {
            cmdbuf[cmdlen++] = 0x02;
            cmdbuf[cmdlen++] = (byte) 0x83;
            cmdbuf[cmdlen++] = 0x00;
        } else {
            // Skips the Lc slot; it is written at index 4 once the template length is known.
            cmdlen++;
            cmdbuf[cmdlen++] = (byte) 0x83;
            // Lengths over 127 need the 81 prefix before the length byte, which adds one more byte
            // to Lc. DolLen 200 sends 83 81 C8 plus 200 bytes with Lc 203, while DolLen 20 sends
            // 83 14 plus 20 bytes with Lc 22.
            if (DolLen > 127) {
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
        ret = picc.ApduTransmit(cmdbuf, cmdlen, OutData, sw);
        if (ret == -1) {
            return -2;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
            return ret;
        }
        // Status 6985 maps to -5 and 6984 to -70015, kept separate from the generic -4.
        if (sw[0] == (byte) 0x69 && sw[1] == (byte) 0x85) {
            return -5;
        }
        if (sw[0] == (byte) 0x69 && sw[1] == (byte) 0x84) {
            return -70015;
        }
        return -4;
    }


    /**
     * GENERATE AC with p1Value as P1 and InLen bytes of DatIn as the body. Lc is InLen even when
     * it is zero, in which case only the five header bytes go out. Status 6985 maps to -29.
     */
    public static int PiccGenerateAC(byte p1Value, byte[] DatIn, int InLen, byte[] DataOut, byte[] sw) {
        byte[] cmdbuf = new byte[1024];
        int ret = 0;
        int cmdlen = 0;

        cmdbuf[cmdlen++] = (byte) 0x80;
        cmdbuf[cmdlen++] = (byte) 0xAE;
        cmdbuf[cmdlen++] = 0x00;
        cmdbuf[cmdlen++] = 0x00;
        cmdbuf[cmdlen++] = (byte) InLen;
        // Overwrites the zero placeholder written into P1 above.
        cmdbuf[2] = p1Value;
        if (InLen != 0) {
            System.arraycopy(DatIn, 0, cmdbuf, cmdlen, InLen);
            cmdlen += InLen;
        }
        ret = picc.ApduTransmit(cmdbuf, cmdlen, DataOut, sw);
        if (ret == -1) {
            return -2;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
            return ret;
        }
        if (sw[0] == (byte) 0x69 && sw[1] == (byte) 0x85) {
            return -29;
        }
        return -4;
    }


    /**
     * Splits Pin into 255-byte blocks, each sent as 00 20 00 P2 with P2 = 0xB0 | block index, and
     * ORs 2 into P2 on the final block. PinLen 510 sends two full blocks with P2 B0 then B3.
     * PinLen 600 sends B0, B1 and then a 90-byte block at index 2 with P2 B2.
     */
    public static int PiccVerifyFinger(byte[] Pin, int PinLen, byte[] outdata, byte[] sw) {
        int idx = 0;
        int ret = 0;
        byte[] cmdbuf = new byte[1024];
        int cnt = PinLen / 0xFF;
        int left = PinLen % 0xFF;
        for (idx = 0; idx < cnt; idx++) {
            Arrays.fill(cmdbuf, (byte) 0);
            cmdbuf[0] = 0x00;
            cmdbuf[1] = 0x20;
            cmdbuf[2] = 0x00;
            cmdbuf[3] = (byte) 0x80;
            cmdbuf[3] |= 0x30;
            cmdbuf[3] |= (byte) idx;
            if (idx + 1 == cnt && left == 0) {
                cmdbuf[3] |= 2;
            }
            cmdbuf[4] = (byte) 0xFF;
            // Each full block sends 260 bytes: five header bytes plus 255 bytes of Pin starting at
            // idx * 255.
            System.arraycopy(Pin, idx * 255, cmdbuf, 5, 255);
            ret = picc.ApduTransmit(cmdbuf, 260, outdata, sw);
            if (ret < 0) {
                return -2;
            }
            if (sw[0] != (byte) 0x90 || sw[1] != 0x00) {
                return -4;
            }
        }
        // After the loop idx equals cnt, so the remainder is read from offset cnt * 255 and is
        // marked as the last block.
        if (left != 0) {
            Arrays.fill(cmdbuf, (byte) 0);
            cmdbuf[0] = 0x00;
            cmdbuf[1] = 0x20;
            cmdbuf[2] = 0x00;
            cmdbuf[3] = (byte) 0x80;
            cmdbuf[3] |= 0x30;
            cmdbuf[3] |= (byte) idx;
            cmdbuf[3] |= 2;
            cmdbuf[4] = (byte) left;
            System.arraycopy(Pin, idx * 255, cmdbuf, 5, left);
            ret = picc.ApduTransmit(cmdbuf, 5 + left, outdata, sw);
            if (ret < 0) {
                return -2;
            }
            if (sw[0] != (byte) 0x90 || sw[1] != 0x00) {
                return -4;
            }
        }
        // Each block must succeed with status word 9000: a failed transmit gives -2 and any other
        // status word -4. With PinLen 0 nothing is sent and 0 is returned.
        if (ret >= 0) {
            return 0;
        }
        return -2;

    }

    /**
     * EXTERNAL AUTHENTICATE (00 82 00 00) with DatLen as Lc and AuthData as the body; only 9000
     * returns the transmit result.
     */
    public static int PiccExternalAuth(byte[] AuthData, int DatLen, byte[] OutData, byte[] sw) {
        byte[] cmdbuf = new byte[1024];
        int ret = 0;
        cmdbuf[0] = 0x00;
        cmdbuf[1] = (byte) 0x82;
        cmdbuf[2] = 0x00;
        cmdbuf[3] = 0x00;
        cmdbuf[4] = (byte) DatLen;
        MyHelper.memcpy(cmdbuf, 5, AuthData, 0, DatLen);
        ret = picc.ApduTransmit(cmdbuf, 5 + DatLen, OutData, sw);
        if (ret == -1) {

            return -2;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {

            return ret;
        }

        return -4;
    }


    /**
     * Re-frames a raw command from cmd: 4 header bytes, then an optional Lc byte with its data,
     * then an optional single trailing byte. It returns -9 when the input is shorter than 4 bytes,
     * when Lc is above 250, or when more than one byte remains after the data.
     */
    public static int PiccProcScript(byte[] cmd, int len, byte[] OutData, byte[] sw) {
        int cmdlen = 0;
        byte[] cmdbuf = new byte[1024];
        Arrays.fill(cmdbuf, (byte) 0);
        if (len < 4)
            return -9;
        // Index of the last input byte, which is read as the trailing byte when exactly one byte
        // remains.
        int blen = len - 1;
        System.arraycopy(cmd, 0, cmdbuf, 0, 4);
        cmdlen += 4;
        len -= 4;
        // With nothing or only one byte after the header, a zero Lc byte is written. A 4-byte
        // input sends the header plus 00 00, and the header plus 10 sends the header, 00, 10.
        if (len <= 1) {
            cmdbuf[cmdlen++] = 0;
        } else {
            // Reads Lc as unsigned, so a byte 0xFA counts as 250 rather than -6.
            int tmp = cmd[4];
            tmp = tmp >= 0 ? tmp : tmp + 256;
            if (tmp > 250)
                return -9;
            cmdbuf[cmdlen++] = cmd[4];
            System.arraycopy(cmd, 5, cmdbuf, cmdlen, tmp);
            len -= (1 + tmp);
            cmdlen += tmp;
        }
        if (len > 1)
            return -9;

        // When no byte follows the data a 00 is appended, but a trailing 00 in the input is
        // dropped. The header, 03 and three data bytes send nine bytes ending in 00, while the
        // same input plus a trailing 00 sends eight.
        if (len == 0)
            cmdbuf[cmdlen++] = 0;
        else {
            if (cmd[blen] != 0)
                cmdbuf[cmdlen++] = cmd[blen];

        }
        int ret = picc.ApduTransmit(cmdbuf, cmdlen, OutData, sw);
        if (ret == -1) {
            return -2;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
            return ret;
        }
        // Any status word whose first byte is 62 or 63 also returns the transmit result.
        if (sw[0] == (byte) 0x62 || sw[0] == (byte) 0x63) {
            return ret;
        }
        return -4;
    }

    /**
     * INTERNAL AUTHENTICATE (00 88 00 00), framed like PiccExternalAuth but copying the body with
     * System.arraycopy.
     */
    public static int PiccInteralAuth(byte[] AuthData, int DatLen, byte[] OutData, byte[] sw) {
        byte[] cmdbuf = new byte[1024];
        int ret = 0;
        cmdbuf[0] = 0x00;
        cmdbuf[1] = (byte) 0x88;
        cmdbuf[2] = 0x00;
        cmdbuf[3] = 0x00;
        cmdbuf[4] = (byte) DatLen;
        System.arraycopy(AuthData, 0, cmdbuf, 5, DatLen);
        ret = picc.ApduTransmit(cmdbuf, DatLen + 5, OutData, sw);
        if (ret == -1) {

            return -2;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {

            return ret;
        }

        return -4;
    }

    /**
     * Clears the open flag before calling Close, so the next PiccDetect reopens the reader
     * whatever Close returns.
     */
    public static int PiccClose() {
        bReaderOpen = false;
        return picc.Close();
    }

    /**
     * Opens the reader only when the static flag is clear and returns 170 if Open fails, then
     * polls once with Detect(1). Success returns the character code 'R'. On failure the reader is
     * closed so the next call reopens it; -3204 or -3004 give 'S', and every other error code
     * gives 'T'.
     */
    public static int PiccDetect() {
        int ret = 0;
        if (bReaderOpen == false) {
            ret = picc.Open();
            if (ret != 0)

                return 170;
            else
                bReaderOpen = true;
        }
        ret = picc.Detect((byte) 1);
        if (ret == 0)
            return 'R';
        // Taken before PiccClose runs, so the error code comes from the Detect call.
        ret = sys.GetLastErrNo();
        PiccClose();
        switch (ret) {
            case -3303:
            case -3019:
                return 'T';
            case -3203:
            case -3001:
                return 'T';
            case -3204:
            case -3004:
                return 'S';
            default:
                return 'T';
        }
    }


}
