/*
 * Keeps terminal settings for a card-balance path in static fields and uses them, together with
 * card data, to gate and classify a transaction. TermEcInit fills a shared EMV_TMECPARAM and
 * applies it through EMVSetTmECParam, which sets the transaction flag, the TSI data element and
 * the limit fields that emvCheckECTrans later reads. emvGetECBalance and emvGetECRstThreshold
 * fetch values from the card over the contact or contactless reader into the shared Elements
 * table. emvCheckECTransACType reads those values back from the table to choose a result of 1 or
 * 2.
 */
package com.bw.emvcore;

import com.bw.dev.PosIcc;
import com.bw.dev.PosPicc;
import com.bw.utils.helper.MyHelper;

import java.math.BigInteger;
import java.util.Arrays;

public class Ec {
    /**
     * Set from ucECTSIVal by EMVSetTmECParam and reset to 0 at the start of every call to it.
     */
    public static int gl_ucTmECTransFlg = 0;
    /**
     * When 1, emvCheckECTrans compares the amount with gl_ulTmECTTL instead of the selected
     * application's FloorLimit.
     */
    public static int gl_ucTmECTTLFlg = 0;
    /**
     * Limit used by emvCheckECTrans when gl_ucTmECTTLFlg is 1; an amount equal to or above it
     * fails the check.
     */
    public static int gl_ulTmECTTL = 0;
    public static int EcBalance = -1;
    public static int g_EcLimit = 1000;
    /**
     * Created on the first TermEcInit call and reused afterwards.
     */
    static EMV_TMECPARAM gl_tParam = null;
    /**
     * Input to EMVSetTmECParam; its limit fields are applied only when ucECTSIFlg is non-zero.
     */
    public static class EMV_TMECPARAM {
        /*
         * ucECTSIFlg: 终端是否输出圈存交易 0 不输出 1 输出  此项为0时不需后面项
         */
        public int ucECTSIFlg;
        /*
         * ucECTSIVal: 如果输出，ECTTSI值为多少
         */
        public int ucECTSIVal;
        /*
         * ucECTTLFlg :TLF限额的标识
         *  1 有TLF限额  0 无TLF限额
         */
        public int ucECTTLFlg;
        /*
         * ulECTTLVal: 如有终端圈存限额，则设为具体限额  为ucECTTLFlg提供参考值
         */
        public long ulECTTLVal;
    }

    /**
     * Applies fixed defaults: output flag and value 1, limit flag 1 and limit 1000. After this
     * call emvCheckECTrans compares against 1000.
     */
    static void TermEcInit() {

        if (gl_tParam == null)
            gl_tParam = new EMV_TMECPARAM();

        gl_tParam.ucECTSIFlg = 1;

        gl_tParam.ucECTSIVal = 1;

        gl_tParam.ucECTTLFlg = 1;

        gl_tParam.ulECTTLVal = 1000;

        EMVSetTmECParam(gl_tParam);
    }

    public static void emvSetTmECTTLVal(long ulVal) {
        gl_ulTmECTTL = (int) ulVal;
    }

    public static long emvGetTmECTTLVal() {
        return gl_ulTmECTTL;
    }

    public static void emvSetTmECTTLFlg(int ucFlg) {
        gl_ucTmECTTLFlg = ucFlg;
    }

    public static int emvGetTmECTTLFlg() {
        return gl_ucTmECTTLFlg;
    }

    /**
     * Writes a one-byte value into the shared EC_TSI element, which emvCheckECTrans tests for
     * non-zero.
     */
    public static void emvSetTmECTSI(int ucVal) {
        Elements.k_EmvData[Elements.EC_TSI].DataLen = 1;
        Elements.k_EmvData[Elements.EC_TSI].Data[0] = (byte) ucVal;
    }

    public static void emvSetTmECTransFlg(int ucFlg) {
        gl_ucTmECTransFlg = ucFlg;
    }

    public static int emvGetTmECTransFlg() {
        return gl_ucTmECTransFlg;
    }

    /**
     * Returns 0 only when the TSI byte is non-zero, the transaction type byte is 0 and
     * TermPara.AuthAmt is below the active limit; otherwise it returns -1. With a limit of 1000,
     * an amount of 999 passes and 1000 fails. Each limit is turned into a BigInteger through its
     * decimal string so it can be compared with AuthAmt.
     */
    public static int emvCheckECTrans() {
        long ltmp;
        BigInteger bigi;

        if (Elements.k_EmvData[Elements.EC_TSI].Data[0] == 0) {
            return -1;
        }

        if ((Elements.k_EmvData[Elements.TRANS_TYPE].Data[0]) != 0) {
            return -1;
        }

        if (emvGetTmECTTLFlg() == 1) {
            ltmp = emvGetTmECTTLVal();
            String s = String.valueOf(ltmp);
            bigi = new BigInteger(s);
            if (TermPara.AuthAmt.compareTo(bigi) >= 0) {
                return -1;
            }
        } else {
            ltmp = AppList.k_AppList[AppList.k_SelAppNo].FloorLimit;
            String s = String.valueOf(ltmp);
            bigi = new BigInteger(s);
            if (TermPara.AuthAmt.compareTo(bigi) >= 0) {
                return -1;
            }
        }
        return 0;
    }


    /**
     * Clears the transaction flag and TSI before checking the argument, so a null argument (-9) or
     * a zero ucECTSIFlg (0) leaves both at 0 and the limit fields unchanged. The limit value is
     * copied only when ucECTTLFlg is 1.
     */
    static int EMVSetTmECParam(EMV_TMECPARAM tParam) {
        emvSetTmECTransFlg(0);
        emvSetTmECTSI(0);

        if (tParam == null) {
            return -9;
        }
        if (tParam.ucECTSIFlg == 0) {
            return 0;
        }
        emvSetTmECTransFlg(tParam.ucECTSIVal);
        emvSetTmECTSI(tParam.ucECTSIVal);
        emvSetTmECTTLFlg(tParam.ucECTTLFlg);

        if (tParam.ucECTTLFlg == 1) {
            emvSetTmECTTLVal(tParam.ulECTTLVal);
        }
        return 0;
    }

    /**
     * Returns 1 when the 6-byte balance covers the amount and what remains is at least the reset
     * threshold; balance 5000, amount 1000 and threshold 3000 leave 4000 and give 1. Otherwise the
     * low nibble of the first TERM_TYPE byte decides: 1, 2, 4 or 5 gives 2, and anything else
     * gives 1.
     */
    public static int emvCheckECTransACType() {
        long ulECB = 0, ulECRstThres = 0;
        char ucTmOnlineCap = 0;

        ulECB = MyHelper.StrToLongByLen(Elements.k_EmvData[Elements.EC_BALANCE].Data, 6);

        ulECRstThres = MyHelper.StrToLongByLen(Elements.k_EmvData[Elements.EC_RSTTHRES].Data, 6);
        String st = String.valueOf(ulECB);
        BigInteger bigulECB = new BigInteger(st);
        if (bigulECB.compareTo(TermPara.AuthAmt) >= 0) {
            bigulECB = bigulECB.subtract(TermPara.AuthAmt);
            st = String.valueOf(ulECRstThres);
            BigInteger bigulECRstThres = new BigInteger(st);
            if (bigulECB.compareTo(bigulECRstThres) >= 0) {
                return 1;
            }
        }
        ucTmOnlineCap = (char) (Elements.k_EmvData[Elements.TERM_TYPE].Data[0] & 0x0f);

        if (ucTmOnlineCap != 0x01 && ucTmOnlineCap != 0x02 && ucTmOnlineCap != 0x04 && ucTmOnlineCap != 0x05) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Mode 1 uses the contact reader and any other value the contactless one. The response is
     * searched for tag 9F79, and only a 6-byte value is copied into EC_BALANCE. A failed command,
     * a missing tag or any other length gives -9 and leaves EC_BALANCE unchanged.
     */
    public static int emvGetECBalance(int mode) {
        byte[] buff = new byte[10];
        byte[] sw = new byte[2];
        byte[] tPtr = null;
        int ret = 0;
        Arrays.fill(buff, (byte) 0);
        if (mode == 1) {
            ret = PosIcc.IccGetData((byte) 0x79, buff, sw);
        } else {
            ret = PosPicc.PiccGetData((byte) 0x79, buff, sw);
        }
        if (ret < 0)
            return -9;
        tPtr = Tlv_Fci.SearchTLV(0, (short) 0x9F79, buff, ret);
        if ((tPtr != null) && (tPtr.length == 6)) {
            MyHelper.memcpy(Elements.k_EmvData[Elements.EC_BALANCE].Data, tPtr, tPtr.length);
            Elements.k_EmvData[Elements.EC_BALANCE].DataLen = tPtr.length;
            return 0;
        }
        return -9;
    }

    /**
     * Same flow as emvGetECBalance, for tag 9F6D stored in EC_RSTTHRES.
     */
    public static int emvGetECRstThreshold(int mode) {
        byte[] buff = new byte[10];
        byte[] sw = new byte[2];
        int ret = 0;
        byte[] tPtr = null;
        Arrays.fill(buff, (byte) 0);
        if (mode == 1) {
            ret = PosIcc.IccGetData((byte) 0x6d, buff, sw);
        } else {
            ret = PosPicc.PiccGetData((byte) 0x6d, buff, sw);
        }
        if (ret < 0)
            return -9;
        tPtr = Tlv_Fci.SearchTLV(0, (short) 0x9F6D, buff, ret);
        if ((tPtr != null) && (tPtr.length == 6)) {
            MyHelper.memcpy(Elements.k_EmvData[Elements.EC_RSTTHRES].Data, tPtr, tPtr.length);
            Elements.k_EmvData[Elements.EC_RSTTHRES].DataLen = tPtr.length;
            return 0;
        }
        return -9;
    }
}
