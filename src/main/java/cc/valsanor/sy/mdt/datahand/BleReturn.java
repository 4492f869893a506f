/*
 * Holds the outcome of ParseBLEByteData. ProtocolTest shows that a complete frame gives success,
 * with the code byte and the content together as hex, and that a frame whose CRC does not match
 * gives BLE_RETURN_CONTINUED.
 */
package cc.valsanor.sy.mdt.datahand;

/**
 * 解析结果：状态（BLEProtocol.BLE_RETURN_*）和16进制内容
 */
public class BleReturn {
    private int returnStatus;
    private String content;

    public int getReturnStatus() {
        return returnStatus;
    }

    public void setReturnStatus(int returnStatus) {
        this.returnStatus = returnStatus;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
