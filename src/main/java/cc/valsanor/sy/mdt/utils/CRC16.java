/*
 * Computes the frame checksum; the test checks 0x4B37 for the ASCII digits 1 to 9. GeneralCRCFun
 * uses only the low byte of each of the first len values, and GetModBusCRC first turns hex text
 * into those values.
 */
package cc.valsanor.sy.mdt.utils;

/**
 * CRC-16/MODBUS：初值0xFFFF，反射多项式0xA001，无结果异或
 */
public class CRC16 {

    public static int GeneralCRCFun(int[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        // The result fits in 16 bits; frames carry it high byte first.
        return crc;
    }

    public static int GetModBusCRC(String hex) {
        int[] data = Convert.hexStringToInts(hex);
        return GeneralCRCFun(data, data.length);
    }
}
