/*
 * Reassembles notification packets from a BLE lock or key into protocol frames, decodes each
 * complete frame according to the command last issued, and reports results through
 * SdkMethodInterCallBack. detailData is the entry point: it buffers bytes in rev_str, asks
 * BLEProtocol whether a frame is complete, and then hands the frame to dealData. dealData picks a
 * handler by methodName and tells the executor listener when the exchange ends. Handlers read
 * fixed hex-digit offsets from the reply content, cache device fields such as lockId that later
 * log parsing reuses, and call stopTimer after reporting. Log reads are paged: each full page
 * makes the class request the next page through baseSendCommand, until a short page, a timeout or
 * an error ends the read.
 */
package cc.valsanor.sy.mdt.datahand;

import android.text.TextUtils;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.bean.BleInfoEntity;
import cc.valsanor.blesdk.bean.LogEntity;
import cc.valsanor.blesdk.bean.LogType;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.sy.mdt.BaseSendCommand;
import cc.valsanor.sy.mdt.BleHandleTimerOutListener;
import cc.valsanor.sy.mdt.BleType;
import cc.valsanor.sy.mdt.MethodName;
import cc.valsanor.sy.mdt.ParamCommand;
import cc.valsanor.sy.mdt.inter.OnDateExecutorFinishResultListener;
import cc.valsanor.sy.mdt.utils.Convert;
import cc.valsanor.sy.mdt.utils.publicOperate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MDTDataHander {

    /**
     * Reassembly buffer for the frame in progress. It is null whenever no frame is pending, which
     * is how detailData tells a first packet from a continuation.
     */
    byte[] rev_str;

    private OnDateExecutorFinishResultListener onDateExecutorFinishResultListener;
    /**
     * Receives the results. Every branch that ends an exchange reports through exactly one of its
     * methods before stopTimer runs.
     */
    private SdkMethodInterCallBack sdkMethodInterCallBack;
    BleInfoEntity bleInfoEntity;
    ResultBean resultBean;
    private MethodName methodName;
    /**
     * Nothing in this class sets it to true. Once it is true, the log handlers still store each
     * incoming page but stop requesting further ones.
     */
    public boolean readLogTimeOut = false;

    public void setReadLogTimeOut(boolean readLogTimeOut) {
        this.readLogTimeOut = readLogTimeOut;
    }

    /**
     * Log entries from every page are collected here. Nothing in this class clears the list;
     * BleBase.readLog hands it a new one for each read.
     */
    private List<LogEntity> logEntityList = new ArrayList<>();

    public List<LogEntity> getLogEntityList() {
        return logEntityList;
    }

    public void setLogEntityList(List<LogEntity> logEntityList) {
        this.logEntityList = logEntityList;
    }

    /**
     * These fields are cut from the last "10" reply to the get-key-code, init-code, device-info,
     * lock-id or lock-status commands, and each such reply overwrites all of them. Outside the
     * handler that fills them, only lockId is read again, by transformationLockLog.
     */
    private String opLockId;
    private String lockId;
    private String tagNum;
    private String time;
    private String action;
    private String lockType;
    private String mLockStatus;
    private String simId;
    private String unknowNum;
    /**
     * Chooses the key or lock log format in dealData, and the log type of lock-format entries.
     */
    private BleType bleType;
    /**
     * webNum and userId go into the follow-up open-door command. userId is also stamped on every
     * lock-format log entry.
     */
    private String webNum;
    private String userId;
    /**
     * Sends the follow-up commands: the next log page and the second open-door command.
     */
    BaseSendCommand baseSendCommand;

    public MDTDataHander(SdkMethodInterCallBack sdkMethodInterCallBack,
                         OnDateExecutorFinishResultListener onDateExecutorFinishResultListener,
                         BaseSendCommand baseSendCommand, BleType bleType, String webNum, String userId) {
        this.bleType = bleType;
        this.onDateExecutorFinishResultListener = onDateExecutorFinishResultListener;
        this.sdkMethodInterCallBack = sdkMethodInterCallBack;
        this.baseSendCommand = baseSendCommand;
        this.webNum = webNum;
        this.userId = userId;
    }

    /**
     * 处理数据
     */
    public void detailData(MethodName aMethodName, byte[] datas) {
        // Recorded so that dealData can route the frame. The open-lock handler may later change
        // it.
        this.methodName = aMethodName;
        // The first packet of a frame is taken whole. Every packet must hold at least one byte,
        // because a continuation reads datas[0].
        if (rev_str == null) {
            rev_str = publicOperate.linkByteArray(new byte[0], datas);
        } else {
            // A continuation's first byte replaces the buffered first byte, and the rest of the
            // packet is appended. For example, buffer [h1,a,b] plus packet [h2,c,d] gives
            // [h2,a,b,c,d].
            rev_str[0] = datas[0];
            rev_str = publicOperate.linkByteArray(rev_str, Arrays.copyOfRange(datas, 1, datas.length));
        }
        BleReturn mBleReturn = BLEProtocol.ParseBLEByteData(rev_str, true);
        // A failure drops the partial buffer. Success is a complete frame: the buffer is cleared
        // before dispatch so the next packet starts a new frame. Continued keeps the buffer
        // and waits for more packets.
        switch (mBleReturn.getReturnStatus()) {
            case BLEProtocol.BLE_RETURN_FAIL:
                rev_str = null;
                break;
            case BLEProtocol.BLE_RETURN_SUCCESS:
                rev_str = null;
                dealData(mBleReturn);
                break;
            default:
                break;
        }
    }

    /**
     * Routes a complete frame by the recorded command. A methodName with no branch here, such as
     * BLECONNECT, decodes nothing but still reaches finish().
     */
    private void dealData(BleReturn aRtn) {
        if (methodName == MethodName.OPENDOORO) {
            handlerOpenLock(aRtn);
        } else if (methodName == MethodName.READLOG) {
            // Key and lock answer READLOG with different reply codes and record layouts, so the
            // device type picks the parser.
            if (bleType == BleType.BLE_KEY) {
                handlerReadKeyLog(aRtn);
            } else {
                handlerReadLockLog(aRtn);
            }
        } else if (methodName == MethodName.CHECKTIME) {
            handlerCheckTime(aRtn);
        } else if (methodName == MethodName.READLOCKSTAUS) {
            handlerReadLockStatus(aRtn);
        } else if (methodName == MethodName.READLOCKCODE) {
            handlerReadLockId(aRtn);
        } else if (methodName == MethodName.READBLEINFO) {
            handlerReadBleInfo(aRtn);
        } else if (methodName == MethodName.INITLOCKCODE) {
            handlerInitLockCode(aRtn);
        } else if (methodName == MethodName.GETKEYCODE) {
            handlerGetKeyCode(aRtn);
        }
        // handlerOpenLock switches methodName to BLECONNECT on a "52" reply, so finish() runs
        // after it. An intermediate "12" reply leaves OPENDOORO in place and the exchange stays
        // open. A log read spans several pages, so it stays READLOG until the next command.
        if (methodName != MethodName.OPENDOORO && methodName != MethodName.READLOG) {
            onDateExecutorFinishResultListener.finish();
        }
    }

    /**
     * 获取钥匙id解析
     *
     * @param aRtn
     */
    private void handlerGetKeyCode(BleReturn aRtn) {
        // Content is hex text, two digits per byte. Its first byte is the status: "10" is success,
        // "90" and "D0" are the listed error codes, and anything else is a generic failure.
        resultBean = new ResultBean();
        switch (aRtn.getContent().substring(0, 2)) {
            case "10":
                // Offsets count hex digits, so 18..34 is bytes 9 to 16. A success reply needs at
                // least 108 digits or substring throws out of detailData. Digits 70..74 are never
                // read.
                opLockId = aRtn.getContent().substring(18, 34);
                lockId = aRtn.getContent().substring(34, 50);
                tagNum = aRtn.getContent().substring(50, 52);
                time = aRtn.getContent().substring(52, 64);
                action = aRtn.getContent().substring(64, 66);
                lockType = aRtn.getContent().substring(66, 68);
                mLockStatus = aRtn.getContent().substring(68, 70);
                simId = aRtn.getContent().substring(74, 90);
                unknowNum = aRtn.getContent().substring(90, 108);
                resultBean.setRet(true);
                resultBean.setMsg("获取钥匙id成功");
                resultBean.setObj(opLockId);
                break;
            case "90":
                resultBean.setRet(false);
                resultBean.setMsg("校验错误");
                break;
            case "D0":
                resultBean.setRet(false);
                resultBean.setMsg("长度错误或命令错误");
                break;
            default:
                resultBean.setRet(false);
                resultBean.setMsg("获取钥匙id失败");
                break;
        }
        // Failures are reported too, so the caller always gets a bean. finish() follows in
        // dealData, because this command is neither OPENDOORO nor READLOG.
        sdkMethodInterCallBack.getKeyCodeCallBack(resultBean);
        stopTimer();
    }

    /**
     * 初始化编码解析
     *
     * @param aRtn
     */
    private void handlerInitLockCode(BleReturn aRtn) {
        // Uses the same reply layout and status codes as handlerGetKeyCode, but success reports
        // lockId rather than opLockId.
        resultBean = new ResultBean();
        switch (aRtn.getContent().substring(0, 2)) {
            case "10":
                opLockId = aRtn.getContent().substring(18, 34);
                lockId = aRtn.getContent().substring(34, 50);
                tagNum = aRtn.getContent().substring(50, 52);
                time = aRtn.getContent().substring(52, 64);
                action = aRtn.getContent().substring(64, 66);
                lockType = aRtn.getContent().substring(66, 68);
                mLockStatus = aRtn.getContent().substring(68, 70);
                simId = aRtn.getContent().substring(74, 90);
                unknowNum = aRtn.getContent().substring(90, 108);
                resultBean.setRet(true);
                resultBean.setMsg("初始化编码成功");
                resultBean.setObj(lockId);
                break;
            case "90":
                resultBean.setRet(false);
                resultBean.setMsg("校验错误");
                break;
            case "D0":
                resultBean.setRet(false);
                resultBean.setMsg("长度错误或命令错误");
                break;
            default:
                resultBean.setRet(false);
                resultBean.setMsg("初始化编码失败");
                break;
        }
        sdkMethodInterCallBack.initLockCodeCallBack(resultBean);
        stopTimer();
    }

    /**
     * 获取设备信息解析
     *
     * @param aRtn
     */
    private void handlerReadBleInfo(BleReturn aRtn) {
        // Same layout again; success builds a BleInfoEntity whose clock comes from the time field.
        resultBean = new ResultBean();
        switch (aRtn.getContent().substring(0, 2)) {
            case "10":
                bleInfoEntity = new BleInfoEntity();
                opLockId = aRtn.getContent().substring(18, 34);
                lockId = aRtn.getContent().substring(34, 50);
                tagNum = aRtn.getContent().substring(50, 52);
                time = aRtn.getContent().substring(52, 64);
                action = aRtn.getContent().substring(64, 66);
                lockType = aRtn.getContent().substring(66, 68);
                mLockStatus = aRtn.getContent().substring(68, 70);
                simId = aRtn.getContent().substring(74, 90);
                unknowNum = aRtn.getContent().substring(90, 108);
                // The version fields get a fixed placeholder text instead of values read from the
                // reply.
                bleInfoEntity.setHardwareVersion("无");
                bleInfoEntity.setFirmwareVersion("无");
                // time holds six two-digit pairs in reverse order, seconds first and the two-digit
                // year last. For example, "302010150624" becomes "2024-06-15 10:20:30.000".
                String timeTemp = "20" + time.substring(10, 12) + "-" + time.substring(8, 10)
                        + "-" + time.substring(6, 8) + " " + time.substring(4, 6) + ":" + time.substring(2, 4)
                        + ":" + time.substring(0, 2) + ".000";

                bleInfoEntity.setClock(Convert.DateStrToDate(timeTemp));
                Convert.getBit(Convert.hexStringToBytes(mLockStatus)[0]);

                resultBean.setRet(true);
                resultBean.setMsg("获取设备信息成功");
                resultBean.setObj(bleInfoEntity);
                break;
            case "90":
                resultBean.setRet(false);
                resultBean.setMsg("校验错误");
                break;
            case "D0":
                resultBean.setRet(false);
                resultBean.setMsg("长度错误或命令错误");
                break;
            default:
                resultBean.setRet(false);
                resultBean.setMsg("获取设备信息失败");
                break;
        }
        sdkMethodInterCallBack.getBleInfoCallBack(resultBean);
        stopTimer();
    }

    /**
     * 获取锁具ID解析
     *
     * @param aRtn
     */
    private void handlerReadLockId(BleReturn aRtn) {
        // Same layout; success reports lockId and also refreshes the cached lockId that lock log
        // entries are later stamped with.
        resultBean = new ResultBean();
        switch (aRtn.getContent().substring(0, 2)) {
            case "10":
                opLockId = aRtn.getContent().substring(18, 34);
                lockId = aRtn.getContent().substring(34, 50);
                tagNum = aRtn.getContent().substring(50, 52);
                time = aRtn.getContent().substring(52, 64);
                action = aRtn.getContent().substring(64, 66);
                lockType = aRtn.getContent().substring(66, 68);
                mLockStatus = aRtn.getContent().substring(68, 70);
                simId = aRtn.getContent().substring(74, 90);
                unknowNum = aRtn.getContent().substring(90, 108);
                Convert.getBit(Convert.hexStringToBytes(mLockStatus)[0]);
                resultBean.setRet(true);
                resultBean.setMsg("获取锁具Id成功");
                resultBean.setObj(lockId);
                break;
            case "90":
                resultBean.setRet(false);
                resultBean.setMsg("校验错误");
                break;
            case "D0":
                resultBean.setRet(false);
                resultBean.setMsg("长度错误或命令错误");
                break;
            default:
                resultBean.setRet(false);
                resultBean.setMsg("获取锁具Id失败");
                break;
        }
        sdkMethodInterCallBack.getLockCodeCallBack(resultBean);
        stopTimer();
    }

    /**
     * 获取锁具状态解析
     *
     * @param aRtn
     */
    private void handlerReadLockStatus(BleReturn aRtn) {
        resultBean = new ResultBean();
        switch (aRtn.getContent().substring(0, 2)) {
            case "10":
                opLockId = aRtn.getContent().substring(18, 34);
                lockId = aRtn.getContent().substring(34, 50);
                tagNum = aRtn.getContent().substring(50, 52);
                time = aRtn.getContent().substring(52, 64);
                action = aRtn.getContent().substring(64, 66);
                lockType = aRtn.getContent().substring(66, 68);
                mLockStatus = aRtn.getContent().substring(68, 70);
                simId = aRtn.getContent().substring(74, 90);
                unknowNum = aRtn.getContent().substring(90, 108);

                // The object is whatever Convert.getBit builds from the single status byte at
                // digits 68..70, turned from hex text into a byte first.
                resultBean.setObj(Convert.getBit(Convert.hexStringToBytes(mLockStatus)[0]));
                resultBean.setRet(true);
                resultBean.setMsg("读取锁具状态成功");
                break;
            case "90":
                resultBean.setRet(false);
                resultBean.setMsg("校验错误");
                break;
            case "D0":
                resultBean.setRet(false);
                resultBean.setMsg("长度错误或命令错误");
                break;
            default:
                resultBean.setRet(false);
                resultBean.setMsg("读取锁具状态失败");
                break;
        }
        sdkMethodInterCallBack.getLockStateCallBack(resultBean);
        stopTimer();
    }

    /**
     * 校时解析
     */
    private void handlerCheckTime(BleReturn aRtn) {
        // Only the status byte is read, and success carries no object.
        resultBean = new ResultBean();
        switch (aRtn.getContent().substring(0, 2)) {
            case "10":
                resultBean.setRet(true);
                resultBean.setMsg("校时成功");
                break;
            case "90":
                resultBean.setRet(false);
                resultBean.setMsg("校验错误");
                break;
            case "D0":
                resultBean.setRet(false);
                resultBean.setMsg("长度错误或命令错误");
                break;
            default:
                resultBean.setRet(false);
                resultBean.setMsg("校时失败");
                break;
        }
        sdkMethodInterCallBack.setBleClockCallBack(resultBean);
        stopTimer();
    }

    /**
     * Two hex digits naming the next log page to request. "00" together with a short page means
     * the device returned no records. Nothing here resets it to "00" when a read ends; only the
     * setter can.
     */
    private String nextLogSerialNumber = "00";

    public void setNextLogSerialNumber(String nextLogSerialNumber) {
        this.nextLogSerialNumber = nextLogSerialNumber;
    }

    /**
     * Emits the value's bytes low byte first, two hex digits each. Example: 0x0102 gives "0201",
     * and 0 gives "00". It expects the non-negative 16-bit values parsed in the log handlers.
     */
    public static String decToHex(int dec) {
        // Zero needs this special case, because the loop below would not run and would leave the
        // string empty.
        String hex = dec == 0 ? "00" : "";
        while (dec != 0) {
            // toString yields a single digit for bytes below 16, so a zero is prefixed. For
            // example, 5 becomes "05" and 0x1A becomes "1a", in lowercase.
            String h = Integer.toString(dec & 0xff, 16);
            if ((h.length() & 0x1) == 1) {
                h = '0' + h;
            }
            hex = hex + h;
            dec = dec >> 8;
        }
        return hex;
    }

    /**
     * 锁具日志解析
     *
     * @param aRtn
     */
    private void handlerReadLockLog(BleReturn aRtn) {
        // Guards against an earlier setLogEntityList(null), so the appends below always have a
        // list.
        if (logEntityList == null) {
            logEntityList = new ArrayList<>();
        }
        resultBean = new ResultBean();
        switch (aRtn.getContent().substring(0, 2)) {
            case "11":
                // Digits 2..6 are a 16-bit length sent low byte first, and decToHex swaps it back.
                // "0300" parses to 768, which decToHex turns into "0003", which is 3, so the page
                // is short. "1000" gives 16, so paging continues.
                if (Integer.parseInt(decToHex(Integer.parseInt(aRtn.getContent().substring(2, 6), 16)), 16) < 4) {

                    // A short page while still expecting page "00" means the device holds no
                    // records. The list goes out as it is, with ret true.
                    if (nextLogSerialNumber.equals("00")) {
                        resultBean = new ResultBean();
                        resultBean.setObj(logEntityList);
                        resultBean.setMsg("无日志");
                        resultBean.setRet(true);
                        sdkMethodInterCallBack.readLogCallBack(resultBean);
                        stopTimer();
                        // This break leaves the whole switch, so the append and final report below
                        // are skipped.
                        break;
                    }
                    // A short page after earlier ones is the last page, so its records from digit
                    // 14 on are added and the full list is reported. transformationLockLog appends
                    // to logEntityList itself and returns an empty list, so this addAll adds no
                    // further entries.
                    logEntityList.addAll(transformationLockLog(aRtn.getContent().substring(14, aRtn.getContent().length())));
                    resultBean = new ResultBean();
                    resultBean.setObj(logEntityList);
                    resultBean.setMsg("获取日志成功");
                    resultBean.setRet(true);
                    sdkMethodInterCallBack.readLogCallBack(resultBean);
                    stopTimer();
                } else {
                    // When digits 8..10 read "AA", digits 6..8 give the page the device just sent,
                    // and that value replaces the local count before it is advanced.
                    if (aRtn.getContent().substring(8, 10).equals("AA")) {
                        nextLogSerialNumber = aRtn.getContent().substring(6, 8);
                    }
                    // Adds one in hex and left-pads to two lowercase digits, so "09" gives "0a"
                    // and "0f" gives "10".
                    String temNextLogSerialNumber = Integer.toHexString(Integer.parseInt(nextLogSerialNumber, 16) + 1);
                    nextLogSerialNumber = "00".substring(0, 2 - temNextLogSerialNumber.length()) + temNextLogSerialNumber;
                    logEntityList.addAll(transformationLockLog(aRtn.getContent().substring(14, aRtn.getContent().length())));
                    // After a timeout, the page just received is kept but no further page is
                    // requested.
                    if (!readLogTimeOut) {
                        // Strips the separators from the current time text, keeps 12 digits from
                        // index 2, then reverses them in two-digit pairs. For example,
                        // "240615102030" becomes "302010150624", which is the pair order
                        // handlerReadBleInfo reads back.
                        String timeStr = Convert.DateStrDealServerStr(new Date()).replace(" ", "").replace("-", "").replace(":", "").replace(".", "").substring(2, 14);
                        String timeTemp = timeStr.substring(10, 12) + timeStr.substring(8, 10) + timeStr.substring(6, 8) + timeStr.substring(4, 6) + timeStr.substring(2, 4) + timeStr.substring(0, 2);
                        // Write code 17 is 0x11, the same value as the reply code this case
                        // handles. The page number computed above is sent with the request.
                        baseSendCommand.write(17, ParamCommand.getInstance().readRecord(timeTemp, "0064746368696E61", nextLogSerialNumber));
                    }
                }
                break;
            // On each error reply, the pages collected so far are reported with ret false, so the
            // caller keeps partial results.
            case "91":
                resultBean.setRet(false);
                resultBean.setMsg("校验出错");
                if (logEntityList != null) {
                    resultBean.setObj(logEntityList);
                }
                sdkMethodInterCallBack.readLogCallBack(resultBean);
                stopTimer();
                break;
            case "D1":
                resultBean.setRet(false);
                resultBean.setMsg("平台不一致");
                if (logEntityList != null) {
                    resultBean.setObj(logEntityList);
                }
                sdkMethodInterCallBack.readLogCallBack(resultBean);
                stopTimer();
                break;
            default:
                resultBean.setRet(false);
                resultBean.setMsg("未知错误");
                if (logEntityList != null) {
                    resultBean.setObj(logEntityList);
                }
                sdkMethodInterCallBack.readLogCallBack(resultBean);
                stopTimer();
                break;
        }
    }

    /**
     * 钥匙日志解析
     *
     * @param aRtn
     */
    private void handlerReadKeyLog(BleReturn aRtn) {
        // Mirrors handlerReadLockLog but uses the key reply codes "16", "96" and "D6", records
        // that start at digit 12 instead of 14, and write code 22, which is 0x16.
        if (logEntityList == null) {
            logEntityList = new ArrayList<>();
        }
        resultBean = new ResultBean();
        switch (aRtn.getContent().substring(0, 2)) {
            case "16":
                // Uses the same byte-swapped length test as the lock case: a value under 4 marks
                // the last page, or no data at all when the page number is still "00".
                if (Integer.parseInt(decToHex(Integer.parseInt(aRtn.getContent().substring(2, 6), 16)), 16) < 4) {
                    if (nextLogSerialNumber.equals("00")) {
                        resultBean = new ResultBean();
                        resultBean.setObj(logEntityList);
                        resultBean.setMsg("无日志");
                        resultBean.setRet(true);
                        sdkMethodInterCallBack.readLogCallBack(resultBean);
                        stopTimer();
                        break;
                    }
                    // transformationKeyLog also writes straight into logEntityList and returns an
                    // empty list.
                    logEntityList.addAll(transformationKeyLog(aRtn.getContent().substring(12, aRtn.getContent().length())));
                    resultBean = new ResultBean();
                    resultBean.setObj(logEntityList);
                    resultBean.setMsg("获取日志成功");
                    resultBean.setRet(true);
                    sdkMethodInterCallBack.readLogCallBack(resultBean);
                    stopTimer();
                } else {
                    // Same page tracking as the lock case: an "AA" marker adopts the device's page
                    // number from digits 6..8, and the hex increment then pads to two digits.
                    if (aRtn.getContent().substring(8, 10).equals("AA")) {
                        nextLogSerialNumber = aRtn.getContent().substring(6, 8);
                    }
                    String temNextLogSerialNumber = Integer.toHexString(Integer.parseInt(nextLogSerialNumber, 16) + 1);
                    nextLogSerialNumber = "00".substring(0, 2 - temNextLogSerialNumber.length()) + temNextLogSerialNumber;
                    logEntityList.addAll(transformationKeyLog(aRtn.getContent().substring(12, aRtn.getContent().length())));
                    if (!readLogTimeOut) {
                        String timeStr = Convert.DateStrDealServerStr(new Date()).replace(" ", "").replace("-", "").replace(":", "").replace(".", "").substring(2, 14);
                        String timeTemp = timeStr.substring(10, 12) + timeStr.substring(8, 10) + timeStr.substring(6, 8) + timeStr.substring(4, 6) + timeStr.substring(2, 4) + timeStr.substring(0, 2);
                        baseSendCommand.write(22, ParamCommand.getInstance().readRecord(timeTemp, "0064746368696E61", nextLogSerialNumber));
                    }
                }
                break;
            case "96":
                resultBean.setRet(false);
                resultBean.setMsg("校验出错");
                if (logEntityList != null) {
                    resultBean.setObj(logEntityList);
                }
                sdkMethodInterCallBack.readLogCallBack(resultBean);
                stopTimer();
                break;
            case "D6":
                resultBean.setRet(false);
                resultBean.setMsg("平台不一致");
                if (logEntityList != null) {
                    resultBean.setObj(logEntityList);
                }
                sdkMethodInterCallBack.readLogCallBack(resultBean);
                stopTimer();
                break;
            default:
                resultBean.setRet(false);
                resultBean.setMsg("未知错误");
                if (logEntityList != null) {
                    resultBean.setObj(logEntityList);
                }
                sdkMethodInterCallBack.readLogCallBack(resultBean);
                stopTimer();
                break;
        }
    }

    /**
     * 解析钥匙日志数据
     *
     * @param sLog log数据点
     * @return 返回LogEntity集合类
     */
    private List<LogEntity> transformationKeyLog(String sLog) {

        // Each key record is 32 hex digits (16 bytes): result code at 0..2, yy MM dd HH mm at
        // 2..12, lock id at 12..28 and user id at 28..32.
        List<String> logStrs = parseKeyStr(sLog, 32);
        List<LogEntity> logs = new ArrayList<>();
        for (int i = 0; i < logStrs.size(); i++) {
            LogEntity logEntity = new LogEntity();
            logEntity.setLogType(LogType.KEY);
            logEntity.setLockId(logStrs.get(i).substring(12, 28));
            logEntity.setUserId(logStrs.get(i).substring(28, 32));
            // Only "01" counts as success; the E2, E3 and default branches all record a failure.
            switch (logStrs.get(i).substring(0, 2)) {
                case "01":
                    logEntity.setSuccess(true);
                    break;
                case "E2":
                    logEntity.setSuccess(false);
                    break;
                case "E3":
                    logEntity.setSuccess(false);
                    break;
                default:
                    logEntity.setSuccess(false);
                    break;
            }
            // The date has minute resolution. For example, record digits "2406151020" give
            // "2024-06-15 10:20:00.000".
            String tempTime = "20" + logStrs.get(i).substring(2, 4) + "-" + logStrs.get(i).substring(4, 6) + "-" + logStrs.get(i).substring(6, 8) + " " + logStrs.get(i).substring(8, 10) + ":" + logStrs.get(i).substring(10, 12) + ":00.000";
            logEntity.setActionDate(Convert.DateStrToDate(tempTime));

            // Entries go straight into logEntityList, so logs stays empty and is what the method
            // returns.
            logEntityList.add(logEntity);
        }
        return logs;
    }

    /**
     * 解析锁日志数据
     *
     * @param sLog log数据点
     * @return 返回LogEntity集合类
     */
    private List<LogEntity> transformationLockLog(String sLog) {
        // Each lock record is 14 hex digits (7 bytes): event code at 0..2, digits 2..4 not read,
        // then yy MM dd HH mm at 4..14.
        List<String> logStrs = parseLockStr(sLog, 14);
        List<LogEntity> logs = new ArrayList<>();

        for (int i = 0; i < logStrs.size(); i++) {
            LogEntity logEntity = new LogEntity();
            // Lock-format entries take KEY or BLE from bleType, except event "42", which the
            // switch below forces to KEY.
            if (bleType == BleType.BLE_KEY) {
                logEntity.setLogType(LogType.KEY);
            } else {
                logEntity.setLogType(LogType.BLE);
            }
            // The lock id comes from the lockId cached by an earlier info-type reply, or "" if
            // none was read. The user id is this handler's userId, not a value from the record.
            logEntity.setLockId(TextUtils.isEmpty(lockId) ? "" : lockId);
            logEntity.setUserId(userId);
            // Event "40" and any unlisted code count as failures; every other listed code counts
            // as success.
            switch (logStrs.get(i).substring(0, 2)) {
                case "20":
                    logEntity.setSuccess(true);
                    break;
                case "21":
                    logEntity.setSuccess(true);
                    break;
                case "30":
                    logEntity.setSuccess(true);
                    break;
                case "31":
                    logEntity.setSuccess(true);
                    break;
                case "40":
                    logEntity.setSuccess(false);
                    break;
                case "41":
                    logEntity.setSuccess(true);
                    break;
                case "42":
                    logEntity.setLogType(LogType.KEY);
                    logEntity.setSuccess(true);
                    break;
                case "50":
                    logEntity.setSuccess(true);
                    break;
                case "51":
                    logEntity.setSuccess(true);
                    break;
                case "71":
                    logEntity.setSuccess(true);
                    break;
                case "72":
                    logEntity.setSuccess(true);
                    break;
                case "73":
                    logEntity.setSuccess(true);
                    break;
                case "74":
                    logEntity.setSuccess(true);
                    break;
                default:
                    logEntity.setSuccess(false);
                    break;
            }
            // Same minute-resolution date as the key records but shifted two digits. For example,
            // "20002406151020" gives "2024-06-15 10:20:00.000".
            String tempTime = "20" + logStrs.get(i).substring(4, 6) + "-" + logStrs.get(i).substring(6, 8) + "-" + logStrs.get(i).substring(8, 10) + " " + logStrs.get(i).substring(10, 12) + ":" + logStrs.get(i).substring(12, 14) + ":00.000";
            logEntity.setActionDate(Convert.DateStrToDate(tempTime));
            logEntityList.add(logEntity);
        }
        return logs;
    }

    /**
     * 解析钥匙日志字符串
     *
     * @param tempStr 要解析的字符串
     * @param pos     每条日志的长度
     * @return 返回集合
     */
    private List<String> parseKeyStr(String tempStr, int pos) {
        List<String> strs = new ArrayList<String>();
        // Integer division drops a trailing partial record, so 100 digits at 32 per record yield 3
        // records and 4 leftover digits. A record made only of zeros is skipped.
        for (int i = 0; i < tempStr.length() / pos; i++) {
            if (tempStr.substring(i * pos, (i + 1) * pos).equals("00000000000000000000000000000000")) {
                continue;
            }
            strs.add(tempStr.substring(i * pos, (i + 1) * pos));
        }
        return strs;
    }

    /**
     * 解析锁点日志字符串
     *
     * @param tempStr 要解析的字符串
     * @param pos     每条日志的长度
     * @return 返回集合
     */
    private List<String> parseLockStr(String tempStr, int pos) {
        List<String> strs = new ArrayList<String>();
        // Same splitting for 14-digit lock records, so 100 digits yield 7 records and 2 leftover
        // digits. An all-zero record is skipped.
        for (int i = 0; i < tempStr.length() / pos; i++) {
            if (tempStr.substring(i * pos, (i + 1) * pos).equals("00000000000000")) {
                continue;
            }
            strs.add(tempStr.substring(i * pos, (i + 1) * pos));
        }
        return strs;
    }

    /**
     * 开门指令解析
     *
     * @param rett
     */
    private void handlerOpenLock(BleReturn rett) {
        resultBean = new ResultBean();
        switch (rett.getContent().substring(0, 2)) {
            // "52" is the final success: it is reported, the timer is stopped, and a second
            // open-door command is written with webNum and userId.
            case "52":
                resultBean.setRet(true);
                resultBean.setMsg("开门成功");
                methodName = MethodName.BLECONNECT;
                sdkMethodInterCallBack.openLockCallBack(resultBean);
                stopTimer();
                baseSendCommand.write(19, ParamCommand.getInstance().openDoor(webNum, userId, "A1A2A3A4A5A6A7A8", "00000000000000000000000000000000"));
                break;
            // "12" is an intermediate acknowledgement: the bean is filled but not reported, and
            // the timer keeps running while the next reply is awaited.
            case "12":
                resultBean.setRet(true);
                resultBean.setMsg("正确");
                break;
            case "92":
                resultBean.setRet(false);
                resultBean.setMsg("错误");
                sdkMethodInterCallBack.openLockCallBack(resultBean);
                stopTimer();
                break;
            case "D2":
                resultBean.setRet(false);
                resultBean.setMsg("长度错误或命令错误");
                sdkMethodInterCallBack.openLockCallBack(resultBean);
                stopTimer();
                break;
            case "F2":
                resultBean.setRet(false);
                resultBean.setMsg("平台不一致");
                sdkMethodInterCallBack.openLockCallBack(resultBean);
                stopTimer();
                break;
            // An unrecognised code stops the timer without any callback. methodName stays
            // OPENDOORO, so dealData does not call finish() either.
            default:
                stopTimer();
                break;
        }
    }

    /**
     * 日志读取超时返回数据
     */
    public void readLogTimeOut() {
        // Reports whatever pages arrived before the timeout. ret is true only when at least one
        // entry was collected, and the message marks the timeout either way.
        resultBean = new ResultBean();
        if (logEntityList.size() == 0) {
            resultBean.setRet(false);
        } else {
            resultBean.setRet(true);
        }
        resultBean.setMsg("日志获取超时");
        resultBean.setObj(logEntityList);
        sdkMethodInterCallBack.readLogCallBack(resultBean);
        stopTimer();
    }

    /**
     * The flag is only stored here: setRunning sets it and timeOut clears it, and nothing in this
     * class branches on it.
     */
    private boolean isRunning = false;
    BleHandleTimerOutListener bleHandleTimerOutListener;

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public void timeOut() {
        isRunning = false;
    }


    /**
     * Each handler branch that ends an exchange calls this. With no listener registered, it does
     * nothing.
     */
    public void stopTimer() {
        if (bleHandleTimerOutListener != null) {
            bleHandleTimerOutListener.timeOut(false);
        }
    }

    public void setBleHandleTimerOutListener(BleHandleTimerOutListener bleHandleTimerOutListener) {
        this.bleHandleTimerOutListener = bleHandleTimerOutListener;
    }
}
