/*
 * Result handed to every callback: ret is the success flag, msg a message, and obj the operation's
 * data, which in the tests is a String, a BleInfoEntity or a list of LogEntity.
 */
package cc.valsanor.blesdk.bean;

/**
 * 操作结果
 */
public class ResultBean {
    private boolean ret;
    private String msg;
    private Object obj;

    public boolean isRet() {
        return ret;
    }

    public void setRet(boolean ret) {
        this.ret = ret;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
