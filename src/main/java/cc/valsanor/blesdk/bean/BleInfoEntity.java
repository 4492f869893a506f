/*
 * Device information carried as the obj of getBleInfoCallBack's ResultBean: two version strings
 * and the device clock. Plain mutable holder; every field stays null until it is set.
 */
package cc.valsanor.blesdk.bean;

import java.util.Date;

/**
 * 设备信息
 */
public class BleInfoEntity {
    private String hardwareVersion;
    private String firmwareVersion;
    private Date clock;

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public Date getClock() {
        return clock;
    }

    public void setClock(Date clock) {
        this.clock = clock;
    }
}
