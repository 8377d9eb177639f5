/*
 * Converts between protocol values and bytes: little-endian shorts, ints and floats, device ids as
 * 4-byte addresses, hex text, and an 8-bit additive checksum. The address helpers are the int
 * helpers under another name, so an id and its address round-trip.
 */
package com.dornera.sdk.netdevice;

/**
 * 字节转换工具类。协议中的多字节数值均为低字节在前。
 */
class Utils {

    /**
     * 设备ID转为4字节地址
     */
    protected static byte[] getBytesAddress(int deviceId) {
        return getBytes(deviceId);
    }

    /**
     * 4字节地址转为设备ID
     */
    protected static int getIntAddress(byte[] address) {
        return getInt(address);
    }

    /**
     * 校验和：前count个字节之和，取低8位
     */
    protected static byte CheckSum(byte[] data, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            // Masking with 0xff adds each byte as 0..255; for example, bytes 0xFF and 0x02 sum to
            // 257, and its low 8 bits give 0x01.
            sum += data[i] & 0xff;
        }
        return (byte) sum;
    }

    protected static String getHexString(byte[] bytes) {
        return getHexString(bytes, "");
    }

    /**
     * 字节数组转HEX字符串，每字节两位，以separator分隔
     */
    protected static String getHexString(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // %02X pads to two upper-case digits, so byte 0x0A prints as "0A".
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * HEX字符串转字节数组，如 "0103ff"
     */
    protected static byte[] getBytes(String hex) {
        // Each pair of characters is parsed as exactly two hex digits, so separators are not
        // accepted and a trailing odd character is dropped.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    protected static byte[] getBytes(short value) {
        // Low byte first: 300 (0x012C) becomes {0x2C, 0x01}.
        return new byte[] { (byte) value, (byte) (value >> 8) };
    }

    protected static byte[] getBytes(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    protected static byte[] getBytes(float value) {
        return getBytes(Float.floatToIntBits(value));
    }

    protected static short getShort(byte[] bytes, int index) {
        // The result is signed: bytes 0x40 0x9C give 0x9C40, which is -25536 as a short; masking
        // with 0xffff reads it as 40000.
        return (short) ((bytes[index] & 0xff) | (bytes[index + 1] & 0xff) << 8);
    }

    protected static int getInt(byte[] bytes) {
        return getInt(bytes, 0);
    }

    private static int getInt(byte[] bytes, int index) {
        return (bytes[index] & 0xff) | (bytes[index + 1] & 0xff) << 8
                | (bytes[index + 2] & 0xff) << 16 | (bytes[index + 3] & 0xff) << 24;
    }

    protected static float getFloat(byte[] bytes, int index) {
        return Float.intBitsToFloat(getInt(bytes, index));
    }

    protected static byte getByte(char c) {
        // The cast keeps only the low 8 bits of the char, so characters above 0xFF lose their high
        // byte.
        return (byte) c;
    }

    /**
     * 原地反转字符数组
     */
    protected static void reverseChars(char[] chars) {
        for (int i = 0, j = chars.length - 1; i < j; i++, j--) {
            char c = chars[i];
            chars[i] = chars[j];
            chars[j] = c;
        }
    }
}
