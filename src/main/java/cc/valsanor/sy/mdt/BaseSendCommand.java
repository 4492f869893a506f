/*
 * Turns command payloads into framed packets and sends them to the device over BLE in 20-byte
 * writes. write() packs a command with packData and appends it to a synchronized queue. A Timer
 * started by startSendThread takes the head of the queue every 300 ms and hands it to sendMessage,
 * which slices it into 20-byte buffers and writes each one to the RX characteristic.
 * enableNotification turns on notifications for the TX characteristic by writing the standard
 * client characteristic configuration descriptor; BleBase starts the sender only after that
 * descriptor write completes. Every GATT call goes through the BluetoothGatt passed to the
 * constructor.
 */
package cc.valsanor.sy.mdt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import cc.valsanor.sy.mdt.utils.CRC16;
import cc.valsanor.sy.mdt.utils.Convert;
import cc.valsanor.sy.mdt.utils.LogUtils;
import cc.valsanor.sy.mdt.utils.publicOperate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 通用指令操作类
 */

public class BaseSendCommand {
    //通知描述符uuid
   public static  final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    //服务uuid
    public static UUID SY_MDT_RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    //接收特征值uuid
    public static final UUID SY_MDT_RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    //发送特征值uuid
    public static final UUID SY_MDT_TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Packed frames waiting to go out, oldest first. The timer task sends and removes index 0 on
     * each 300 ms tick while callers add, so the list is synchronized.
     */
    private List<int[]> mMessageList = Collections.synchronizedList(new ArrayList<int[]>());
    /**
     * Services and characteristics are looked up through this connection on every call. When one
     * is missing, the call is logged and returns without writing.
     */
    public BluetoothGatt bluetoothGatt;
    /**
     * Created the first time the sender thread runs. stopSendThread cancels it but leaves the
     * field set, and commdBleDataThread also stays set, so startSendThread does not start sending
     * again on this instance.
     */
    private Timer mSendMessageTimer;
    /**
     * When true, packData splits frames longer than 20 values into 20-value sub-packets.
     */
    private boolean isSubpackage = true;

    public BaseSendCommand(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }


    /**
     * The service UUID field is not final, so this returns whatever value the field holds at call
     * time.
     */
    public UUID getRX_SERVICE_UUID() {
        return SY_MDT_RX_SERVICE_UUID;
    }


    public UUID getRX_CHAR_UUID() {
        return SY_MDT_RX_CHAR_UUID;
    }

    public UUID getTX_CHAR_UUID() {
        return SY_MDT_TX_CHAR_UUID;
    }

    /**
     * 回调初始化成功后,打开通知
     */
    public void enableNotification() {


        BluetoothGattService RxService = bluetoothGatt.getService(getRX_SERVICE_UUID());
        if (RxService == null) {
            LogUtils.e("Rx service not found!");
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(getTX_CHAR_UUID());
        if (TxChar == null) {
            LogUtils.e("Tx charateristic not found!");
            return;
        }

        // Notifications need both this local flag and the CCCD write below. The result of the
        // write arrives asynchronously; here only an immediate refusal is logged.
        bluetoothGatt.setCharacteristicNotification(TxChar, true);
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean tag = bluetoothGatt.writeDescriptor(descriptor);
        if (!tag) {
            LogUtils.e("通知失败");
        }


    }


    /**
     * 写入特征值
     */
    private void writeCharacteristic(byte[] value) {
        try {
            // Pauses 50 ms before every write, which spaces out consecutive 20-byte chunks. If the
            // sleep is interrupted, the stack trace is printed and the write still goes ahead.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        BluetoothGattService RxService = bluetoothGatt.getService(getRX_SERVICE_UUID());
        if (RxService == null) {
            LogUtils.e("Rx service not found!");
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(getRX_CHAR_UUID());
        if (RxChar == null) {
            LogUtils.e( "Rx charateristic not found!");
            return;
        }
        // Writes go to the RX characteristic, while notifications come from TX. A false return
        // means the stack refused the write, and that is only logged.
        RxChar.setValue(value);
        boolean status = bluetoothGatt.writeCharacteristic(RxChar);
        if (!status) {
            LogUtils.e( "写入特征值失败");
        }

    }

    /**
     * 添加指令到发送队列
     */
    public boolean write(int type, int[] srcData) {

        // Packing runs on the caller's thread, but the frame is only queued here and goes out on a
        // later timer tick. Always returns true.
        mMessageList.add(packData(type, srcData));
        return true;
    }


    /**
     * 封包
     *
     * @param type    指令码
     * @param content 指令内容
     * @return 封包后的数据
     */
    public int[] packData(int type, int[] content) {
        // The CRC is computed over 0x7E, the type byte and the payload only. The 0x80 prefix and
        // the CRC bytes are added afterwards.
        int[] pack= new  int[2];
        pack[0]=0x7E;
        // Only the low 8 bits of type are kept; 0x110 becomes 0x10.
        pack[1]=type&0xFF;
        pack = publicOperate.linkIntArray(pack, content);
        int crc = CRC16.GeneralCRCFun(pack,pack.length);

        // The final frame is 0x80, 0x7E, type, payload, crc / 256, crc % 256, with each CRC value
        // masked to 8 bits. Its length is therefore the payload length plus 5; a 3-value payload
        // gives 8 values.
        pack=publicOperate.linkIntArray(new int[]{0x80}, pack,new int[]{(crc / 256)&0xFF,(crc % 256)&0xFF });

        if (isSubpackage) {
            if (pack.length > 20) {

                // Sub-packets carry the frame without its leading 0x80, 19 values each, so the
                // count is the ceiling of (length - 1) / 19. Example: a 20-value payload gives a
                // 25-value frame, which is 24 values after the 0x80, and 24 / 19 rounds up to 2
                // sub-packets.
                int length;
                if (removeFirst(pack).length % 19 > 0) {
                    length = removeFirst(pack).length / 19 + 1;
                } else {
                    length = removeFirst(pack).length / 19;
                }
                int[] packTemp = new int[0];
                int j=1;
                // Each sub-packet gets a one-value header: 1, 2, 3 and so on for all but the last,
                // and 0x80 for the last. copyOfRange pads the last slice with zeros up to 19
                // values, so this branch always returns a multiple of 20. The example above yields
                // 1 plus 19 values, then 0x80 plus 5 values and 14 zeros, 40 values in all.
                for (int i = 0; i < length; i++) {
                    if (i == length - 1) {
                        packTemp = publicOperate.linkIntArray(packTemp, new int[]{0x80},
                                Arrays.copyOfRange(removeFirst(pack), i * 19, (i + 1) * 19));
                    } else {
                        packTemp = publicOperate.linkIntArray(packTemp, new int[]{j++},
                                Arrays.copyOfRange(removeFirst(pack), i * 19, (i + 1) * 19));
                    }
                }
                return packTemp;
            }
        }
        // Frames of 20 values or fewer are returned whole, still starting with 0x80, and go out as
        // a single write.
        return pack;
    }

    //偏移数组,移除第一个元素
    public static int[] removeFirst(int[] array) {
        // Copies every element after index 0 through a boxed list. An empty or one-element array
        // gives an empty array.
        ArrayList<Object> lst = new ArrayList();
        for (int i = 0; i < array.length; i++) {
            if (i != 0) {
                lst.add(array[i]);
            }
        }
        int[] rs = new int[lst != null ? lst.size() : 0];
        for (int j = 0; j < rs.length; j++) {
            rs[j] = Integer.parseInt(lst.get(j).toString());
        }
        return rs;
    }

    CommdBleDataThread commdBleDataThread;


    /**
     * 开启发送线程
     */
    public void startSendThread() {
        // The thread is created at most once per instance. Its only job is to create and schedule
        // the Timer, after which it ends.
        if (commdBleDataThread == null) {
            commdBleDataThread = new CommdBleDataThread();
            commdBleDataThread.start();
        }

    }

    /**
     * 停止发送线程
     */
    public void stopSendThread() {
        if (mSendMessageTimer != null) {
            mSendMessageTimer.cancel();
        }
    }

    private class CommdBleDataThread extends Thread {
        @Override
        public void run() {
            // Each tick sends at most one queued frame. The frame is removed only after
            // sendMessage returns, so frames added in the meantime wait behind it.
            TimerTask mTimerTask = new TimerTask() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                public void run() {
                    //这里调用发送数据方法
                    if (mMessageList.size() > 0) {
                        int[] mMessage = mMessageList.get(0);

                        sendMessage(mMessage, mMessage.length);
                        mMessageList.remove(0);
                    }
                }
            };

            if (mSendMessageTimer == null) {
                mSendMessageTimer = new Timer();
                // The first tick comes after 300 ms and then every 300 ms, on the Timer's own
                // thread rather than this one.
                mSendMessageTimer.schedule(mTimerTask, 300, 300);

            }
        }
    }

    /**
     * Collects the chunks written during the current sendMessage call. It is set back to null
     * before each return, so nothing carries over between calls.
     */
    byte[] sentBytes = null;

    /**
     * 发送队列数据
     */
    public boolean sendMessage(int[] srcData, int srcLen) {

        // Each of the srcLen values is cast to a byte, keeping only its low 8 bits. srcLen must
        // not exceed srcData.length.
        byte[] sendbuftemp = new byte[srcLen];
        byte[] sendbuf = new byte[20];
        for (int i = 0; i < srcLen; i++) {
            sendbuftemp[i] = (byte) srcData[i];
        }
        // Full 20-byte chunks are written first. sendbuf is reused, so it is overwritten on each
        // round.
        for (int i = 0; i < srcLen / 20; i++) {
            for (int j = 0; j < 20; j++) {
                sendbuf[j] = sendbuftemp[i * 20 + j];
            }
            if (sentBytes == null) {
                sentBytes = publicOperate.linkByteArray(new byte[]{}, sendbuf);
            } else {
                sentBytes = publicOperate.linkByteArray(sentBytes, sendbuf);
            }

            if (sendbuf.length != 0) {
                LogUtils.e("发送:" + Convert.bytesToHexString(sendbuf));
                writeCharacteristic(sendbuf);
            }
        }
        // A trailing part shorter than 20 is copied into a fresh zero-filled 20-byte buffer and
        // written as a full 20 bytes. Example: 45 values go out as two full chunks, then 5 values
        // followed by 15 zeros. 40 values go out as two chunks and return at the exact-multiple
        // check.
        sendbuf = new byte[20];
        if (srcLen % 20 == 0) {
            sentBytes = null;
            return true;
        } else {
            for (int i = 0; i < srcLen % 20; i++) {
                sendbuf[i] = sendbuftemp[srcLen / 20 * 20 + i];
            }
        }
        if (sentBytes != null) {
            sentBytes = publicOperate.linkByteArray(sentBytes, sendbuf);
        }
        sentBytes = null;
        LogUtils.e("发送:" + Convert.bytesToHexString(sendbuf));
        writeCharacteristic(sendbuf);
        return true;
    }


}
