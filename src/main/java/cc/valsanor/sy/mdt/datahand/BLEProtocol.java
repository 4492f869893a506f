/*
 * Parses one incoming BLE frame and returns its status in a BleReturn. A frame whose first byte is
 * 0x80 is buffered in the static reverdata and checked against its trailing ModBus CRC16. Any
 * other frame reports continued, except one exact frame, which reports failure. Content is set
 * only on success.
 */
package cc.valsanor.sy.mdt.datahand;

import cc.valsanor.sy.mdt.utils.CRC16;
import cc.valsanor.sy.mdt.utils.Convert;
import cc.valsanor.sy.mdt.utils.publicOperate;

import java.util.Arrays;

public class BLEProtocol {

    public final static int BLE_RETURN_SUCCESS = 1;
    public final static int BLE_RETURN_CONTINUED = 0;
    public final static int BLE_RETURN_FAIL = -1;

    //数据连包；
    static byte[] reverdata = null;

    /**
     * 解析返回的字节
     * @param data
     */
    public static BleReturn ParseBLEByteData(byte[] data, boolean isSubPackage){
        BleReturn mBleReturn = new BleReturn();
        //数据分包标示
        int package_sign = Integer.valueOf(Convert.bytesToHexString(data).substring(0,2),16);
        if(package_sign == 128){
            //有后续数据
            reverdata = publicOperate.linkByteArray(new byte[0],data);
        }else{
            //数据应答框
            if (Convert.bytesToHexString(data).equals("AA240001FF")){
                mBleReturn.setReturnStatus(BLE_RETURN_FAIL);
                reverdata = null;
                return mBleReturn;
            }
            mBleReturn.setReturnStatus(BLE_RETURN_CONTINUED);
            return mBleReturn;
        }
        //数据总长
        int datalen = data.length;
        //取后2位得到 "数据校验码"
        int CRC16CheckSum = Convert.bytesToInt(Arrays.copyOfRange(data,datalen-2,datalen));
        //截取16进制的数据内容
        long calculatedCheckSum = CRC16.GetModBusCRC(Convert.bytesToHexString(Arrays.copyOfRange(data,1,datalen-2)));
        if(CRC16CheckSum!=calculatedCheckSum){
            // On a mismatch, reverdata is kept and the result is continued, not failure.
            mBleReturn.setReturnStatus(BLE_RETURN_CONTINUED);
            return mBleReturn;
        }

        mBleReturn.setReturnStatus(BLE_RETURN_SUCCESS);
        // The content drops two leading and two trailing bytes, and the buffer is then cleared for
        // the next frame.
        mBleReturn.setContent(Convert.bytesToHexString(Arrays.copyOfRange(reverdata,2,reverdata.length-2)));
        reverdata=null;
        return mBleReturn;
    }

}
