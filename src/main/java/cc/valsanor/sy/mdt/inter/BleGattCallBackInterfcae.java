/*
 * Receives GATT events: incoming bytes, service discovery, device-side disconnection and
 * descriptor writes.
 */
package cc.valsanor.sy.mdt.inter;

public interface BleGattCallBackInterfcae {

    //收到数据后
    void dataResult(byte[] data);
    //发现蓝牙服务
    void onServicesDiscovered();
    //连接了，设备关闭蓝牙
    void deviceCloseConnect();
    //描述符写入后的回调；
    void onDescriptorWrite();
}
