/*
 * Runs EMV cardholder verification on a background thread, chosen by the "op_Key" value in the
 * message bundle. It walks the card's CVM list in the shared Elements.k_EmvData table, where the
 * first 8 bytes hold amounts X and Y and the rest are two-byte rules (method byte, condition
 * byte). For each rule it tests the condition against the settings in TermPara and AppList, then
 * tries the method: plain or online PIN entry, no-PIN, signature, or certificate check. Along the
 * way it sets CVR, TVR and TSI bits. Every exit reports through callback.onEmvHolderVerify with
 * SUCCESS and a result code, which is 0 or an error value.
 */
package com.bw.emvcore;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.bw.spdev.SpDev;
import com.bw.spdev.SysCmd;
import com.bw.utils.helper.BCDHelper;
import com.bw.utils.helper.MyHelper;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

class WorkThread extends Thread {
	EmvOpCallBackController callback;
	Message mMyMsg;
	Context context;
	SpDev spdev = SpDev.getInstance();
	SysCmd syscmd = SysCmd.getInstance();
	/**
	 * A new instance is created for each PIN prompt.
	 */
	HolderVerify holderVerify;

	public WorkThread(EmvOpCallBackController mCallback, Message msg) {
		super();
		this.callback = mCallback;
		this.mMyMsg = msg;
	}

	@Override
	public void run() {
		Bundle bd = mMyMsg.getData();
		// An op key with no matching case does nothing, and no callback fires.
		int Type = bd.getInt("op_Key");
		switch (Type) {
		case Utils.Op_HolderVerify:
			HolderVerify();
			break;
		default:
			break;
		}
	}

	private void HolderVerify() {
		long X, Y;
		int i, ret;
		char ch;
		// 初始化CVR
		Elements.k_EmvData[Elements.CVR].DataLen = 3;
		Elements.k_EmvData[Elements.CVR].Data[0] = 0x3F;
		Elements.k_EmvData[Elements.CVR].Data[1] = 0;
		Elements.k_EmvData[Elements.CVR].Data[2] = 0;
		// If bit 0x10 of AIP byte 0 is clear, the card has no cardholder verification, and the
		// method reports success without changing CVR further.
		if ((Elements.k_EmvData[Elements.AIP].Data[0] & (0x01 << 4)) == 0) // 卡片不支持CVM
		{
			callback.onEmvHolderVerify(EnumDevOptExecuteStatus.SUCCESS, 0);
			return;
		}
		// A list of 8 bytes or fewer holds only X and Y and no rules, so TVR byte 0 gets bit 0x20
		// before the method reports success.
		if (Elements.k_EmvData[Elements.CVM].DataLen <= 8) // 发卡行的CVM无效
		{
			Elements.k_EmvData[Elements.TVR].Data[0] |= (0x01 << 5);
			callback.onEmvHolderVerify(EnumDevOptExecuteStatus.SUCCESS, 0);
			return;
		}
		// The rules after the amounts must pair up. For example, DataLen 11 leaves 3 bytes, which
		// is odd, so the method reports -9.
		if (((Elements.k_EmvData[Elements.CVM].DataLen - 8) % 2) != 0) {
			callback.onEmvHolderVerify(EnumDevOptExecuteStatus.SUCCESS, -9);
			return;
		}
		// CVM有效
		Elements.k_EmvData[Elements.TSI].Data[0] |= (0x01 << 6);

		// X is read from bytes 0–3 and Y from bytes 4–7.
		X = MyHelper.StrToLong(Elements.k_EmvData[Elements.CVM].Data);
		Y = MyHelper.StrToLong(Elements.k_EmvData[Elements.CVM].Data, 4);
		// Each outer pass uses the inner loop to find the next rule whose condition holds, then
		// tries its method. A failed method moves on only when bit 0x40 of the rule's method byte
		// is set.
		for (i = 8; i + 2 <= Elements.k_EmvData[Elements.CVM].DataLen; i += 2) {
			// A rule whose condition fails is skipped, and i moves on by 2. If the list runs out
			// here, TVR byte 2 gets bit 0x80 and the method reports 0.
			do {
				int CheckCVM = 0;
				// Condition codes below 6 depend on the terminal or the transaction. Codes 6–9
				// compare amounts and apply only when ACURR_CODE is present and matches the
				// terminal currency. Any other code leaves CheckCVM at 0.
				if (Elements.k_EmvData[Elements.CVM].Data[i + 1] < 0x06) {
					ch = (char) (Elements.k_EmvData[Elements.CVM].Data[i] & 0x3F);
					switch (Elements.k_EmvData[Elements.CVM].Data[i + 1]) {
					case 0:
						CheckCVM = 1;
						break;
					case 1:
						// ch briefly holds the low nibble of the terminal type. For example,
						// TerminalType 0x25 gives 5, which passes when bTransType is 1. ch is
						// reset from the method byte after the switch.
						ch = (char) (TermPara.k_TermParam.TerminalType & 0x0F);
						if (TermPara.TermInfo.bTransType == 1 && ch > 3 && ch < 7) {
							CheckCVM = 1;
						}
						break;
					case 2:
						if (TermPara.TermInfo.bTransType != 1 && (TermPara.TermInfo.bTransType & 0x08) != 0x08) {
							CheckCVM = 1;
						}
						break;
					case 3: {
						// Condition 3 holds only if capability byte 1 supports the method: 0x80
						// for 01/03, 0x40 for 02, 0x20 for 1E, 0x10 for 04/05, 0x08 for 1F, 0x01
						// for 20.
						if ((TermPara.k_TermParam.Capability[1] & 0x80) == 0x80 && (ch == 0x01 || ch == 0x03)
								|| ((TermPara.k_TermParam.Capability[1] & 0x40) == 0x40 && ch == 0x02)// 联机密码效验
								|| ((TermPara.k_TermParam.Capability[1] & 0x20) == 0x20 && ch == 0x1E)
								|| ((TermPara.k_TermParam.Capability[1] & 0x10) == 0x10
											&& (ch == 0x04 || ch == 0x05))// 免密持卡人效验
								|| ((TermPara.k_TermParam.Capability[1] & 0x08) == 0x08 && ch == 0x1F)
								|| ((TermPara.k_TermParam.Capability[1] & 0x01) == 0x01 && ch == 0x20)) {
							
							// Methods 03 and 05 also need bit 0x20. For example, method 03 with
							// capability 0x80 alone fails this condition.
							if (ch == 0x03 || ch == 0x05) {
								if ((TermPara.k_TermParam.Capability[1] & 0x20) == 0x20) {
									CheckCVM = 1;
									break;
								} else {
									break;
								}
							}
							ch = (char) (Elements.k_EmvData[Elements.CVM].Data[i] & 0x3F);
							// Online PIN also needs the selected application's OnlinePinSpt set to
							// 1.
							if (ch == 0x02) {// 联机pin
								if (AppList.k_AppList[AppList.k_SelAppNo].OnlinePinSpt == 1) {
									CheckCVM = 1;
									break;
								} else {
									break;
								}
							}
							CheckCVM = 1;
							break;
						}
						CheckCVM = 0;
						break;
					}
					case 4:
						// Condition 4 needs bTransType equal to 1 and a terminal-type low nibble
						// below 4.
						if ((TermPara.TermInfo.bTransType != 1) || ((TermPara.k_TermParam.TerminalType & 0x0F) >= 4))
							break;
						CheckCVM = 1;
						break;
					case 5:
						// Condition 5 needs bit 0x08 of bTransType.
						if ((TermPara.TermInfo.bTransType & 0x08) == 0)
							break;
						CheckCVM = 1;
						break;
					}
				} else if (Elements.k_EmvData[Elements.ACURR_CODE].DataLen != 0
						&& MyHelper.memcmp(TermPara.k_TermParam.TransCurrCode, Elements.k_EmvData[Elements.ACURR_CODE].Data, 2) == 0) {
					switch (Elements.k_EmvData[Elements.CVM].Data[i + 1]) {
					// The comparisons are strict. For example, with X=5000 and AuthAmt 3000,
					// "under X" holds, but with AuthAmt equal to X neither "under" nor "over"
					// holds.
					case 6: // If under X
						BigInteger bigtmp = BigInteger.valueOf(X);
						if ((bigtmp.compareTo(TermPara.AuthAmt) > 0))
							CheckCVM = 1;
						break;
					case 7: // If over X
						bigtmp = BigInteger.valueOf(X);
						if (( bigtmp.compareTo(TermPara.AuthAmt) < 0))
							CheckCVM = 1;
						break;
					case 8: // If under Y
						bigtmp = BigInteger.valueOf(Y);
						if ((bigtmp.compareTo(TermPara.AuthAmt) > 0))
							CheckCVM = 1;
						break;
					case 9: // If over Y
						bigtmp = BigInteger.valueOf(Y);
						if ((bigtmp.compareTo(TermPara.AuthAmt) < 0))
							CheckCVM = 1;
						break;
					}
				}
				// The low 6 bits give the method code, which strips the 0x40 continue flag.
				ch = (char) (Elements.k_EmvData[Elements.CVM].Data[i] & 0x3F);
				if (CheckCVM != 0) {
					break;
				}
				Elements.k_EmvData[Elements.CVR].Data[2] = 1;
				i += 2;
				if (i + 2 > Elements.k_EmvData[Elements.CVM].DataLen) { // CVM列表已处理完
					Elements.k_EmvData[Elements.TVR].Data[2] |= 0x80;
					callback.onEmvHolderVerify(EnumDevOptExecuteStatus.SUCCESS, 0);
					return;
				}
			} while (true);
			Elements.k_EmvData[Elements.CVR].Data[2] = 0x01;

			// If the method is not supported, TVR byte 2 gets bit 0x10 only when capability bits
			// 0x80 and 0x10 are both clear. Control then falls to the continue-flag check.
			if (ch == 0x01 || ch == 0x03) { // 明文效验,联机明文效验
				if ((ch == 0x01 && ((TermPara.k_TermParam.Capability[1] & 0x80) == 0))
							|| (ch == 0x03 && ((TermPara.k_TermParam.Capability[1] & 0xA0) != 0xA0))) {
					if ((TermPara.k_TermParam.Capability[1] & 0x90) == 0)
						Elements.k_EmvData[Elements.TVR].Data[2] |= (0x01 << 4);
				} else {
					Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[i];
					Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[i + 1];

					// 进行密码校验操作
					holderVerify = new HolderVerify(this.context, this.callback);
					// A return of -22 sets TVR byte 2 bit 0x20 before the other return codes are
					// checked.
					ret = holderVerify.InputPlainPin(30000);
					if (ret == -22){
						Elements.k_EmvData[Elements.TVR].Data[2] |= (0x01 << 5);
					}
					// Codes -2, -4, -7 and -8 end verification with that code. Codes -13 and -14
					// only set TVR bits and fall through to the next rule.
					if (CheckVerifyRet(ret)!=0)
					{
						callback.onEmvHolderVerify(EnumDevOptExecuteStatus.SUCCESS, ret);
						return;
					}

					if (ch == 0x03)
						TermPara.k_PrintReceipt = 1;

					if (ret == 0) {
						if (ch == 0x03 || ch == 0x05) {// 联机明文效验成功
							Elements.k_EmvData[Elements.CVR].Data[2] = 0;
						} else {// 成功
							Elements.k_EmvData[Elements.CVR].Data[2] = 0x02;
						}
						callback.onEmvHolderVerify(EnumDevOptExecuteStatus.SUCCESS, 0);
						return;
					}
				}
			} else if (ch == 0x04 || ch == 0x05) { // 免密，快速支付
				if (((ch == 0x04) && ((TermPara.k_TermParam.Capability[1] & 0x10) == 0))
		                 || ((ch == 0x05) && ((TermPara.k_TermParam.Capability[1] & 0x30) != 0x30)))
		               // 持卡人校验是否成功
		             {
		                 if((TermPara.k_TermParam.Capability[1] & 0x90) == 0)  // 持卡人校验和终端的联机/脱机密码
		                     Elements.k_EmvData[Elements.TVR].Data[2] |= (0x01 << 4);
		             }
		             else
		             {
		             	Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[i];
		             	Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[i + 1];
		             	ret = 0;
		             	if (CheckVerifyRet(ret) != 0)
		             	{
		             		callback.onEmvHolderVerify(EnumDevOptExecuteStatus.SUCCESS, ret);
		             		return;
		             	}
		             	if (ch == 0x05)
		             		TermPara.k_PrintReceipt = 1;
		                if (ret==0)
		                 {
		                     if (ch == 0x05)
		                         Elements.k_EmvData[Elements.CVR].Data[2] = 0;              // 快速支付
		                     else
		                         Elements.k_EmvData[Elements.CVR].Data[2] = 0x02;           // 无需密码
		                     callback.onEmvHolderVerify(EnumDevOptExecuteStatus.SUCCESS, 0);
		          			return;
		                 }
		             }
			} else if (ch == 0x02) { // 联机密码
				if ((TermPara.k_TermParam.Capability[1] & 0x40) == 0) {
					Elements.k_EmvData[Elements.TVR].Data[2] |= (0x01 << 4);
				} else {
					Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[i];
					Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[i + 1];
					holderVerify = new HolderVerify(this.context, this.callback);
					// The key index and PAN come from Utils. On success, TVR byte 2 gets bit 0x04.
					ret = holderVerify.InputOnlinePin(Utils.IDX_TPK, Utils.Pan, 30000);
					if (CheckVerifyRet(ret) != 0) {
						callback.onEmvHolderVerify(EnumDevOptExecuteStatus.SUCCESS, ret);
						return;
					}
					if (ret == 0) {
						Elements.k_EmvData[Elements.CVR].Data[2] = 0;
						Elements.k_EmvData[Elements.TVR].Data[2] |= 0x04;
						callback.onEmvHolderVerify(EnumDevOptExecuteStatus.SUCCESS, 0);
						return;
					}
				}
			} else if (ch == 0x1E) { // 联机密码后签名
				if ((TermPara.k_TermParam.Capability[1] & 0x20) != 0) {

					Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[i];
					Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[i + 1];
					Elements.k_EmvData[Elements.CVR].Data[2] = 0;
					TermPara.k_PrintReceipt = 1;
					callback.onEmvHolderVerify(EnumDevOptExecuteStatus.SUCCESS, 0);
					return;
				}
			} else if (ch == 0x1F) { // 免密签名
				if ((TermPara.k_TermParam.Capability[1] & 0x08) != 0) {
					Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[i];
					Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[i + 1];
					Elements.k_EmvData[Elements.CVR].Data[2] = 2;
					callback.onEmvHolderVerify(EnumDevOptExecuteStatus.SUCCESS, 0);
					return;
				}
			} else if (ch == 0x20) {// 签名
				if ((TermPara.k_TermParam.Capability[1] & 0x01) != 0) {
					Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[i];
					Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[i + 1];
                    // If CertVerify returns nonzero, this rule fails and control goes to the
                    // continue-flag check. Since ch is 0x20 here, success stores 0x02 in CVR byte
                    // 2.
                    ret = CertVerify();
                    if (ret == 0) {
                        if (ch == 0x03 || ch == 0x05) {
							Elements.k_EmvData[Elements.CVR].Data[2] = 0;
						} else {
							Elements.k_EmvData[Elements.CVR].Data[2] = 0x02;
                        }// 验证签名
						callback.onEmvHolderVerify(EnumDevOptExecuteStatus.SUCCESS, 0);
						return;
                    }
				}
			} else if (ch == 0x00) { // 不支持持卡人验证
				Elements.k_EmvData[Elements.CVR].Data[0] = Elements.k_EmvData[Elements.CVM].Data[i];
				Elements.k_EmvData[Elements.CVR].Data[1] = Elements.k_EmvData[Elements.CVM].Data[i + 1];
				Elements.k_EmvData[Elements.TVR].Data[2] |= (0x01 << 7);
				callback.onEmvHolderVerify(EnumDevOptExecuteStatus.SUCCESS, 0);
				return;
			} else {
				// An unrecognised method code sets TVR byte 2 bit 0x40 and then goes to the
				// continue-flag check.
				Elements.k_EmvData[Elements.TVR].Data[2] |= (0x01 << 6);
				ret = -1;
				if (ret == 0) {
					if (ch == 0x03 || ch == 0x05) {// 联机明文效验
						Elements.k_EmvData[Elements.CVR].Data[2] = 0;
					} else {// 成功
						Elements.k_EmvData[Elements.CVR].Data[2] = 0x02;
					}
					callback.onEmvHolderVerify(EnumDevOptExecuteStatus.SUCCESS, 0);
					return;
				}
			}
			// For example, with method byte 0x42 a failure goes on to the next rule, but with 0x02
			// the search stops.
			if ((Elements.k_EmvData[Elements.CVM].Data[i] & 0x40) == 0) {
				break;
			}

		}
		// This is reached when a failed rule lacks the continue flag or the list ends. TVR byte 2
		// gets bit 0x80.
		Elements.k_EmvData[Elements.TVR].Data[2] |= 0x80;
		callback.onEmvHolderVerify(EnumDevOptExecuteStatus.SUCCESS, 0);
		return;
	}

	/**
	 * Returns -1 if tag 9F62 or 9F61 is absent. 9F62 is read as BCD digits and parsed, so byte
	 * 0x01 gives "01", which gives 1. 9F61 is decoded as UTF-8, and the callback's result is
	 * returned.
	 */
	private int CertVerify() {
		byte[] CertType = Tlv_Fci.EMVGetTLVData((short) 0x9F62);
		if (CertType == null)
			return -1;
		String sCertType = BCDHelper.bcdToString(CertType, 0, CertType.length * 2);
		int type = Integer.parseInt(sCertType);
		CertType = Tlv_Fci.EMVGetTLVData((short) 0x9F61);
		if (CertType == null)
			return -1;
		String sCert =null;
		try {
			sCert = new String(CertType, 0, CertType.length, "utf8");
		} catch (UnsupportedEncodingException e1) {
			return -1;
		}
		return callback.onEmvCertVerify(type, sCert);

	}

	/**
	 * Codes -13 and -14 set TVR byte 2 bits 0x10 and 0x08 and return 0. Codes -2, -4, -7 and -8
	 * are returned unchanged so the caller aborts. Any other code returns 0.
	 */
	private int CheckVerifyRet(int ret) {
		if (ret == -13) {
			Elements.k_EmvData[Elements.TVR].Data[2] |= 0x10;
		} else if (ret == -14) {
			Elements.k_EmvData[Elements.TVR].Data[2] |= 0x08;
		} else if(ret == -8 || ret == -7 || ret == -2 || ret == -4){
			return ret;
		}else{
			return 0;
		}
		return 0;
	}
}
