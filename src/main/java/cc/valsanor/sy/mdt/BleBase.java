/*
 * Implements the SDK's device operations over one GATT connection, to either a lock or a key as
 * chosen at connect time. bleConnect opens the connection and arms a timeout. Once services are
 * discovered, a BaseSendCommand and a MDTDataHander are created and notifications are enabled; the
 * descriptor-write callback then starts the send queue. Each command checks the connection,
 * records its MethodName, arms a timeout through the shared BleOpreaTimer and queues a packed
 * request. Incoming notifications go, tagged with the current MethodName, to the data handler,
 * which reports the result. A dropped link clears the connection and is reported as either a
 * disconnect or a failed connection, depending on the last MethodName.
 */
package cc.valsanor.sy.mdt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.SdkMethodInterFace;
import cc.valsanor.blesdk.bean.LogEntity;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.sy.mdt.datahand.MDTDataHander;
import cc.valsanor.sy.mdt.gattcalll.UnifiedBleGattCallback;
import cc.valsanor.sy.mdt.inter.BleGattCallBackInterfcae;
import cc.valsanor.sy.mdt.inter.OnDateExecutorFinishResultListener;
import cc.valsanor.sy.mdt.utils.Convert;
import cc.valsanor.sy.mdt.utils.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 公共蓝牙操作类
 */


public class BleBase implements SdkMethodInterFace, BleGattCallBackInterfcae, OnDateExecutorFinishResultListener {
    // 回调接口
    private SdkMethodInterCallBack sdkMethodInterCallBack;
    /**
     * Set by bleConnect and cleared by deviceCloseConnect. checkParError treats null as having no
     * connection.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Exists only from service discovery until the link is lost. A non-null value also means
     * mMDTDataHander has been created.
     */
    BaseSendCommand baseSendCommand;
    private BleType bleType;
    private MDTDataHander mMDTDataHander;

    private Context context;
    private UnifiedBleGattCallback unifiedBleGattCallback;
    private BluetoothDevice bluetoothDevice;
    /**
     * The operation currently awaited. startTimer reads it when arming the timeout and dataResult
     * reads it when routing replies, so every command sets it before calling startTimer.
     */
    private MethodName methodName;
    private ResultBean resultBean;
    /**
     * These defaults are replaced by bleConnect's non-null arguments before any command can be
     * sent.
     */
    private String secretKey = "0011223344556677";
    private String secretLock = "FFFF0A010101";
    private String userID = "0001";

    /**
     * 指定回调接口
     *
     * @param sdkMethodInterCallBack
     */
    public BleBase(SdkMethodInterCallBack sdkMethodInterCallBack) {
        this.sdkMethodInterCallBack = sdkMethodInterCallBack;

    }

    @Override
    public void bleConnect(BluetoothDevice bluetoothDevice, Context context, String secretKey, String secretLock, String userID, boolean isKeyDevice) {
        // Clears any read-log timeout flag that BleOpreaTimer set on the data handler.
        if (null != mMDTDataHander) {
            mMDTDataHander.setReadLogTimeOut(false);
        }
        if (bluetoothDevice == null) {
            resultBean = new ResultBean();
            resultBean.setRet(false);
            resultBean.setMsg("bleDevice cannot be null");
            sdkMethodInterCallBack.bleConnectCallBack(resultBean);
            return;
        }

        // Any null argument fails the connect through bleConnectCallBack and leaves the stored
        // fields unchanged.
        if (context == null || secretKey == null
                || secretLock == null || userID == null) {
            resultBean = new ResultBean();
            resultBean.setRet(false);
            resultBean.setMsg("禁止连接的参数有空值");
            sdkMethodInterCallBack.bleConnectCallBack(resultBean);
            return;
        }
        this.bluetoothDevice = bluetoothDevice;
        this.context = context;
        this.secretKey = secretKey;
        this.secretLock = secretLock;
        this.userID = userID;
        if (isKeyDevice) {
            bleType = BleType.BLE_KEY;
        } else {
            bleType = BleType.BLE_LOCK;
        }

        methodName = MethodName.BLECONNECT;
        unifiedBleGattCallback = new UnifiedBleGattCallback();
        unifiedBleGattCallback.setBleGattCallBackInterfcae(this);
        // autoConnect is true, so the stack connects whenever the device becomes available rather
        // than attempting only once.
        bluetoothGatt = bluetoothDevice.connectGatt(context, true, unifiedBleGattCallback);
        // If services are not discovered within 10 s, the timeout disconnects this new gatt.
        // onServicesDiscovered stops it.
        startTimer(10000);
    }

    @Override
    public void disConnect() {
        if (null != mMDTDataHander) {
            mMDTDataHander.setReadLogTimeOut(false);
        }

        // Setting BLEDISCONNECT makes deviceCloseConnect report the coming link loss as a
        // successful disconnect.
        methodName = MethodName.BLEDISCONNECT;
        closeBleConnect();

    }

    private void closeBleConnect() {
        methodName = MethodName.BLEDISCONNECT;

        // With no gatt there is nothing to disconnect, so failure is reported at once through
        // disConnectCallBack.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        } else {
            resultBean = new ResultBean();
            resultBean.setMsg("gatt异常，蓝牙断开");
            resultBean.setRet(false);
            sdkMethodInterCallBack.disConnectCallBack(resultBean);
        }
    }

    @Override
    public void getLockCode() {
        if (checkParError()) return;
        methodName = MethodName.READLOCKCODE;
        startTimer(5000);
        // Removes the separators, keeps characters 2 to 13, then reverses the order of the six
        // two-character pairs: AABBCCDDEEFF becomes FFEEDDCCBBAA. Every command below that sends a
        // time uses the same transform.
        String timeStr = Convert.DateStrDealServerStr(new Date()).replace(" ", "").replace("-", "").replace(":", "").replace(".", "").substring(2, 14);
        String time = timeStr.substring(10, 12) + timeStr.substring(8, 10) + timeStr.substring(6, 8)
                + timeStr.substring(4, 6) + timeStr.substring(2, 4) + timeStr.substring(0, 2);
        // Lock code, key code, BLE info, lock state, clock and lock-code init all send this same
        // type 0x10 request. Only methodName and the timeout length tell the data handler which
        // result to build.
        baseSendCommand.write(0x10,  ParamCommand.getInstance().readStatusAndCheckTime(time, secretKey, "01"));


    }

    @Override
    public void getKeyCode() {
        if (checkParError()) return;
        // Only a key supports this. For a lock the call is refused at once, with no traffic to the
        // device.
        if (bleType == BleType.BLE_KEY) {
            methodName = MethodName.GETKEYCODE;
            startTimer(5000);
            String timeStr = Convert.DateStrDealServerStr(new Date()).replace(" ", "").replace("-", "").replace(":", "").replace(".", "").substring(2, 14);
            String time = timeStr.substring(10, 12) + timeStr.substring(8, 10) + timeStr.substring(6, 8)
                    + timeStr.substring(4, 6) + timeStr.substring(2, 4) + timeStr.substring(0, 2);
            baseSendCommand.write(0x10,  ParamCommand.getInstance().readStatusAndCheckTime(time, secretKey, "01"));

        } else {
            resultBean = new ResultBean();
            resultBean.setMsg("不支持获取钥匙id");
            resultBean.setRet(false);
            sdkMethodInterCallBack.getKeyCodeCallBack(resultBean);
        }

    }

    @Override
    public void getBleInfo() {
        if (checkParError()) return;
        methodName = MethodName.READBLEINFO;
        // This read gets an 8 s timeout instead of the usual 5 s.
        startTimer(8000);
        String timeStr = Convert.DateStrDealServerStr(new Date()).replace(" ", "").replace("-", "").replace(":", "").replace(".", "").substring(2, 14);
        String time = timeStr.substring(10, 12) + timeStr.substring(8, 10) + timeStr.substring(6, 8)
                + timeStr.substring(4, 6) + timeStr.substring(2, 4) + timeStr.substring(0, 2);
        baseSendCommand.write(0x10,  ParamCommand.getInstance().readStatusAndCheckTime(time, secretKey, "01"));

    }

    @Override
    public void getLockState() {
        if (checkParError()) return;

        methodName = MethodName.READLOCKSTAUS;
        startTimer(5000);
        String timeStr = Convert.DateStrDealServerStr(new Date()).replace(" ", "").replace("-", "").replace(":", "").replace(".", "").substring(2, 14);
        String time = timeStr.substring(10, 12) + timeStr.substring(8, 10) + timeStr.substring(6, 8)
                + timeStr.substring(4, 6) + timeStr.substring(2, 4) + timeStr.substring(0, 2);
        baseSendCommand.write(0x10,ParamCommand.getInstance().readStatusAndCheckTime(time, secretKey, "01"));

    }

    @Override
    public void setBleClock(Date CurrentDate) {
        if (checkParError()) return;
        methodName = MethodName.CHECKTIME;
        startTimer(5000);
        // Encodes the caller's date rather than the current time.
        String timeStr = Convert.DateStrDealServerStr(CurrentDate).replace(" ", "").replace("-", "").replace(":", "").replace(".", "").substring(2, 14);
        String time = timeStr.substring(10, 12) + timeStr.substring(8, 10) + timeStr.substring(6, 8)
                + timeStr.substring(4, 6) + timeStr.substring(2, 4) + timeStr.substring(0, 2);
        baseSendCommand.write(0x10, ParamCommand.getInstance().readStatusAndCheckTime(time, secretKey, "01"));

    }

    @Override
    public void initKey() {
        if (checkParError()) return;
        // Nothing is sent to the device; the answer depends only on the device type chosen at
        // connect.
        if (bleType == BleType.BLE_KEY) {
            resultBean = new ResultBean();
            resultBean.setMsg("初始化钥匙成功");
            resultBean.setRet(true);
        } else {
            resultBean = new ResultBean();
            resultBean.setMsg("不支持初始化钥匙");
            resultBean.setRet(false);
        }

        sdkMethodInterCallBack.initKeyCallBack(resultBean);

    }

    @Override
    public void initLockCode(String LockCode) {
        if (checkParError()) return;
        methodName = MethodName.INITLOCKCODE;
        startTimer(5000);
        String timeStr = Convert.DateStrDealServerStr(new Date()).replace(" ", "").replace("-", "").replace(":", "").replace(".", "").substring(2, 14);
        String time = timeStr. substring(10, 12) + timeStr.substring(8, 10) + timeStr.substring(6, 8)
                + timeStr.substring(4, 6) + timeStr.substring(2, 4) + timeStr.substring(0, 2);
        baseSendCommand.write(0x10,  ParamCommand.getInstance().readStatusAndCheckTime(time, secretKey, "01"));

    }

    @Override

    public void openLock(String lockCode, Date startTim, Date endTim) {
        if (checkParError()) return;
        if (null != mMDTDataHander) {
            mMDTDataHander.setReadLogTimeOut(false);
        }
        methodName = MethodName.OPENDOORO;
        startTimer(5000);
        // Open requests use type 0x12 and carry the secret key, the user ID and the target lock
        // code.
        baseSendCommand.write(0x12,
                ParamCommand.getInstance().openDoor(secretKey, userID, lockCode, "00000000000000000000000000000000"));
    }

    @Override
    public void setTask(List<String> lockCodes, List<String> Areas, Date startTime, Date endTime, int offLineTime) {
        if (checkParError()) return;
        // Task download is answered false at once, without contacting the device.
        resultBean = new ResultBean();
        resultBean.setMsg("暂不支持任务下发");
        resultBean.setRet(false);
        sdkMethodInterCallBack.setTaskCallBack(resultBean);
    }

    @Override
    public void readLog() {
        if (checkParError()) return;
        methodName = MethodName.READLOG;
        // A fresh read starts at page "00" with an empty list; the handlers ask for the next pages.
        mMDTDataHander.setReadLogTimeOut(false);
        mMDTDataHander.setNextLogSerialNumber("00");
        mMDTDataHander.setLogEntityList(new ArrayList<LogEntity>());
        startTimer(5000);
        String timeStr = Convert.DateStrDealServerStr(new Date()).replace(" ", "").replace("-", "").replace(":", "").replace(".", "").substring(2, 14);
        String time = timeStr.substring(10, 12) + timeStr.substring(8, 10) + timeStr.substring(6, 8)
                + timeStr.substring(4, 6) + timeStr.substring(2, 4) + timeStr.substring(0, 2);
        // Keys are asked with type 22 (0x16) and locks with 17 (0x11). The request starts from the
        // same "00" that was passed to setNextLogSerialNumber above.
        baseSendCommand.write(bleType == BleType.BLE_KEY ? 22 : 17, ParamCommand.getInstance().readRecord(time, "0064746368696E61", "00"));

    }

    @Override
    public void removeLog() {
        if (checkParError()) return;
        // Always refused at once; the device is not contacted.
        resultBean = new ResultBean();
        resultBean.setMsg("日志读取后才会被清除");
        resultBean.setRet(false);
        sdkMethodInterCallBack.removeLogCallBack(resultBean);
    }

    private boolean checkParError() {

        // A missing gatt is reported through bleConnectCallBack, not through the callback of the
        // command that was attempted.
        if (bluetoothGatt == null) {
            resultBean = new ResultBean();
            resultBean.setMsg("蓝牙通信异常");
            resultBean.setRet(false);
            sdkMethodInterCallBack.bleConnectCallBack(resultBean);
            return true;
        }
        // Reached when the device is connected but services are not yet discovered. The command is
        // dropped and a disconnect is started instead of calling the command's own callback.
        if (baseSendCommand == null) {
            disConnect();
            return true;
        }
        return false;
    }

    public void startTimer(long time) {
        // Only one timeout is pending at a time. A new command cancels the previous one, and the
        // single BleOpreaTimer is reloaded with the current methodName, gatt and data handler
        // before it is posted again.
        handler.removeCallbacks(bleOpreaTimer);
        bleOpreaTimer.setMethodName(methodName);
        bleOpreaTimer.setSdkMethodInterCallBack(sdkMethodInterCallBack, bluetoothGatt, mMDTDataHander);
        handler.postDelayed(bleOpreaTimer, time);
    }

    public void stopTimer() {
        handler.removeCallbacks(bleOpreaTimer);

    }

    /**
     * new Handler() binds to the Looper of the thread that constructs BleBase. Construction
     * therefore needs a Looper thread, and the timeouts run on it.
     */
    private Handler handler = new Handler();
    private BleOpreaTimer bleOpreaTimer = new BleOpreaTimer();


    @Override
    public void dataResult(byte[] bytes) {
        LogUtils.e("接收到指令"+ Convert.bytesToHexString(bytes));
        if (null != mMDTDataHander) {

            // The listener is replaced on every notification. When the data handler calls it, the
            // pending timeout is cancelled and tag is ignored.
            mMDTDataHander.setBleHandleTimerOutListener(new BleHandleTimerOutListener() {
                @Override
                public void timeOut(boolean tag) {
                    handler.removeCallbacks(bleOpreaTimer);
                }
            });
        }

        // Replies are interpreted using methodName as it is when they arrive, not as it was when
        // the request was queued.
        mMDTDataHander.detailData(methodName, bytes);


    }


    @Override
    public void onServicesDiscovered() {
        resultBean = new ResultBean();
        resultBean.setMsg("蓝牙连接成功");
        resultBean.setRet(true);
        sdkMethodInterCallBack.bleConnectCallBack(resultBean);
        // Stops the connect timeout, then creates the sender and data handler for this connection.
        // The descriptor write made by enableNotification leads to onDescriptorWrite.
        stopTimer();
        baseSendCommand = new BaseSendCommand(bluetoothGatt);
        baseSendCommand.enableNotification();
        mMDTDataHander = new MDTDataHander(sdkMethodInterCallBack, this, baseSendCommand, bleType, secretKey, userID);
    }

    @Override
    public void onDescriptorWrite() {
        // The send timer starts only once the notification descriptor write has completed.
        baseSendCommand.startSendThread();
    }

    @Override
    public void deviceCloseConnect() {
        // Cleared so that later commands fail in checkParError until services are discovered again.
        bluetoothGatt = null;
        if (baseSendCommand != null) {
            baseSendCommand.stopSendThread();
        }
        baseSendCommand = null;
        resultBean = new ResultBean();
        resultBean.setMsg("蓝牙断开");
        // A link loss after disConnect counts as success. Any other drop is reported as a failed
        // connection, including the disconnect that a connect timeout triggers while methodName is
        // still BLECONNECT.
        if (methodName == MethodName.BLEDISCONNECT) {
            resultBean.setRet(true);
            sdkMethodInterCallBack.disConnectCallBack(resultBean);
        } else {
            resultBean.setRet(false);
            sdkMethodInterCallBack.bleConnectCallBack(resultBean);
        }
    }

    @Override
    public void finish() {
        // Resets methodName, so notifications arriving afterwards reach detailData under
        // BLECONNECT.
        methodName = MethodName.BLECONNECT;
    }
}
