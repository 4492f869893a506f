/*
 * Adapts Android GATT events to the SDK's BleGattCallBackInterfcae. A connection starts service
 * discovery, a successful discovery is reported, each notification's bytes go to dataResult, and a
 * disconnection closes the gatt and is reported. The interface has to be set before any event
 * arrives, because every handler except the one for a connection calls it directly.
 */
package cc.valsanor.sy.mdt.gattcalll;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import cc.valsanor.sy.mdt.inter.BleGattCallBackInterfcae;

/**
 * 将Android的GATT事件转为BleGattCallBackInterfcae的回调
 */
public class UnifiedBleGattCallback extends BluetoothGattCallback {

    private BleGattCallBackInterfcae bleGattCallBackInterfcae;

    public void setBleGattCallBackInterfcae(BleGattCallBackInterfcae bleGattCallBackInterfcae) {
        this.bleGattCallBackInterfcae = bleGattCallBackInterfcae;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // 连接后发现服务
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // After close this BluetoothGatt cannot be used again, so a later connection needs a
            // new connectGatt.
            gatt.close();
            bleGattCallBackInterfcae.deviceCloseConnect();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery is dropped here; nothing is reported through the interface.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            bleGattCallBackInterfcae.onServicesDiscovered();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Passes on the bytes of one notification as they are, a whole frame or one piece of it;
        // ProtocolTest shows a multi-piece reply being joined by MDTDataHander.
        bleGattCallBackInterfcae.dataResult(characteristic.getValue());
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        bleGattCallBackInterfcae.onDescriptorWrite();
    }
}
