/*
 * Drives PIN entry on the device's PIN pad for cardholder verification and reports each step to an
 * EmvOpCallBackController. InputPlainPin and InputOnlinePin start a plain-PIN or PIN-block
 * session, clear the stop flag, and hand off to ProcPedRet. ProcPedRet polls the pad every 150 ms
 * into the shared pRead buffer until a final result arrives. It passes each poll result to
 * KeyResult, which turns it into a callback, and it leaves captured PIN data and status bytes in
 * Utils.pinblk and Utils.pinstatus. The PIN methods then fold ProcPedRet's code into the small set
 * of results their callers see.
 */
package com.bw.emvcore;

import android.content.Context;

import com.bw.dev.PosDev;
import com.bw.utils.helper.MyHelper;

class HolderVerify {
    /**
     * Static 32-byte buffer that GetPin fills on each poll. During entry pRead[0] is the digit
     * count; for final results the first two bytes are a status word followed by length-prefixed
     * data.
     */
    private static byte[] pRead = new byte[32];
    private EmvOpCallBackController callback;
    public final int OnlinePin = 1;
    public final int PlainPin = 2;
    public final int GetCiperText = 0;
    /**
     * Digit count seen on the previous progress poll, compared with the next one to tell added
     * digits from deleted ones. It is static, so every instance shares it, and the constructor
     * resets it.
     */
    private static int keyNumberBack = 0;

    EmvCore emv = EmvCore.getInstance();

    /**
     * Set through EnableStop to make a running ProcPedRet cancel the pad read and return -9. The
     * PIN methods clear it before polling, so a request left from an earlier session does not end
     * the new one at once.
     */
    private static boolean bStopPed = false;

    public static void EnableStop() {
        bStopPed = true;
    }

    public static void DisableStop() {
        bStopPed = false;
    }

    private boolean isStopPed() {
        return bStopPed;
    }

    public HolderVerify(Context context, EmvOpCallBackController mCallback) {
        super();
        callback = mCallback;
        // Reset so that the first progress poll of a new session compares against zero digits.
        keyNumberBack = 0;
    }

    /**
     * 按键事件处理结果
     *
     * @param result 处理结果
     */
    void KeyResult(int result) {
        // Turns one result code into one callback, except progress with an unchanged non-zero
        // digit count, which sends nothing.
        switch (result) {
            case 2:
                // Progress example: going from 3 digits to 4 reports 1, going from 4 to 3 reports
                // -1, and clearing to 0 reports -2 whatever the previous count.
                int cnt = pRead[0];
                if (cnt == 0) { // 输入数目0
                    callback.onEmvInputCipherText(EnumDevOptExecuteStatus.SUCCESS, -2);
                } else if (cnt > keyNumberBack) {// 输入增加
                    callback.onEmvInputCipherText(EnumDevOptExecuteStatus.SUCCESS, 1);
                } else if (cnt < keyNumberBack) {// 输入减少
                    callback.onEmvInputCipherText(EnumDevOptExecuteStatus.SUCCESS, -1);
                }
                keyNumberBack = cnt;
                break;
            case 60000: // 密码输入完毕
                // Copies 8 bytes of the PIN block from index 1 of Utils.pinblk into
                // TermPara.g_onlinepin, skipping the length byte at index 0, before success is
                // reported.
                MyHelper.memcpy(TermPara.g_onlinepin, 0, Utils.pinblk, 1, 8);
                callback.onEmvInputCipherText(EnumDevOptExecuteStatus.SUCCESS, 0);
                break;
            case 60001: // 取消
                callback.onEmvInputCipherText(EnumDevOptExecuteStatus.CANCEL_BY_APP, 0);
                break;
            // Bypass is reported with the same SUCCESS and 0 as completed entry; callers of the
            // PIN methods tell the two apart by the returned code.
            case 60002:// 输入bypass
                callback.onEmvInputCipherText(EnumDevOptExecuteStatus.SUCCESS, 0);
                break;

            case -8:// 超时
                callback.onEmvInputCipherText(EnumDevOptExecuteStatus.TIME_OUT, 0);
                break;
            // Any other code, such as 60003 or a decoded pad status, is reported as FAILED.
            default:
                callback.onEmvInputCipherText(EnumDevOptExecuteStatus.FAILED, 0);
        }
    }

    /**
     * 按键处理回调
     *
     * @return 处理结果
     */
    private int ProcPedRet() {
        int keyinputRet = 0;
        int ret = 0;
        int errcode = 0;
        int itmp = 0, status = 0;

        // Polls until a final result arrives. Codes with no case below, such as 0, match nothing
        // and the loop polls again.
        while (true) {
            // A stop request cancels the pad read and leaves the loop with -9, which is returned
            // without any callback.
            if (isStopPed()) {
                PosDev.ped.PedCancleReadKey();
                keyinputRet = -9;
                break;
            }

            // This pause sets the polling rate for both progress and final results.
            MyHelper.sleep_ms(150);
            ret = PosDev.ped.GetPin(pRead);
            switch (ret) {
                case -5:
                    keyinputRet = 60001;
                    KeyResult(keyinputRet);
                    return keyinputRet;
                case -4:
                    keyinputRet = 60002;
                    KeyResult(keyinputRet);
                    return keyinputRet;
                case -1:
                    // A last error number of -60003 is treated as nothing to report yet, and
                    // polling continues. Any other error is saved big-endian into Utils.pinstatus
                    // and reported as a timeout, returning -8.
                    errcode = PosDev.sys.GetLastErrNo();
                    if (PosDev.sys.GetLastErrNo() == -60003)
                        break;
                    Utils.pinstatus[0] = (byte) (errcode >> 8);
                    Utils.pinstatus[1] = (byte) (errcode >> 0);
                    KeyResult(keyinputRet = -8);
                    return keyinputRet;
                case 1:
                    KeyResult(2);
                    break;
                case 2:
                    // pRead[0] is the block length, so copying the length plus one byte moves both
                    // the length byte and the block into Utils.pinblk.
                    System.arraycopy(pRead, 0, Utils.pinblk, 0, pRead[0] + 1);
                    keyinputRet = 60000;
                    KeyResult(keyinputRet);
                    return keyinputRet;
                // Layout for this code and the ones below: pRead[0..1] is a status word, copied to
                // Utils.pinstatus, and pRead[2] is a length byte followed by data.
                case 147:
                    System.arraycopy(pRead, 0, Utils.pinstatus, 0, 2);
                    System.arraycopy(pRead, 2, Utils.pinblk, 0, pRead[2] + 1);

                    // Builds the status as an unsigned big-endian 16-bit value minus 65536. Bytes
                    // 0xFE 0xCF give 65231 - 65536 = -305; bytes 0x00 0x00 give -65536, which is
                    // mapped to 0 and so to 60000.
                    itmp = pRead[0] >= 0 ? pRead[0] : pRead[0] + 256;
                    status = itmp;
                    status = status << 8;
                    itmp = pRead[1] >= 0 ? pRead[1] : pRead[1] + 256;
                    status = status + itmp;
                    status = status - 65536;
                    if (status == -65536)
                        status = 0;
                    if (status == 0)
                        keyinputRet = 60000;
                    else
                        keyinputRet = status;
                    KeyResult(keyinputRet);
                    return keyinputRet;
                case 131: // 输入bypass、取消或者没有
                    System.arraycopy(pRead, 0, Utils.pinstatus, 0, 2);

                    // A zero status means PIN data is in pRead. After the first length-prefixed
                    // field at index 2 comes a second length byte at index pRead[2] + 3; if that
                    // byte is non-zero, its field is appended in Utils.pinblk right after the
                    // first. With pRead[2] = 8, the second length byte is pRead[11] and lands at
                    // pinblk[9].
                    if ((pRead[0] == 0) && (pRead[1] == 0)) {
                        System.arraycopy(pRead, 2, Utils.pinblk, 0, pRead[2] + 1);
                        if (pRead[pRead[2] + 1 + 2] != 0) {
                            System.arraycopy(pRead, pRead[2] + 1 + 2, Utils.pinblk, pRead[2] + 1,
                                    pRead[pRead[2] + 1 + 2] + 1);
                        }

                        keyinputRet = 60000;
                        KeyResult(keyinputRet);
                        return keyinputRet;
                    } else {
                        // A non-zero status is returned as decoded, except -305, which becomes the
                        // bypass code 60002.
                        itmp = pRead[0] >= 0 ? pRead[0] : pRead[0] + 256;
                        status = itmp;
                        status = status << 8;
                        itmp = pRead[1] >= 0 ? pRead[1] : pRead[1] + 256;
                        status = status + itmp;
                        status = status - 65536;
                        if (status == -65536)
                            status = 0;
                        if (status == -305)
                            status = 60002; // 返回bypass
                        KeyResult(keyinputRet = status);
                        return keyinputRet;
                    }
                case 134:
                    System.arraycopy(pRead, 0, Utils.pinstatus, 0, 2);

                    // On zero status, the two bytes at pRead[2..3] are stored in Utils.pinblk as a
                    // value whose length byte at index 0 is 2.
                    if ((pRead[0] == 0) && (pRead[1] == 0)) {
                        Utils.pinblk[0] = 2;
                        System.arraycopy(pRead, 2, Utils.pinblk, 1, 2);
                        keyinputRet = 60000;
                    } else {
                        itmp = pRead[0] >= 0 ? pRead[0] : pRead[0] + 256;
                        status = itmp;
                        status = status << 8;
                        itmp = pRead[1] >= 0 ? pRead[1] : pRead[1] + 256;
                        status = status + itmp;
                        status = status - 65536;
                        if (status == -65536)
                            status = 0;
                        // Pad statuses are mapped onto the shared codes: -305 to bypass, -1012 to
                        // cancel, and -1014, -316 and -317 to 60003. Any other status is returned
                        // as decoded.
                        switch (status) {
                            case -305: // Bypass
                                keyinputRet = 60002;
                                break;
                            case -1012: // 取消
                                keyinputRet = 60001;
                                break;
                            case -1014:
                                keyinputRet = 60003; // PIN键盘不存在
                                break;
                            case -317:
                            case -316:
                                keyinputRet = 60003; // PIN键盘不存在
                                break;
                            default:
                                keyinputRet = status;
                        }
                    }
                    KeyResult(keyinputRet);
                    return keyinputRet;
                // Same as 134, except that a non-zero status is returned as decoded with no
                // mapping.
                case 135:
                    System.arraycopy(pRead, 0, Utils.pinstatus, 0, 2);

                    if ((pRead[0] == 0) && (pRead[1] == 0)) {
                        Utils.pinblk[0] = 2;
                        System.arraycopy(pRead, 2, Utils.pinblk, 1, 2);
                        keyinputRet = 60000;
                    } else {
                        itmp = pRead[0] >= 0 ? pRead[0] : pRead[0] + 256;
                        status = itmp;
                        status = status << 8;
                        itmp = pRead[1] >= 0 ? pRead[1] : pRead[1] + 256;
                        status = status + itmp;
                        status = status - 65536;
                        if (status == -65536)
                            status = 0;
                        keyinputRet = status;
                    }
                    KeyResult(keyinputRet);
                    return keyinputRet;
            }
        }
        // Reached only through the stop request, so the value here is always -9.
        return keyinputRet;
    }

    /**
     * 明文密码输入
     *
     * @param timeout 超时时间
     * @return 处理结果
     */
    int InputPlainPin(int timeout) {
        int ret = 0;
        int result = 0;

        String ExpPinLenIn = "0,4,5,6,7,8,9,10,11,12";

        // Lengths 0 and 4 to 12 are passed as the expected PIN lengths. If the pad refuses to
        // start the session, -13 is returned with no polling and no callback.
        ret = PosDev.ped.PedVerifyPlainPinInit(0, ExpPinLenIn, 0, timeout);
        if (ret != 0) {
            return -13;
        }

        // Cleared before polling, so that a stop requested earlier does not end this session
        // immediately.
        DisableStop();

        ret = ProcPedRet();
        switch (ret) {
            case 60000:
                result = 0; // 密码输入完毕
                break;
            case 60001:
                result = -7;
                break;
            case 60002:
                // Bypass becomes -14 only when EmvGetTermPinPassStatus returns 1; otherwise it is
                // treated like cancel, -7.
                if (emv.EmvGetTermPinPassStatus() == 1)
                    result = -14;
                else
                    result = -7;
                break;
            case -1:
                // ProcPedRet gives -1 when the status bytes are 0xFF 0xFF, and those same bytes
                // are copied into Utils.pinstatus, so that case yields -8.
                if ((Utils.pinstatus[0] == -1) && (Utils.pinstatus[1] == -1))
                    result = -8; // 超时
                else
                    result = -13; // PIN键盘不存在
                break;
            default:
                // Other codes pass through unchanged, including -8 for a pad error, -9 for a stop
                // request, and 60003.
                result = ret;
                break;
        }
        return result;
    }

    /**
     * 联机密码输入
     *
     * @param keyIdx  密钥索引
     * @param pan     卡号
     * @param timeout 超时时间
     * @return 处理结果
     */
    int InputOnlinePin(int keyIdx, String pan, int timeout) {
        int ret = 0;
        int result = 0;

        String ExpPinLenIn = "0,4,5,6,7,8,9,10,11,12";

        // Starts a PIN-block session with the given key index and card number. It uses the same
        // length list as plain entry and returns -13 if the start is refused.
        ret = PosDev.ped.PedGetPinBlkInit(keyIdx, ExpPinLenIn, pan, null, 0, timeout);
        if (ret != 0) {
            return -13;
        }

        DisableStop();

        ret = ProcPedRet();
        // Results are mapped exactly as in InputPlainPin.
        switch (ret) {
            case 60000:
                result = 0; // 密码输入完毕
                break;
            case 60001:
                result = -7;
                break;
            case 60002:
                if (emv.EmvGetTermPinPassStatus() == 1)
                    result = -14;
                else
                    result = -7;
                break;
            case -1:
                if ((Utils.pinstatus[0] == -1) && (Utils.pinstatus[1] == -1))
                    result = -8; // 超时
                else
                    result = -13; // PIN键盘不存在
                break;
            default:
                result = ret;
                break;
        }
        return result;
    }
}
