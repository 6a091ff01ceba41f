/*
 * Reads a contactless bank card's details by selecting a fixed application ID, then reading two
 * binary items (index 2 gives the chip serial, index 3 gives the default record count), then
 * fetching the bank card information block and cutting it into fixed-length fields of UpCardInfo.
 * One 1024-byte rsp buffer is reused for every call, so each result is copied out before the next
 * call overwrites it. Each step requires a non-negative return and status word 90 00. Otherwise
 * the step's error code goes into dateinfo[0] and null is returned.
 */
package com.bw.emvcore;

import com.bw.dev.PosPicc;
import com.bw.utils.helper.MyHelper;

public class UpCard {

    /**
     * The array lengths set the byte count copied into each field, so they also set the offsets
     * used when the info block is split.
     */
    public static class UpCardInfo {
        public byte AppVer; //卡片应用版本号(1)
        public byte[] CardChipSn = new byte[10]; //卡片芯片序列号(10)
        public byte DefaultRecordNum; // 默认读取记录数
        public byte[] CardName = new byte[20]; //银行名称(20)
        public byte[] CardNum = new byte[10]; //卡号(10)
        public byte[] Track2_Info = new byte[20]; //2磁(20)
        public byte[] Track3_Info = new byte[54]; //3磁(54)
        public byte[] ExpDate = new byte[2]; //BCD格式(2)
        public byte[] SessionKeyInfo = new byte[8]; //会话密钥信息(8)
    }

    /**
     * 读取银联卡信息
     * @param dateinfo 传给读取银行卡信息命令的参数，失败时 dateinfo[0] 返回错误码
     * @return 返回是null  表示查询错误 对应错误码为 dateinfo[0]
     * 0x50：选择应用出错，
     * 0x51：读取数据出错，
     * 0x52：读取银行卡信息出错
     */
    public static UpCardInfo GetUpCardInfo(byte[] dateinfo) {
        byte[] upcard_aid = new byte[]{
                (byte) 0xA0, 0x00, 0x00, 0x03, 0x33, 0x43, 0x55, 0x50, 0x2D, 0x4D, 0x4F, 0x42, 0x49, 0x4C, 0x45
        };
        byte rsp[] = new byte[1024];
        byte sw[] = new byte[2];
        UpCardInfo upCardInfo = new UpCardInfo();

        int ret = -1;
        ret = PosPicc.PiccSelectApp(upcard_aid, upcard_aid.length,
                rsp, sw); //选择银联卡应用
        // The same check follows every card call: a negative ret, or any status word other than 90
        // 00, counts as failure.
        if (ret < 0 || sw[0] != (byte) 0x90 || sw[1] != 0) { //验证应用是否成功
            dateinfo[0] = 0x50;
            return null;
        }

        ret = PosPicc.PiccUpCardReadBinary((byte) 2,
                rsp, sw); //读取卡片芯片序列号，序号为2
        if (ret < 0 || sw[0] != (byte) 0x90 || sw[1] != 0) {
            dateinfo[0] = 0x51;
            return null;
        }
        MyHelper.memcpy(upCardInfo.CardChipSn, rsp, upCardInfo.CardChipSn.length);

        ret = PosPicc.PiccUpCardReadBinary((byte) 3,
                rsp, sw); //读取默认记录数
        if (ret < 0 || sw[0] != (byte) 0x90 || sw[1] != 0) {
            dateinfo[0] = 0x51;
            return null;
        }
        upCardInfo.DefaultRecordNum = rsp[0];

        // dateinfo also serves as input to this command, so the error code written into
        // dateinfo[0] on failure replaces the caller's first byte.
        ret = PosPicc.PiccUpCardGetBankCardInfo((byte) 0, dateinfo,
                rsp, sw); //读取银行卡信息
        if (ret < 0 || sw[0] != (byte) 0x90 || sw[1] != 0) {
            dateinfo[0] = 0x52;
            return null;
        }

        //拷贝数据
        int start = 0;
        MyHelper.memcpy(upCardInfo.CardName,0,rsp,start,upCardInfo.CardName.length);
        start += upCardInfo.CardName.length;
        MyHelper.memcpy(upCardInfo.CardNum,0,rsp,start,upCardInfo.CardNum.length);
        start += upCardInfo.CardNum.length;
        MyHelper.memcpy(upCardInfo.Track2_Info,0,rsp,start,upCardInfo.Track2_Info.length);
        start += upCardInfo.Track2_Info.length;
        MyHelper.memcpy(upCardInfo.Track3_Info,0,rsp,start,upCardInfo.Track3_Info.length);
        start += upCardInfo.Track3_Info.length;
        MyHelper.memcpy(upCardInfo.ExpDate,0,rsp,start,upCardInfo.ExpDate.length);
        start += upCardInfo.ExpDate.length;
        // Bytes 106–107 lie between ExpDate and SessionKeyInfo and are not copied.
        start += 2; //跳过2个字节
        MyHelper.memcpy(upCardInfo.SessionKeyInfo,0,rsp,start,upCardInfo.SessionKeyInfo.length);
        start += upCardInfo.SessionKeyInfo.length;

        return upCardInfo;
    }

}
