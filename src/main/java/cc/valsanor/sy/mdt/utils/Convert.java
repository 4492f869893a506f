/*
 * Static helpers for hex text, bytes and dates, used when building and reading frames. Hex text is
 * read as pairs of digits, and byte values come back unsigned through & 0xFF. Each date call makes
 * its own SimpleDateFormat, so the default time zone and locale apply.
 */
package cc.valsanor.sy.mdt.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 16进制、字节与日期转换
 */
public class Convert {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * 大写，无分隔符
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // & 0xFF makes a negative byte such as -1 into 255, so it prints FF rather than
            // FFFFFFFF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 每两位16进制一个值，大小写均可
     */
    public static int[] hexStringToInts(String hex) {
        // An odd-length string loses its last digit; a pair that is not hex throws
        // NumberFormatException.
        int[] result = new int[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    public static byte[] hexStringToBytes(String hex) {
        int[] ints = hexStringToInts(hex);
        byte[] result = new byte[ints.length];
        for (int i = 0; i < ints.length; i++) {
            // Values above 127 wrap to negative bytes; for example, 0xFF becomes -1.
            result[i] = (byte) ints[i];
        }
        return result;
    }

    /**
     * 高字节在前
     */
    public static int bytesToInt(byte[] bytes) {
        int result = 0;
        for (byte b : bytes) {
            // Big-endian: {0x4B, 0x37} gives 0x4B37; with more than four bytes, the first ones are
            // shifted out of the int.
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    /**
     * 格式 yyyy-MM-dd HH:mm:ss.SSS
     */
    public static String DateStrDealServerStr(Date date) {
        // A new formatter is made on every call, because SimpleDateFormat instances are not
        // thread-safe and so none is shared.
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    /**
     * 解析 yyyy-MM-dd HH:mm:ss.SSS，失败返回null
     */
    public static Date DateStrToDate(String dateStr) {
        try {
            return new SimpleDateFormat(DATE_PATTERN).parse(dateStr);
        } catch (ParseException e) {
            LogUtils.e("日期解析失败:" + dateStr);
            // Gives null rather than throwing, so callers must check the result.
            return null;
        }
    }

    /**
     * 字节的8位，高位在前
     */
    public static String getBit(byte b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            // The shift keeps the sign, but & 0x1 takes a single bit, so 0x05 gives 00000101, as
            // the lock-state test expects.
            sb.append((b >> i) & 0x1);
        }
        return sb.toString();
    }
}
