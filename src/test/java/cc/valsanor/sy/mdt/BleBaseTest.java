/*
 * Drives BleBase through every command the way a caller would, with a StandInDevice answering over
 * Robolectric's Bluetooth shadows, and checks the ret, msg and obj each callback receives. Each
 * test gets its own BleBase and Answers queue, and every command waits for its answer before the
 * next one is sent. Timeouts are brought about by lowering the device's answersLeft and then
 * advancing the main looper's clock, which lets BleBase's timeouts on that looper fire.
 */
package cc.valsanor.sy.mdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cc.valsanor.blesdk.bean.BleInfoEntity;
import cc.valsanor.blesdk.bean.LogEntity;
import cc.valsanor.blesdk.bean.LogType;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.sy.mdt.device.StandInDevice;

import java.time.Duration;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job through BleBase as a caller uses it, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class BleBaseTest {
    /**
     * The platform key given at connect; a device holding a different one refuses to open.
     */
    private static final String PLATFORM_KEY = "0011223344556677";
    /**
     * The device id; a key answers getKeyCode with it.
     */
    private static final String ID = "A1B2C3D4E5F60708";
    /**
     * The lock id; a lock answers getLockCode with it, and it appears in log entries.
     */
    private static final String LOCK_ID = "0102030405060708";

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty queue and a
     * fresh BleBase.
     */
    private final LockExample.Answers answers = new LockExample.Answers();
    private final BleBase bleBase = new BleBase(answers.callBack);

    /**
     * Connects to a new key or lock, whose own platform key may differ from PLATFORM_KEY, and
     * requires the connection to succeed.
     */
    private StandInDevice connect(boolean key, String devicePlatformKey) throws InterruptedException {
        StandInDevice device = new StandInDevice("C0:FF:EE:00:00:01", key, devicePlatformKey, ID, LOCK_ID);
        bleBase.bleConnect(device.bluetoothDevice, RuntimeEnvironment.getApplication(), PLATFORM_KEY, "FFFF0A010101", "0001", key);
        assertResult(true, "蓝牙连接成功", "bleConnectCallBack");
        return device;
    }

    /**
     * Takes the next answer, requires it to come through callBackName, and checks msg before ret
     * so that a mismatch shows the message.
     */
    private ResultBean assertResult(boolean ret, String msg, String callBackName) throws InterruptedException {
        ResultBean result = answers.next(callBackName);
        assertEquals(msg, result.getMsg());
        assertEquals(ret, result.isRet());
        return result;
    }

    @Test
    public void connectRefusesWhatItCannotUseAndDisconnects() throws InterruptedException {
        // A command sent before any connection is answered on bleConnectCallBack, not on its own
        // callback.
        bleBase.getLockCode();
        assertResult(false, "蓝牙通信异常", "bleConnectCallBack");
        bleBase.bleConnect(null, RuntimeEnvironment.getApplication(), PLATFORM_KEY, "FFFF0A010101", "0001", false);
        assertResult(false, "bleDevice cannot be null", "bleConnectCallBack");
        StandInDevice lock = new StandInDevice("C0:FF:EE:00:00:02", false, PLATFORM_KEY, ID, LOCK_ID);
        // A null secretLock is refused through bleConnectCallBack.
        bleBase.bleConnect(lock.bluetoothDevice, RuntimeEnvironment.getApplication(), PLATFORM_KEY, null, "0001", false);
        assertResult(false, "禁止连接的参数有空值", "bleConnectCallBack");

        connect(false, PLATFORM_KEY);
        bleBase.disConnect();
        assertResult(true, "蓝牙断开", "disConnectCallBack");
        // After disConnect, commands fail again as they did before connecting.
        bleBase.getLockState();
        assertResult(false, "蓝牙通信异常", "bleConnectCallBack");

        StandInDevice silent = new StandInDevice("C0:FF:EE:00:00:03", false, PLATFORM_KEY, ID, LOCK_ID);
        // With answersLeft at 0 the device hides its services, so the connection never completes.
        silent.answersLeft = 0;
        bleBase.bleConnect(silent.bluetoothDevice, RuntimeEnvironment.getApplication(), PLATFORM_KEY, "FFFF0A010101", "0001", false);
        // Advancing the looper by 10 s lets BleBase give up; the failure arrives on
        // bleConnectCallBack with ret false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertResult(false, "蓝牙断开", "bleConnectCallBack");
    }

    @Test
    public void lockAnswersWithItsOwnCodesAndState() throws InterruptedException {
        // lockStatus 0x05 is set on the connected device; the state read below returns it as eight
        // bits, 00000101.
        connect(false, PLATFORM_KEY).lockStatus = 0x05;
        bleBase.getLockCode();
        // obj is the lock id as a hex String.
        assertEquals(LOCK_ID, assertResult(true, "获取锁具Id成功", "getLockCodeCallBack").getObj());
        bleBase.initLockCode(LOCK_ID);
        assertEquals(LOCK_ID, assertResult(true, "初始化编码成功", "initLockCodeCallBack").getObj());
        bleBase.getLockState();
        assertEquals("00000101", assertResult(true, "读取锁具状态成功", "getLockStateCallBack").getObj());
        bleBase.getKeyCode();
        // The key-only commands fail on a lock, each through its own callback.
        assertResult(false, "不支持获取钥匙id", "getKeyCodeCallBack");
        bleBase.initKey();
        assertResult(false, "不支持初始化钥匙", "initKeyCallBack");
    }

    @Test
    public void keyAnswersWithItsId() throws InterruptedException {
        connect(true, PLATFORM_KEY);
        bleBase.getKeyCode();
        // On a key the same commands succeed; getKeyCode's obj is the device id.
        assertEquals(ID, assertResult(true, "获取钥匙id成功", "getKeyCodeCallBack").getObj());
        bleBase.initKey();
        assertResult(true, "初始化钥匙成功", "initKeyCallBack");
    }

    @Test
    public void lengthErrorRepliesAreFailures() throws InterruptedException {
        // A 7-byte platform key makes the 0x10 request too short, and the device answers 0xD0.
        StandInDevice key = new StandInDevice("C0:FF:EE:00:00:04", true, PLATFORM_KEY, ID, LOCK_ID);
        // The 14-digit key does not stop the connection from succeeding.
        bleBase.bleConnect(key.bluetoothDevice, RuntimeEnvironment.getApplication(), "00112233445566", "FFFF0A010101", "0001", true);
        assertResult(true, "蓝牙连接成功", "bleConnectCallBack");
        // Each command below gets the reply the device gives only to a wrongly sized 0x10 request,
        // so each of them sends that request.
        bleBase.setBleClock(new Date());
        assertResult(false, "长度错误或命令错误", "setBleClockCallBack");
        bleBase.getKeyCode();
        assertResult(false, "长度错误或命令错误", "getKeyCodeCallBack");
        bleBase.getBleInfo();
        assertResult(false, "长度错误或命令错误", "getBleInfoCallBack");
        bleBase.getLockCode();
        assertResult(false, "长度错误或命令错误", "getLockCodeCallBack");
        bleBase.getLockState();
        assertResult(false, "长度错误或命令错误", "getLockStateCallBack");
        bleBase.initLockCode(LOCK_ID);
        assertResult(false, "长度错误或命令错误", "initLockCodeCallBack");
    }

    @Test
    public void clockIsSetAndReadBack() throws InterruptedException {
        StandInDevice lock = connect(false, PLATFORM_KEY);
        // GregorianCalendar counts months from 0, so 2 is March.
        Date date = new GregorianCalendar(2024, 2, 15, 12, 34, 56).getTime();
        bleBase.setBleClock(date);
        assertResult(true, "校时成功", "setBleClockCallBack");
        // The device keeps the time it was sent; the dates are equal because this one has whole
        // seconds and no milliseconds.
        assertEquals(date, lock.clock);

        // Cut to the whole second, because the clock comes back without milliseconds.
        long before = System.currentTimeMillis() / 1000 * 1000;
        bleBase.getBleInfo();
        Date clock = ((BleInfoEntity) assertResult(true, "获取设备信息成功", "getBleInfoCallBack").getObj()).getClock();
        // The date set above does not come back: the 0x10 request that getBleInfo sends carries
        // the current time, which the device takes as its clock before replying.
        assertTrue(clock + " not now", clock.getTime() >= before && clock.getTime() <= System.currentTimeMillis());
    }

    @Test
    public void openLockNeedsThePlatformKey() throws InterruptedException {
        StandInDevice lock = connect(false, PLATFORM_KEY);
        bleBase.openLock(LOCK_ID, new Date(), new Date());
        // With a matching platform key the lock opens and records one log entry.
        assertResult(true, "开门成功", "openLockCallBack");
        assertEquals(1, lock.log.size());

        StandInDevice other = connect(false, "8877665544332211");
        bleBase.openLock(LOCK_ID, new Date(), new Date());
        // A device holding another platform key refuses and records nothing.
        assertResult(false, "平台不一致", "openLockCallBack");
        assertEquals(List.of(), other.log);

        StandInDevice key = connect(true, PLATFORM_KEY);
        bleBase.openLock("1112131415161718", new Date(), new Date());
        assertResult(true, "开门成功", "openLockCallBack");
        // On a key, the lock code passed in is stored in the entry after a 2-digit prefix and the
        // 10-digit time, at hex offsets 12 to 28.
        assertEquals("1112131415161718", key.log.get(0).substring(12, 28));
    }

    @Test
    public void tasksAndLogRemovalAreRefused() throws InterruptedException {
        connect(true, PLATFORM_KEY);
        bleBase.setTask(List.of(LOCK_ID), List.of("01"), new Date(), new Date(), 60);
        // Both fail on a key, each through its own callback.
        assertResult(false, "暂不支持任务下发", "setTaskCallBack");
        bleBase.removeLog();
        assertResult(false, "日志读取后才会被清除", "removeLogCallBack");
    }

    @SuppressWarnings("unchecked")
    private List<LogEntity> readLog(String msg) throws InterruptedException {
        bleBase.readLog();
        return (List<LogEntity>) assertResult(true, msg, "readLogCallBack").getObj();
    }

    @Test
    public void lockLogComesBackWholeOverPagesAndThenIsEmpty() throws InterruptedException {
        StandInDevice lock = connect(false, PLATFORM_KEY);
        // The lock's entries hold no lock id, yet LOCK_ID is expected on them below; getLockCode
        // is run first and its answer thrown away.
        bleBase.getLockCode();
        answers.next("getLockCodeCallBack");
        for (int minute = 0; minute < 6; minute++) {
            // Six 7-byte entries for minutes 0 to 5: a first byte of 20 for the five expected to
            // succeed and 40 for the last, a zero byte, then yyMMddHHmm; at four a page this takes
            // two pages.
            lock.log.add((minute == 5 ? "40" : "20") + "00" + "24031512" + String.format("%02d", minute));
        }
        List<LogEntity> logs = readLog("获取日志成功");
        assertEquals(6, logs.size());
        assertTrue(logs.get(0).isSuccess());
        LogEntity last = logs.get(5);
        assertFalse(last.isSuccess());
        assertEquals(new GregorianCalendar(2024, 2, 15, 12, 5).getTime(), last.getActionDate());
        assertEquals(List.of(LogType.BLE, LOCK_ID, "0001"), List.of(last.getLogType(), last.getLockId(), last.getUserId()));
        // Sending the last page emptied the device's log, so a second read returns an empty list.
        assertEquals(List.of(), lock.log);

        assertEquals(List.of(), readLog("无日志"));
    }

    @Test
    public void keyLogComesBackWholeOverPages() throws InterruptedException {
        StandInDevice key = connect(true, PLATFORM_KEY);
        for (int minute = 0; minute < 5; minute++) {
            // Five 16-byte key entries: a first byte (E2 on the last, which is expected to fail),
            // yyMMddHHmm, the lock id, and a 4-digit user id 000n.
            key.log.add((minute == 4 ? "E2" : "01") + "24031512" + String.format("%02d", minute) + LOCK_ID + "000" + minute);
        }
        List<LogEntity> logs = readLog("获取日志成功");
        assertEquals(5, logs.size());
        assertTrue(logs.get(0).isSuccess());
        LogEntity last = logs.get(4);
        assertFalse(last.isSuccess());
        assertEquals(new GregorianCalendar(2024, 2, 15, 12, 4).getTime(), last.getActionDate());
        // For a key, userId is taken from the entry's last four digits, not from the connect
        // argument.
        assertEquals(List.of(LogType.KEY, LOCK_ID, "0004"), List.of(last.getLogType(), last.getLockId(), last.getUserId()));
    }

    @Test
    public void logReadThatFallsSilentGivesThePagesThatArrived() throws InterruptedException {
        StandInDevice lock = connect(false, PLATFORM_KEY);
        for (int minute = 0; minute < 6; minute++) {
            lock.log.add("2000240315120" + minute);
        }
        // The device answers one more request, the first page of four entries, and then falls
        // silent.
        lock.answersLeft = 1;
        bleBase.readLog();
        // The first page is answered, the request for the second goes unanswered.
        for (long end = System.currentTimeMillis() + 5000; lock.answersLeft >= 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Advancing 5 s fires the read's timeout; BleBase still reports ret true with the four
        // entries of the page that did arrive.
        assertEquals(4, ((List<?>) assertResult(true, "日志获取超时", "readLogCallBack").getObj()).size());
    }

    @Test
    public void silenceTimesOutAndAnUnaskedDropIsReported() throws InterruptedException {
        StandInDevice key = connect(true, PLATFORM_KEY);
        // From here on the key answers nothing, and each command fails after at most 5 s of looper
        // time.
        key.answersLeft = 0;
        bleBase.getLockCode();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertResult(false, "操作超时", "getLockCodeCallBack");
        bleBase.getKeyCode();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertResult(false, "操作超时", "getKeyCodeCallBack");
        bleBase.setBleClock(new Date());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertResult(false, "操作超时", "setBleClockCallBack");
        // drop() reports a disconnection the SDK did not ask for; it arrives on
        // bleConnectCallBack, not on disConnectCallBack.
        key.drop();
        assertResult(false, "蓝牙断开", "bleConnectCallBack");
    }
}
