/*
 * Keeps a ring of the last eight transaction amounts per card, mirrored in memory and in a file of
 * fixed 32-byte records on external storage. InitTransLog must run first: it creates the eight
 * in-memory entries, opens the file (recreating it if asked), and loads the records already there.
 * SaveTransAmt writes the next slot in both places, wrapping after eight. EMVGetAllAmt sums the
 * stored amounts for one card number and sequence number and adds a new amount.
 */
package com.bw.emvcore;

import android.os.Environment;

import com.bw.utils.helper.BCDHelper;
import com.bw.utils.helper.FileService;
import com.bw.utils.helper.MyHelper;

import java.math.BigInteger;
import java.util.Arrays;

public class TransLog {
    /**
     * One file record holds 2 sequence bytes, 2 length bytes, 20 card-number bytes, 2 length bytes
     * and 6 amount bytes, 32 bytes in all.
     */
    static final int MAX_TRANS_NUM = 8;
    static final int TRANS_LOG_SIZE = 32;

    public static byte[] LogData = new byte[300];
    public static int SendLogCmd;
    public static int LogDatalen;

    /**
     * Next slot to write, from 0 to MAX_TRANS_NUM. It is set from the file size on load and
     * wrapped to 0 before a save once it reaches 8.
     */
    static int TransId;
    static FileService LogFd = new FileService();

    /**
     * A record matches when both lengths are equal and the first PAN_SEQ_Len and PANLen bytes
     * compare equal. Matching amounts are read as 12 BCD digits and added as BigInteger.
     */
    public static BigInteger EMVGetAllAmt(byte[] sPAN_SEQ, int PAN_SEQ_Len, byte[] sPAN, int PANLen, BigInteger Amt) {
        int i;
        BigInteger bigt = BigInteger.valueOf(0);
        // Scans from the newest slot down to 0. This loop always ends with i at -1, so the second
        // loop then covers slots 7 down to TransId. With TransId 3 the order is 2, 1, 0, 7, 6, 5,
        // 4, 3, so each slot is visited once.
        for (i = TransId - 1; i >= 0; i--) {
            if (TransLog[i].PAN_SEQ_Len == PAN_SEQ_Len && MyHelper.memcmp(sPAN_SEQ, TransLog[i].sPAN_SEQ, PAN_SEQ_Len) == 0
                    && TransLog[i].PANLen == PANLen && MyHelper.memcmp(sPAN, TransLog[i].sPAN, PANLen) == 0) {

                String st = BCDHelper.bcdToString(TransLog[i].Amt, 0, 12);
                BigInteger btmp = new BigInteger(st);
                bigt = bigt.add(btmp);
            }
        }

        if (i < 0) {
            for (i = MAX_TRANS_NUM - 1; i >= TransId; i--) {
                if (TransLog[i].PAN_SEQ_Len == PAN_SEQ_Len && MyHelper.memcmp(sPAN_SEQ, TransLog[i].sPAN_SEQ, PAN_SEQ_Len) == 0
                        && TransLog[i].PANLen == PANLen && MyHelper.memcmp(sPAN, TransLog[i].sPAN, PANLen) == 0) {

                    String st = BCDHelper.bcdToString(TransLog[i].Amt, 0, 12);
                    BigInteger btmp = new BigInteger(st);
                    bigt = bigt.add(btmp);

                }
            }
        }

        // The new amount is always added, so with no matching record the result equals Amt.
        bigt = bigt.add(Amt);
        return bigt;
    }

    public static void SaveTransAmt(byte[] sPAN_SEQ, int PAN_SEQ_Len, byte[] sPAN, int PANLen, BigInteger Amt) {

        TRANS_LOG Log = new TRANS_LOG();

        // Because the wrap happens before the write, the ninth save overwrites slot 0, both in
        // memory and at file offset 0.
        if (TransId >= MAX_TRANS_NUM)
            TransId = 0;

        MyHelper.memcpy(Log.sPAN_SEQ, sPAN_SEQ, PAN_SEQ_Len);
        Log.PAN_SEQ_Len = (short) PAN_SEQ_Len;

        MyHelper.memcpy(Log.sPAN, sPAN, PANLen);
        Log.PANLen = (short) PANLen;

        // Left-pads the amount to 12 digits before packing it into 6 bytes; 12345 becomes
        // "000000012345".
        String st = Amt.toString();
        while (st.length() < 12)
            st = "0" + st;
        byte[] ptr = BCDHelper.StrToBCD(st);
        MyHelper.memcpy(Log.Amt, ptr, 6);

        TransLog[TransId].PAN_SEQ_Len = Log.PAN_SEQ_Len;
        TransLog[TransId].PANLen = Log.PANLen;
        MyHelper.memcpy(TransLog[TransId].Amt, Log.Amt, 6);
        // A record has room for only 2 sequence bytes and 20 card-number bytes, so the lengths
        // passed in must stay within those sizes.
        MyHelper.memcpy(TransLog[TransId].sPAN_SEQ, Log.sPAN_SEQ, 2);
        MyHelper.memcpy(TransLog[TransId].sPAN, Log.sPAN, 20);

        // The seek uses the slot index before it is incremented, so the record lands at offset 32
        // * slot.
        LogFd.seek(TRANS_LOG_SIZE * TransId);
        TransId++;


        byte[] arraydata = new byte[TRANS_LOG_SIZE];
        int idx = 0;

        System.arraycopy(Log.sPAN_SEQ, 0, arraydata, idx, 2);
        idx += 2;
        arraydata[idx++] = (byte) (Log.PAN_SEQ_Len >> 8);
        arraydata[idx++] = (byte) (Log.PAN_SEQ_Len);

        // Only PANLen bytes of the card number are copied and the rest of the 20-byte field stays
        // 0; idx still advances by 20 to keep the fixed layout.
        System.arraycopy(Log.sPAN, 0, arraydata, idx, Log.PANLen);
        idx += 20;
        arraydata[idx++] = (byte) (Log.PANLen >> 8);
        arraydata[idx++] = (byte) (Log.PANLen);
        MyHelper.memcpy(arraydata, idx, Log.Amt, 0, 6);
        idx += 6;

        // idx is 32 here, exactly one record.
        LogFd.write(arraydata, idx);
    }

    public static void InitTransLog(int ClearFlag) {

        TransId = 0;
        int i;
        // A non-zero ClearFlag closes and deletes the file first, so the reopen below starts empty
        // and TransId stays 0.
        if (ClearFlag != 0) {
            LogFd.close();
            LogFd.delete(Environment.getExternalStorageDirectory().getPath() + "/BwEMVTransLog.dat");
        }

        LogFd.open(Environment.getExternalStorageDirectory().getPath() + "/BwEMVTransLog.dat", "rw");

        for (i = 0; i < MAX_TRANS_NUM; i++) {
            if (TransLog[i] == null) {
                TransLog[i] = new TRANS_LOG();
            }

            // Clears the amount, the card-number bytes and PANLen of every slot, so that slots
            // with no record in the file hold no amount.
            Arrays.fill(TransLog[i].Amt, (byte) 0);
            TransLog[i].PANLen = 0;
            Arrays.fill(TransLog[i].sPAN_SEQ, (byte) 0);
            Arrays.fill(TransLog[i].sPAN, (byte) 0);

        }

        int s = (int) LogFd.size();
        // The number of whole records in the file gives both the slot count and the next write
        // position; integer division ignores a partial trailing record.
        int cnt = s / TRANS_LOG_SIZE;
        TransId = cnt;

        int idx = 0;
        for (i = 0; i < cnt; i++) {
            LogFd.seek(i * TRANS_LOG_SIZE);
            idx = 0;
            byte[] ptr = LogFd.read(TRANS_LOG_SIZE);

            MyHelper.memcpy(TransLog[i].sPAN_SEQ, 0, ptr, idx, 2);
            idx += 2;

            // Each length is stored high byte then low byte. The second assignment keeps only the
            // low byte, read unsigned as 0 to 255.
            TransLog[i].PAN_SEQ_Len = (short) (ptr[idx] >= 0 ? ptr[idx] : ptr[idx] + 256);
            idx += 1;
            TransLog[i].PAN_SEQ_Len = (short) (ptr[idx] >= 0 ? ptr[idx] : ptr[idx] + 256);
            idx += 1;

            MyHelper.memcpy(TransLog[i].sPAN, 0, ptr, idx, 20);
            idx += 20;

            TransLog[i].PANLen = (short) (ptr[idx] >= 0 ? ptr[idx] : ptr[idx] + 256);
            idx += 1;
            TransLog[i].PANLen = (short) (ptr[idx] >= 0 ? ptr[idx] : ptr[idx] + 256);
            idx += 1;
            MyHelper.memcpy(TransLog[i].Amt, 0, ptr, idx, 6);
        }
    }

    /**
     * In-memory form of one record; Amt holds 12 BCD digits.
     */
    static class TRANS_LOG {
        byte[] sPAN_SEQ = new byte[2];
        short PAN_SEQ_Len;
        byte[] sPAN = new byte[20];
        short PANLen;
        byte[] Amt = new byte[6];
    }

    /**
     * Entries stay null until InitTransLog creates them.
     */
    static TRANS_LOG[] TransLog = new TRANS_LOG[MAX_TRANS_NUM];
}
