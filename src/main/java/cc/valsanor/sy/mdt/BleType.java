package cc.valsanor.sy.mdt;

/**
 * 蓝牙类型
 *
 */

public enum BleType {
    /**
     * bleConnect picks BLE_KEY only when isKeyDevice is true.
     */
    BLE_LOCK,//锁
    BLE_KEY //钥匙

}
