/*
 * Callbacks through which the SDK hands back each operation's ResultBean, one for each command of
 * SdkMethodInterFace. The tests also show bleConnectCallBack carrying the failure of a command
 * sent with no connection, and reporting a link drop that was not requested.
 */
package cc.valsanor.blesdk;

import cc.valsanor.blesdk.bean.ResultBean;

/**
 * SDK调用方实现的结果回调
 */
public interface SdkMethodInterCallBack {

    void bleConnectCallBack(ResultBean resultBean);

    void disConnectCallBack(ResultBean resultBean);

    void getKeyCodeCallBack(ResultBean resultBean);

    void getLockCodeCallBack(ResultBean resultBean);

    void getBleInfoCallBack(ResultBean resultBean);

    void getLockStateCallBack(ResultBean resultBean);

    void setBleClockCallBack(ResultBean resultBean);

    void initKeyCallBack(ResultBean resultBean);

    void initLockCodeCallBack(ResultBean resultBean);

    void openLockCallBack(ResultBean resultBean);

    void setTaskCallBack(ResultBean resultBean);

    void readLogCallBack(ResultBean resultBean);

    void removeLogCallBack(ResultBean resultBean);
}
