/*
 * Source of a LogEntity: KEY for a key's log, BLE for a lock's.
 */
package cc.valsanor.blesdk.bean;

/**
 * 日志类型
 */
public enum LogType {
    KEY, //钥匙
    BLE //锁
}
