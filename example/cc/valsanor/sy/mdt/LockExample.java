/*
 * Runs one session with a StandInDevice lock under Robolectric and prints each answer: connect,
 * read the lock code, read device info, open, read the log, then disconnect. Answers turns every
 * call BleBase makes on its callback into a queued pair of callback name and ResultBean. next()
 * blocks the test thread until a pair arrives, idling the main looper meanwhile so that posted
 * Bluetooth events can run. Each command is sent only after the answer to the one before has been
 * taken.
 */
package cc.valsanor.sy.mdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.bean.BleInfoEntity;
import cc.valsanor.blesdk.bean.LogEntity;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.sy.mdt.device.StandInDevice;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * How the module is started, against the stand-in lock: mvn -q test -Dtest=LockExample
 */
@RunWith(RobolectricTestRunner.class)
public class LockExample {

    /** The caller's side: every ResultBean that BleBase hands back, with the callback's name. */
    public static class Answers {
        /**
         * Filled from whatever thread BleBase calls back on and drained by next() on the test
         * thread, so a blocking, thread-safe queue is used; each entry is {method name, first
         * argument}.
         */
        private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
        /**
         * A dynamic proxy implements all the callbacks at once and only enqueues, so args[0] is
         * the ResultBean; every callback method is void, so the boolean from add is ignored.
         */
        public final SdkMethodInterCallBack callBack = (SdkMethodInterCallBack) Proxy.newProxyInstance(
                SdkMethodInterCallBack.class.getClassLoader(), new Class<?>[]{SdkMethodInterCallBack.class},
                (proxy, method, args) -> queue.add(new Object[]{method.getName(), args[0]}));

        /**
         * Idles the main looper until the next answer, at most 10 s; it must come through that
         * callback. BleBase resets its pending method only after the callback returns, on its send
         * thread, so the caller gives it a moment before the next command.
         */
        public ResultBean next(String callBackName) throws InterruptedException {
            // Wall-clock deadline of 10 s; each pass idles the looper and then polls for up to 50
            // ms, so there are about 200 passes at most.
            long end = System.currentTimeMillis() + 10000;
            Object[] answer = null;
            while (answer == null && System.currentTimeMillis() < end) {
                // Runs the main-looper tasks that are due now, such as the connection report the
                // device posts, so that answers depending on them can arrive.
                shadowOf(Looper.getMainLooper()).idle();
                answer = queue.poll(50, TimeUnit.MILLISECONDS);
            }
            // A missing answer, or one that came through another callback, fails the test and
            // names the expected callback.
            assertNotNull("no answer for " + callBackName, answer);
            assertEquals(callBackName, answer[0]);
            Thread.sleep(100);
            return (ResultBean) answer[1];
        }
    }

    private final Answers answers = new Answers();

    private void print(String callBackName) throws InterruptedException {
        ResultBean result = answers.next(callBackName);
        // getBleInfo answers with a BleInfoEntity, of which only the clock is shown; any other obj
        // is shown as it is.
        Object obj = result.getObj() instanceof BleInfoEntity ? ((BleInfoEntity) result.getObj()).getClock() : result.getObj();
        System.out.println(callBackName + ": ret=" + result.isRet() + " msg=" + result.getMsg()
                + " obj=" + (obj instanceof List ? ((List<?>) obj).size() + " entries" : obj));
        // readLog answers with a list of LogEntity; the count is printed first, then one line per
        // entry.
        if (obj instanceof List) {
            for (Object entry : (List<?>) obj) {
                LogEntity log = (LogEntity) entry;
                System.out.println("  " + log.getLogType() + " lock=" + log.getLockId() + " user=" + log.getUserId()
                        + " success=" + log.isSuccess() + " at " + log.getActionDate());
            }
        }
    }

    @Test
    public void run() throws InterruptedException {
        // Sends android.util.Log output under Robolectric to standard output.
        ShadowLog.stream = System.out;
        Application host = RuntimeEnvironment.getApplication();
        // Grants BLUETOOTH_CONNECT to the test application before any Bluetooth call is made.
        shadowOf(host).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A lock (key flag false) whose platform key equals the one passed to bleConnect below, so
        // the openLock request is accepted.
        StandInDevice lock = new StandInDevice("C0:FF:EE:00:00:01", false, "0011223344556677",
                "A1B2C3D4E5F60708", "0102030405060708");

        BleBase bleBase = new BleBase(answers.callBack);
        // Starts the connection; its result arrives only through bleConnectCallBack, which print
        // waits for.
        bleBase.bleConnect(lock.bluetoothDevice, host, lock.platformKey, "FFFF0A010101", "0001", false);
        print("bleConnectCallBack");
        bleBase.getLockCode();
        print("getLockCodeCallBack");
        bleBase.getBleInfo();
        print("getBleInfoCallBack");
        bleBase.openLock(lock.lockId, new Date(), new Date());
        print("openLockCallBack");
        // The open just done added one entry to the device's log, so this read returns at least
        // that entry.
        bleBase.readLog();
        print("readLogCallBack");
        bleBase.disConnect();
        print("disConnectCallBack");
    }
}
