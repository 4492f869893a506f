/*
 * Runs as the operation timeout that BleBase.startTimer posts. When it fires, it reports an "操作超时"
 * failure through the SDK callback matching the stored MethodName; for a connect it disconnects
 * instead, and for log reading it marks the read as timed out. Its state is loaded through the two
 * setters before each post. One instance is reused for every operation, so each post overwrites
 * the previous values.
 */
package cc.valsanor.sy.mdt;

import android.bluetooth.BluetoothGatt;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.SdkMethodInterFace;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.sy.mdt.datahand.MDTDataHander;

/**
 * 蓝牙超时
 */

public class BleOpreaTimer implements Runnable {
    private SdkMethodInterCallBack sdkMethodInterCallBack;
    private SdkMethodInterFace sdkMethodInterFace;
    private MethodName methodName;
    private ResultBean resultBean;
    private BluetoothGatt bluetoothGatt;
    private MDTDataHander mMDTDataHander;

    public void setMethodName(MethodName methodName) {
        this.methodName = methodName;
    }

    /**
     * Only stores references. The gatt and data handler are the ones current when the timeout was
     * armed, and they change only on the next startTimer call.
     */
    public void setSdkMethodInterCallBack(SdkMethodInterCallBack sdkMethodInterCallBack
    , BluetoothGatt bluetoothGatt, MDTDataHander mMDTDataHander) {
        this.sdkMethodInterCallBack = sdkMethodInterCallBack;
        this.bluetoothGatt = bluetoothGatt;
        this.mMDTDataHander = mMDTDataHander;
    }

    @Override
    public void run() {
        // Does nothing until setSdkMethodInterCallBack has been called.
        if (sdkMethodInterCallBack == null) return;
        resultBean = new ResultBean();
        resultBean.setRet(false);
        resultBean.setMsg("操作超时");
        // Methods without a case report nothing here, but mMDTDataHander.timeOut still runs.
        switch (methodName) {
            case BLECONNECT:
                // A connect timeout closes the link instead of reporting. The outcome arrives when
                // the link drops.
                closeBleConnect();
                break;
            case GETKEYCODE:
                sdkMethodInterCallBack.getKeyCodeCallBack(resultBean);
                break;
            case OPENDOORO:
                sdkMethodInterCallBack.openLockCallBack(resultBean);
                break;
            case SETTASK:
                sdkMethodInterCallBack.setTaskCallBack(resultBean);
                break;
            case READLOCKCODE:
                sdkMethodInterCallBack.getLockCodeCallBack(resultBean);
                break;
            case READBLEINFO:
                sdkMethodInterCallBack.getBleInfoCallBack(resultBean);
                break;
            case INITLOCKCODE:
                sdkMethodInterCallBack.initLockCodeCallBack(resultBean);
                break;
            case READLOG:
                // Log reading has no direct callback here. Instead the data handler is flagged and
                // asked to finish through readLogTimeOut; if no handler exists yet, nothing
                // happens.
                if (null != mMDTDataHander){
                    mMDTDataHander.setReadLogTimeOut(true);
                    mMDTDataHander.readLogTimeOut();
                }
                break;
            case CHECKTIME:
                sdkMethodInterCallBack.setBleClockCallBack(resultBean);
                break;
            case INITKEY:
                sdkMethodInterCallBack.initKeyCallBack(resultBean);
                break;
            case READLOCKSTAUS:
                sdkMethodInterCallBack.getLockStateCallBack(resultBean);
                break;



        }
        // Runs for every method, after any callback above.
        if (mMDTDataHander != null) {
            mMDTDataHander.timeOut();
        }
    }


    private void closeBleConnect() {
        // Uses the gatt captured when the timeout was armed. Without one, a failed disconnect is
        // reported at once.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        } else {
            resultBean = new ResultBean();
            resultBean.setMsg("gatt异常，蓝牙断开");
            resultBean.setRet(false);
            sdkMethodInterCallBack.disConnectCallBack(resultBean);
        }
    }


}
