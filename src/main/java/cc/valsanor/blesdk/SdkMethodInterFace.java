/*
 * Commands a caller issues to a lock or key; none returns a value, and each result comes later
 * through the matching SdkMethodInterCallBack method. bleConnect has to succeed first; in the
 * tests, a command sent without a connection is answered through bleConnectCallBack.
 */
package cc.valsanor.blesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Date;
import java.util.List;

/**
 * SDK对外方法，结果经SdkMethodInterCallBack返回
 */
public interface SdkMethodInterFace {

    void bleConnect(BluetoothDevice bluetoothDevice, Context context, String secretKey, String secretLock, String userID, boolean isKeyDevice);

    void disConnect();

    void getLockCode();

    void getKeyCode();

    void getBleInfo();

    void getLockState();

    void setBleClock(Date CurrentDate);

    void initKey();

    void initLockCode(String LockCode);

    void openLock(String lockCode, Date startTim, Date endTim);

    void setTask(List<String> lockCodes, List<String> Areas, Date startTime, Date endTime, int offLineTime);

    void readLog();

    void removeLog();
}
