/*
 * Computes a 16-bit CRC over a byte array, most significant bit first, and renders bytes as
 * lowercase hex for logs.
 */
package com.zentatix.bt;

/**
 * CRC16校验工具类
 * 采用CRC-16/CCITT-FALSE：多项式0x1021，初值0xffff，输入输出不反转，结果不异或
 */
public class CRC16 {

    // 计算CRC16校验码，作为无符号数存放在int中，即0x0000~0xffff
    public static int calcCrc16(byte[] data) {
        int crc = 0xffff;
        for (byte b : data) {
            // Masking stops a negative byte from sign-extending into the high bits.
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc <<= 1;
                }
            }
            // Drops bits shifted past bit 15; an empty array returns 0xffff.
            crc &= 0xffff;
        }
        return crc;
    }

    // 字节数组转为十六进制字符串，用于日志
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // A negative byte prints unsigned, e.g. (byte) -2 gives "fe".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
