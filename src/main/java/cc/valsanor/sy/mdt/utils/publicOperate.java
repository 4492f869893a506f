/*
 * Concatenates any number of int or byte arrays, in argument order, into a new array sized to
 * their total length. With no arguments it returns an empty array; a null array throws
 * NullPointerException.
 */
package cc.valsanor.sy.mdt.utils;

/**
 * 数组拼接
 */
public class publicOperate {

    public static int[] linkIntArray(int[]... arrays) {
        int length = 0;
        for (int[] array : arrays) {
            // Lengths are summed first, so the result is allocated once and each input is copied
            // once.
            length += array.length;
        }
        int[] result = new int[length];
        int pos = 0;
        for (int[] array : arrays) {
            System.arraycopy(array, 0, result, pos, array.length);
            pos += array.length;
        }
        return result;
    }

    public static byte[] linkByteArray(byte[]... arrays) {
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, pos, array.length);
            pos += array.length;
        }
        return result;
    }
}
