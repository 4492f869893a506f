/*
 * One log record; readLogCallBack's obj is a list of these. The tests show userId as the record's
 * last four hex digits for a key, or as the user id given at connect for a lock, and actionDate to
 * the minute.
 */
package cc.valsanor.blesdk.bean;

import java.util.Date;

/**
 * 日志
 */
public class LogEntity {
    private LogType logType;
    private String lockId;
    private String userId;
    private boolean success;
    private Date actionDate;

    public LogType getLogType() {
        return logType;
    }

    public void setLogType(LogType logType) {
        this.logType = logType;
    }

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Date getActionDate() {
        return actionDate;
    }

    public void setActionDate(Date actionDate) {
        this.actionDate = actionDate;
    }
}
