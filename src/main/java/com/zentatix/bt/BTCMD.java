/*
 * Builds encrypted Bluetooth command frames for a lock and decodes its replies into fields that
 * are readable through getters and sent as Intent broadcasts. Every outgoing frame has the same
 * layout: frame head, random byte, four ID bytes, key byte, command type, data length, data, then
 * a two-byte CRC. getHeader fills the first seven bytes, and encrypt encodes and seals the rest.
 * Incoming frames pass the length, head and CRC checks in dealReceivedCmds, and then
 * parseReceivedCmds recovers the random byte and picks a parser by command type. The random byte
 * mNUM and the key mKey are shared state. Every sent frame and every reply overwrites mNUM, and a
 * key reply replaces the mKey (initially 0x80) that each later header carries.
 */
package com.zentatix.bt;

import android.content.Context;
import android.content.Intent;

/**
 * 蓝牙操作命令类
 */
public class BTCMD {
    /**
     * Used to read the package name and to send the broadcast from each parse method.
     */
    private Context mContext;

    // 设备随机密钥
    private byte mKey = (byte) 0x80;

    // NUM:随机数，用于异或加密
    private byte mNUM;

    // 设备ID
    private byte[] mID = {0x11, 0x11, 0x11, 0x11};

    // 帧头
    private static final byte STX = (byte) 0xfe;

    /**
     * Type codes are written in plain form at index 7 before encoding, and replies are matched
     * against them after XOR decoding. The key request carries eight data bytes, so its frame is 8
     * + 11 = 19 bytes.
     */
    private static final byte KEY_CMD = (byte) 0x11;
    private static final byte KEY_CMD_LEN = (byte) 0x08;
    // 设备ID密钥（占位值）
    private byte[] mDeviceIdKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * The unlock, lock, query, fetch and clear commands carry no data bytes, so each of their
     * frames is 0 + 11 = 11 bytes.
     */
    private static final byte UNLOCK_CMD = (byte) 0x21;
    private static final byte UNLOCK_CMD_LEN = (byte) 0x00;
    // 开锁结果
    private byte mUnlockResult;

    private static final byte LOCK_CMD = (byte) 0x22;
    private static final byte LOCK_CMD_LEN = (byte) 0x00;
    // 关锁结果
    private byte mLockResult;

    private static final byte QUERY_CMD = (byte) 0x31;
    private static final byte QUERY_CMD_LEN = (byte) 0x00;
    // 锁状态
    private byte mLockStatus;
    // 电池电量
    private byte mBatteryCapacity;
    // 是否有未上传数据
    private byte mIsUnupload;

    private static final byte GET_UNUPLOAD_CMD = (byte) 0x51;
    private static final byte GET_UNUPLOAD_CMD_LEN = (byte) 0x00;
    // 骑行时间
    private byte[] mRideTime = new byte[4];
    // 骑行用户ID
    private byte[] mUserID = new byte[4];

    private static final byte CLEAN_UNUPLOAD_CMD = (byte) 0x52;
    private static final byte CLEAN_UNUPLOAD_CMD_LEN = (byte) 0x00;
    // 清除未上传数据结果
    private byte mCleanResult;

    // 随机数的范围
    private static final int NUM_MAX = 0xff;

    // 接收到的返回的指令最少长度
    private static final int RECEIVED_CMDS_LEN_MIN = 12;

    // 构造函数
    public BTCMD(Context context) {
        mContext = context;
    }

    // 获取一个随机数(1~255)
    private byte getRandom() {
        // Math.random() * 255 truncates to 0..254, so the sum is 1..255. Values above 127 wrap to
        // negative bytes: 200 is stored as -56 but is sent as 0xC8. The value is kept in mNUM so
        // that encrypt XORs with the same byte the header carries.
        mNUM = (byte) (1 + (int) (Math.random() * NUM_MAX));
        return mNUM;
    }

    // 获取随机数
    public byte getNUM() {
        // Holds the value from the last built frame or, after a reply, the value decoded from that
        // reply.
        return mNUM;
    }

    // 获取密钥
    public byte getKey() {
        return mKey;
    }

    // 获取开锁结果
    public byte getUnlockResult() {
        return mUnlockResult;
    }

    // 获取关锁结果
    public byte getLockResult() {
        return mLockResult;
    }

    // 获取锁状态
    public byte getLockStatus() {
        return mLockStatus;
    }

    // 获取电池电量
    public byte getBatteryCapacity() {
        return mBatteryCapacity;
    }

    // 获取是否有数据未上传
    public byte getIsUnupload() {
        return mIsUnupload;
    }

    // 获取骑行用户ID
    public byte[] getUserID() {
        return mUserID;
    }

    // 获取骑行时间
    public byte[] getRideTime() {
        return mRideTime;
    }

    // 获取清除未上传数据的结果
    public byte getCleanResult() {
        return mCleanResult;
    }

    // 设置设备ID
    public void setID(byte[] ID) {
        // An array of any other length is ignored without notice and the previous ID stays. A null
        // array throws NullPointerException when its length is read.
        if (ID.length == mID.length) {
            System.arraycopy(ID, 0, mID, 0, mID.length);
        }
    }

    // 设置设备ID密钥
    public void setDeviceIdKey(byte[] deviceIdKey) {
        // Same rule as setID: only an eight-byte array is copied. It fills data bytes 9..16 of the
        // key request.
        if (deviceIdKey.length == mDeviceIdKey.length) {
            System.arraycopy(deviceIdKey, 0, mDeviceIdKey, 0, mDeviceIdKey.length);
        }
    }

    // 获取设备ID
    public byte[] getID() {
        // Returns the field array itself, so a caller's writes change the ID used in later
        // headers.
        return mID;
    }

    // 获取指令头部数组
    private byte[] getHeader() {
        // Index 0 is the frame head, 1 the random byte, 2..5 the device ID and 6 the current key.
        // Callers then append type, length, data and CRC.
        byte[] header = new byte[7];

        header[0] = STX;

        // Each frame gets a new random byte, which also resets the mNUM that encrypt uses. encrypt
        // must therefore run after this call and before another header is built.
        mNUM = getRandom();
        header[1] = mNUM;

        System.arraycopy(mID, 0, header, 2, mID.length);

        header[6] = mKey;

        return header;
    }

    // 加密指令并填入CRC16校验码，校验范围为除去末尾2字节的部分
    public byte[] encrypt(byte[] cmds) {
        // 数据加密

        // 随机数加50
        cmds[1] += 0x32;

        // 从第三个元素开始异或
        for (int i = 2; i < cmds.length - 2; i++) {
            // Bytes 2 up to the last two are XORed with mNUM, covering ID, key, type, length and
            // data. The frame head and the two CRC slots are not changed. Example: type 0x21 with
            // mNUM 0x5A becomes 0x7B.
            cmds[i] ^= mNUM;
        }

        // The CRC covers the already encoded bytes. These include byte 1, which now holds the
        // random byte plus 0x32 with byte wraparound, so 0xF0 becomes 0x22.
        byte[] tmp = new byte[cmds.length - 2];
        System.arraycopy(cmds, 0, tmp, 0, tmp.length);

        // CRC校验码作为无符号数存放在int中，即0x0000~0xffff
        int crc = CRC16.calcCrc16(tmp);
        LogUtil.d(String.format("0x%04x", crc));

        // 将CRC校验码填入length-2与length-1中
        cmds[cmds.length - 2] = (byte) (crc >> 8);
        // The high byte goes first: a CRC of 0x1A2B is stored as 0x1A then 0x2B, the order that
        // dealReceivedCmds checks.
        cmds[cmds.length - 1] = (byte) (crc & 0x00ff);

        // The input array is changed in place, and the same array is returned.
        return cmds;
    }

    // 设置获取密钥指令
    public byte[] getUnlockKeyCmd() {
        // 命令的长度=指令头部长度7（帧头1 + 随机数1 + 设备ID号4 + 密钥1）
        // + 指令类型1 + 指令长度1 + 指令数据KEY_CMD_LEN字节 + CRC校验2
        byte[] cmds = new byte[KEY_CMD_LEN + 11];

        // 设置头部
        byte[] header = getHeader();
        // The header takes indexes 0..6, so type and length go at 7 and 8 and data starts at 9.
        System.arraycopy(header, 0, cmds, 0, header.length);

        // 设置命令类型:位于index=7
        cmds[7] = KEY_CMD;
        // 设置命令长度:位于index=8
        cmds[8] = KEY_CMD_LEN;

        // 填充设备ID密钥:从index=9开始填充KEY_CMD_LEN字节长度
        System.arraycopy(mDeviceIdKey, 0, cmds, 9, mDeviceIdKey.length);

        // Data bytes 9..16 are XORed along with the header, so the device ID key is not sent in
        // its plain form.
        cmds = encrypt(cmds);

        LogUtil.d("encrypt cmds: " + CRC16.bytesToHexString(cmds));

        return cmds;
    }

    // 开锁指令
    public byte[] getUnlockCmd() {
        // With no data bytes, the frame is header 7 + type 1 + length 1 + CRC 2.
        byte[] cmds = new byte[UNLOCK_CMD_LEN + 11];
        // 设置头部
        byte[] header = getHeader();
        System.arraycopy(header, 0, cmds, 0, header.length);

        cmds[7] = UNLOCK_CMD;
        cmds[8] = UNLOCK_CMD_LEN;

        // Logs the frame before encoding, while the two CRC slots are still zero.
        LogUtil.d("unencrypt cmds: " + CRC16.bytesToHexString(cmds));

        cmds = encrypt(cmds);

        LogUtil.d("encrypt cmds: " + CRC16.bytesToHexString(cmds));

        return cmds;
    }

    // 关锁指令
    public byte[] getLockCmd() {
        // Same 11-byte layout as getUnlockCmd; only the type code differs.
        byte[] cmds = new byte[LOCK_CMD_LEN + 11];
        // 设置头部
        byte[] header = getHeader();
        System.arraycopy(header, 0, cmds, 0, header.length);

        cmds[7] = LOCK_CMD;
        cmds[8] = LOCK_CMD_LEN;

        LogUtil.d("unencrypt cmds: " + CRC16.bytesToHexString(cmds));

        cmds = encrypt(cmds);

        LogUtil.d("encrypt cmds: " + CRC16.bytesToHexString(cmds));

        return cmds;
    }

    // 查询锁指令
    public byte[] getQueryCmd() {
        // Same 11-byte layout. The device's reply to this frame carries three data bytes, which
        // parseQueryCmd reads.
        byte[] cmds = new byte[QUERY_CMD_LEN + 11];
        // 设置头部
        byte[] header = getHeader();
        System.arraycopy(header, 0, cmds, 0, header.length);

        cmds[7] = QUERY_CMD;
        cmds[8] = QUERY_CMD_LEN;

        LogUtil.d("unencrypt cmds: " + CRC16.bytesToHexString(cmds));

        cmds = encrypt(cmds);

        LogUtil.d("encrypt cmds: " + CRC16.bytesToHexString(cmds));

        return cmds;
    }

    // 获取骑行时间，用户ID指令
    public byte[] getGetUnuploadCmd() {
        // Same 11-byte layout. Its reply carries ride time and user ID, which parseGetUnuploadCmd
        // reads.
        byte[] cmds = new byte[GET_UNUPLOAD_CMD_LEN + 11];
        // 设置头部
        byte[] header = getHeader();
        System.arraycopy(header, 0, cmds, 0, header.length);

        cmds[7] = GET_UNUPLOAD_CMD;
        cmds[8] = GET_UNUPLOAD_CMD_LEN;

        LogUtil.d("unencrypt cmds: " + CRC16.bytesToHexString(cmds));

        cmds = encrypt(cmds);

        LogUtil.d("encrypt cmds: " + CRC16.bytesToHexString(cmds));

        return cmds;
    }

    // 清空未上传数据指令
    public byte[] getCleanUnuploadCmd() {
        // Same 11-byte layout, with the clear type code.
        byte[] cmds = new byte[CLEAN_UNUPLOAD_CMD_LEN + 11];
        // 设置头部
        byte[] header = getHeader();
        System.arraycopy(header, 0, cmds, 0, header.length);

        cmds[7] = CLEAN_UNUPLOAD_CMD;
        cmds[8] = CLEAN_UNUPLOAD_CMD_LEN;

        LogUtil.d("unencrypt cmds: " + CRC16.bytesToHexString(cmds));

        cmds = encrypt(cmds);

        LogUtil.d("encrypt cmds: " + CRC16.bytesToHexString(cmds));

        return cmds;
    }

    // 处理接收到的命令
    // 长度、帧头、CRC校验均通过且为已知命令类型时返回true，否则返回false
    public boolean dealReceivedCmds(byte[] cmds) {
        LogUtil.d("ReceivedCmds: " + CRC16.bytesToHexString(cmds));

        // Twelve bytes is the header plus type, length, one data byte and the CRC. Shorter replies
        // are rejected before any index is read.
        if (cmds.length < RECEIVED_CMDS_LEN_MIN) {
            LogUtil.e("error: cmds.length < RECEIVED_CMDS_LEN_MIN");
            return false;
        }

        if (cmds[0] != STX) {
            LogUtil.e("error: cmds[0] != STX");
            return false;
        }

        // CRC校验码作为无符号数存放在int中，即0x0000~0xffff
        byte[] tmp = new byte[cmds.length - 2];
        // The CRC is checked on the still encoded frame, mirroring encrypt, which sealed the frame
        // after encoding.
        System.arraycopy(cmds, 0, tmp, 0, tmp.length);
        int crc = CRC16.calcCrc16(tmp);
        LogUtil.d("calcCrc16: " + String.format("0x%04x", crc));

        // 比较此CRC校验码与接收指令中的CRC校验码
        if (cmds[cmds.length - 2] != (byte) (crc >> 8)
                || cmds[cmds.length - 1] != (byte) (crc & 0x00ff)) {
            // A difference in either CRC byte rejects the frame. Both sides are compared as signed
            // bytes, so a received 0xAB matches (byte) 0xAB.
            LogUtil.e("error: crc error");
            return false;
        }

        // Returns true from here only if the decoded type is one of the six known codes.
        return parseReceivedCmds(cmds);
    }

    private void parseUnlockKeyCmd(byte[] cmds) {
        // Reads the key from data byte 9, decoded with the mNUM that parseReceivedCmds just took
        // from this reply. The new mKey goes into index 6 of every later header.
        LogUtil.d("cmds: " + CRC16.bytesToHexString(cmds));

        // 获取密钥
        mKey = (byte) (cmds[9] ^ mNUM);
        LogUtil.d("UnlockKey: " + String.format("0x%02x", mKey));

        Intent intent = new Intent();
        intent.setAction(BLEService.RECEIVER_UNLOCK_KEY);
        // 密钥只发给本应用，其他应用收不到
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(BLEService.RECEIVER_UNLOCK_KEY_RESULT, mKey);
        mContext.sendBroadcast(intent);
    }

    private void parseUnlockCmd(byte[] cmds) {
        LogUtil.d("cmds: " + CRC16.bytesToHexString(cmds));

        // The result is data byte 9 decoded with this reply's mNUM.
        mUnlockResult = (byte) (cmds[9] ^ mNUM);
        LogUtil.d("mUnlockResult: " + String.format("0x%02x", mUnlockResult));

        // 发送广播
        Intent intent = new Intent();
        intent.setAction(BLEService.RECEIVER_UNLOCK);
        intent.putExtra(BLEService.RECEIVER_UNLOCK_RESULT, mUnlockResult);
        mContext.sendBroadcast(intent);
    }

    private void parseLockCmd(byte[] cmds) {
        LogUtil.d("cmds: " + CRC16.bytesToHexString(cmds));

        // The lock result is decoded the same way from data byte 9.
        mLockResult = (byte) (cmds[9] ^ mNUM);

        LogUtil.d("mLockResult: " + String.format("0x%02x", mLockResult));

        Intent intent = new Intent();
        intent.setAction(BLEService.RECEIVER_LOCK);
        intent.putExtra(BLEService.RECEIVER_LOCK_RESULT, mLockResult);
        mContext.sendBroadcast(intent);
    }

    private void parseQueryCmd(byte[] cmds) {
        LogUtil.d("cmds: " + CRC16.bytesToHexString(cmds));

        // Query replies carry three data bytes at 9, 10 and 11: lock status, battery level and the
        // unuploaded-data flag. Each is XORed with mNUM.
        mLockStatus = (byte) (cmds[9] ^ mNUM);
        LogUtil.d("mLockStatus: " + String.format("0x%02x", mLockStatus));

        mBatteryCapacity = (byte) (cmds[10] ^ mNUM);
        LogUtil.d("mBatteryCapacity: " + String.format("0x%02x", mBatteryCapacity));

        mIsUnupload = (byte) (cmds[11] ^ mNUM);
        LogUtil.d("mIsUnupload: " + String.format("0x%02x", mIsUnupload));

        // 发送广播
        Intent intent = new Intent();
        intent.setAction(BLEService.RECEIVER_QUERY);
        intent.putExtra(BLEService.RECEIVER_QUERY_LOCKSTATUS, mLockStatus);
        intent.putExtra(BLEService.RECEIVER_QUERY_BATTERYCAPACITY, mBatteryCapacity);
        intent.putExtra(BLEService.RECEIVER_QUERY_ISUNUPLOAD, mIsUnupload);
        mContext.sendBroadcast(intent);
    }

    private void parseGetUnuploadCmd(byte[] cmds) {
        LogUtil.d("cmds: " + CRC16.bytesToHexString(cmds));

        // Ride time is taken from bytes 9..12 and the user ID from bytes 13..16, so the frame must
        // hold at least 17 bytes for these copies.
        System.arraycopy(cmds, 9, mRideTime, 0, mRideTime.length);

        for (int i = 0; i < mRideTime.length; i++) {
            mRideTime[i] = (byte) (mRideTime[i] ^ mNUM);
        }

        LogUtil.d("mRideTime: " + CRC16.bytesToHexString(mRideTime));

        System.arraycopy(cmds, 13, mUserID, 0, mUserID.length);

        for (int i = 0; i < mUserID.length; i++) {
            mUserID[i] = (byte) (mUserID[i] ^ mNUM);
        }

        LogUtil.d("mUserID: " + CRC16.bytesToHexString(mUserID));

        Intent intent = new Intent();
        intent.setAction(BLEService.RECEIVER_GET_UNUPLOAD);
        // The field arrays themselves are passed, and the next fetch reply overwrites them in
        // place. The getters return these same arrays.
        intent.putExtra(BLEService.RECEIVER_GET_UNUPLOAD_RIDETIME, mRideTime);
        intent.putExtra(BLEService.RECEIVER_GET_UNUPLOAD_USERID, mUserID);
        mContext.sendBroadcast(intent);
    }

    private void parseCleanUnuploadCmd(byte[] cmds) {
        LogUtil.d("cmds: " + CRC16.bytesToHexString(cmds));

        // The clear result is decoded the same way from data byte 9.
        mCleanResult = (byte) (cmds[9] ^ mNUM);
        LogUtil.d("mCleanResult: " + String.format("0x%02x", mCleanResult));

        Intent intent = new Intent();
        intent.setAction(BLEService.RECEIVER_CLEAN_UNUPLOAD);
        intent.putExtra(BLEService.RECEIVER_CLEAN_UNUPLOAD_RESULT, mCleanResult);
        mContext.sendBroadcast(intent);
    }

    /**
     * Undoes the +0x32 from encrypt: a received 0x22 gives 0x22 - 0x32 = -16, which the mask turns
     * into 0xF0. This overwrites mNUM, so every parse method and later getNUM call uses the
     * device's random byte rather than the one last sent.
     */
    private boolean parseReceivedCmds(byte[] cmds) {
        // 解码
        // 已收到的随机数
        mNUM = (byte) ((cmds[1] - 0x32) & 0xff);

        // 命令类型
        byte cmd = (byte) (cmds[7] ^ mNUM);

        LogUtil.d("Received cmd: " + String.format("0x%02x", cmd));

        // The decoded type, not the raw byte 7, selects the parser. An unknown type returns false
        // and changes nothing but mNUM.
        switch (cmd) {
            case KEY_CMD:
                parseUnlockKeyCmd(cmds);
                return true;
            case UNLOCK_CMD:
                parseUnlockCmd(cmds);
                return true;
            case LOCK_CMD:
                parseLockCmd(cmds);
                return true;
            case QUERY_CMD:
                parseQueryCmd(cmds);
                return true;
            case GET_UNUPLOAD_CMD:
                parseGetUnuploadCmd(cmds);
                return true;
            case CLEAN_UNUPLOAD_CMD:
                parseCleanUnuploadCmd(cmds);
                return true;
            default:
                return false;
        }
    }
}
