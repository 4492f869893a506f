/*
 * Checks frame encoding and decoding without Bluetooth or Robolectric. It covers the CRC against
 * its known check value, BaseSendCommand.packData for short and long frames,
 * BLEProtocol.ParseBLEByteData on complete, corrupted and foreign bytes, and MDTDataHander joining
 * a reply sent in pieces into one callback. Frames are handled as int arrays of byte values, and
 * bytes() narrows a slice of one for the parser.
 */
package cc.valsanor.sy.mdt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.sy.mdt.datahand.BLEProtocol;
import cc.valsanor.sy.mdt.datahand.BleReturn;
import cc.valsanor.sy.mdt.datahand.MDTDataHander;
import cc.valsanor.sy.mdt.utils.CRC16;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Frames as BaseSendCommand packs them and as BLEProtocol and MDTDataHander read them back. */
public class ProtocolTest {

    private static byte[] bytes(int[] ints, int from, int to) {
        byte[] out = new byte[to - from];
        for (int i = from; i < to; i++) {
            out[i - from] = (byte) ints[i];
        }
        return out;
    }

    @Test
    public void crcIsModbus() {
        // The ASCII codes of the digits 1 to 9, the usual CRC check input.
        int[] check = "123456789".chars().toArray();
        assertEquals(0x4B37, CRC16.GeneralCRCFun(check, check.length));
        assertEquals(0x4B37, CRC16.GetModBusCRC("313233343536373839"));
    }

    @Test
    public void shortFrameIsParsedBackToItsContent() {
        // Fits in one piece, so it is marked 0x80 and is not padded: 0x80, 0x7E, code, content,
        // then the CRC of 0x7E through the content, high byte first.
        int[] frame = new BaseSendCommand(null).packData(0x10, new int[]{1, 2, 3});
        int crc = CRC16.GeneralCRCFun(new int[]{0x7E, 0x10, 1, 2, 3}, 5);
        assertArrayEquals(new int[]{0x80, 0x7E, 0x10, 1, 2, 3, crc >> 8, crc & 0xFF}, frame);

        BleReturn ok = BLEProtocol.ParseBLEByteData(bytes(frame, 0, frame.length), true);
        assertEquals(BLEProtocol.BLE_RETURN_SUCCESS, ok.getReturnStatus());
        assertEquals("10010203", ok.getContent());

        // Changing one content byte breaks the CRC, and the parser then reports CONTINUED rather
        // than FAIL.
        frame[3] = 9;
        assertEquals(BLEProtocol.BLE_RETURN_CONTINUED,
                BLEProtocol.ParseBLEByteData(bytes(frame, 0, frame.length), true).getReturnStatus());
        // Bytes that do not start with 0x80 0x7E fail outright.
        assertEquals(BLEProtocol.BLE_RETURN_FAIL,
                BLEProtocol.ParseBLEByteData(new byte[]{(byte) 0xAA, 0x24, 0x00, 0x01, (byte) 0xFF}, true).getReturnStatus());
    }

    @Test
    public void longFrameIsSplitIntoNumberedChunks() {
        int[] content = new int[40];
        Arrays.fill(content, 0x55);
        // 0x7E, code, content and CRC: 44 ints, so two full 19-int chunks and one zero-padded.
        int[] whole = new int[57];
        whole[0] = 0x7E;
        whole[1] = 0x12;
        System.arraycopy(content, 0, whole, 2, 40);
        int crc = CRC16.GeneralCRCFun(whole, 42);
        whole[42] = crc >> 8;
        whole[43] = crc & 0xFF;

        int[] chunks = new BaseSendCommand(null).packData(0x12, content);
        // Each piece is a marker plus 19 values, so 3 × 20 = 60; the markers are 1, 2 and 0x80,
        // and unlike a short frame the last piece is padded with zeros.
        assertEquals(60, chunks.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 2 ? 0x80 : i + 1, chunks[i * 20]);
            assertArrayEquals(Arrays.copyOfRange(whole, i * 19, i * 19 + 19), Arrays.copyOfRange(chunks, i * 20 + 1, i * 20 + 20));
        }
    }

    @Test
    public void replyInChunksReachesTheLockCodeCallback() {
        // A 54-byte status reply: code 0x10, then the fields that the handlers read by hex offset.
        String status = "00".repeat(8) + "1111111111111111" + "2222222222222222" + "00"
                + "563412150324" + "000000" + "0000" + "00".repeat(8) + "00".repeat(9);
        int[] payload = new int[status.length() / 2];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = Integer.parseInt(status.substring(i * 2, i * 2 + 2), 16);
        }
        // 0x7E, the code, 53 payload bytes and the CRC make 57 values, exactly three pieces, which
        // is 60 values with markers.
        int[] chunks = new BaseSendCommand(null).packData(0x10, payload);
        assertEquals(60, chunks.length);

        List<String> calls = new ArrayList<>();
        SdkMethodInterCallBack callBack = (SdkMethodInterCallBack) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{SdkMethodInterCallBack.class},
                (proxy, method, args) -> calls.add(method.getName() + " " + ((ResultBean) args[0]).getObj()));
        List<String> finished = new ArrayList<>();
        // The Runnable records when the handler signals that the exchange has finished.
        MDTDataHander hander = new MDTDataHander(callBack, () -> finished.add("finish"), null,
                BleType.BLE_LOCK, "0011223344556677", "0001");
        // Feeds the pieces one notification at a time, as the GATT callback would deliver them.
        for (int i = 0; i < chunks.length; i += 20) {
            hander.detailData(MethodName.READLOCKCODE, bytes(chunks, i, i + 20));
        }
        // One callback fires, only after the last piece, and its obj is the third 8-byte field,
        // where a device's status carries its lock id.
        assertEquals(List.of("getLockCodeCallBack 2222222222222222"), calls);
        // The finish hook runs exactly once.
        assertEquals(List.of("finish"), finished);
    }
}
