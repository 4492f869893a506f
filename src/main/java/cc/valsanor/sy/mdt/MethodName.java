/*
 * Lists the Bluetooth lock operations, pairing each with a Chinese display label and an integer
 * tag numbered 1 to 12 in declaration order.
 */
package cc.valsanor.sy.mdt;

public enum MethodName {
    BLECONNECT("连接",1),
    BLEDISCONNECT("断开连接",2),
    GETKEYCODE("获取钥匙code",3),
    OPENDOORO("在线开门",4),
    SETTASK("下发任务",5),

    READLOCKCODE("读取锁具编码",6),
    READBLEINFO("读取设备信息",7),
    INITLOCKCODE("(初始化锁具)编码",8),
    READLOG("读取日志",9),
    CHECKTIME("校时",10),
    INITKEY("初始化钥匙",11),
    READLOCKSTAUS("读取锁具状态",12);


    MethodName(String label, int tag){
        this.label = label;
        this.tag = tag;
    }

    private String label;
    private int tag;

    public String getLabel() {
        return label;
    }

    /**
     * Enum constants are single shared objects, so a changed label or tag is seen everywhere that
     * constant is used.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
