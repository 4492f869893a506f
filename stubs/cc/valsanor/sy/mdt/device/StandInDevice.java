package cc.valsanor.sy.mdt.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import cc.valsanor.sy.mdt.utils.CRC16;
import cc.valsanor.sy.mdt.utils.Convert;
import cc.valsanor.sy.mdt.utils.publicOperate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN for an MDT lock or key, which is not here: one device on Robolectric's Bluetooth
 * shadows. It offers the MDT GATT service, takes the frames that the SDK writes to RX and answers
 * with notifications on TX, from what it holds: its platform key, id, lock id, clock, lock status
 * and log. It is no model of the real firmware.
 */
public class StandInDevice {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The clock travels as BCD digits, seconds first and year last. */
    static final String CLOCK_ORDER = "ssmmHHddMMyy";
    /** Log entries a page. */
    static final int PAGE = 4;

    public final BluetoothDevice bluetoothDevice;
    public final boolean key;
    public final String platformKey;
    public final String id;
    public final String lockId;
    public volatile Date clock = new Date();
    public volatile int lockStatus;
    /** Entries as hex: a lock's 7 bytes, a key's 16. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * Requests that it still answers; each request counts it down, and at 0 it falls silent and
     * its services go unfound.
     */
    public volatile int answersLeft = Integer.MAX_VALUE;

    private final String address;
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdkCallback;
    private BluetoothGattCharacteristic tx;
    private byte[] pieces = new byte[0];

    public StandInDevice(String address, boolean key, String platformKey, String id, String lockId) {
        this.address = address;
        this.key = key;
        this.platformKey = platformKey;
        this.id = id;
        this.lockId = lockId;
        bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        gatt = newGatt;
        sdkCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                sdkCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                if (answersLeft > 0) {
                    sdkCallback.onServicesDiscovered(g, status);
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                sdkCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                sdkCallback.onCharacteristicWrite(g, characteristic, status);
                receive(characteristic.getValue());
            }
        });
        // Android reports the connection later, once connectGatt has returned.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    /** The link drops without the SDK asking. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** One 20-byte write: a whole frame after 0x80, or a piece after 1, 2, ... and 0x80 on the last. */
    private synchronized void receive(byte[] write) {
        pieces = publicOperate.linkByteArray(pieces, Arrays.copyOfRange(write, 1, write.length));
        if (write[0] != (byte) 0x80) {
            return;
        }
        byte[] frame = pieces;
        pieces = new byte[0];
        if (answersLeft-- <= 0) {
            return;
        }
        // The last write is zero-padded and carries no length: the frame ends where the CRC last matches.
        int end = -1;
        for (int e = frame.length - 2; e >= 2 && end < 0; e--) {
            if (crc(Arrays.copyOf(frame, e)) == Convert.bytesToInt(Arrays.copyOfRange(frame, e, e + 2))) {
                end = e;
            }
        }
        answer(frame[1] & 0xFF, end < 0 ? null : Convert.bytesToHexString(Arrays.copyOfRange(frame, 2, end)));
    }

    /** Answers a request; content is null when its CRC does not match. */
    private void answer(int code, String content) {
        if (code == 0x13) {
            // It follows an opening and gets no answer.
            return;
        }
        if (content == null) {
            // A bad CRC: 0x90, 0x91, 0x92 or 0x96.
            send(code | 0x80, "");
            return;
        }
        switch (code) {
            case 0x10:
                if (content.length() != 30) {
                    send(0xD0, "");
                } else {
                    clock = parse(content.substring(0, 12), CLOCK_ORDER);
                    send(0x10, status());
                }
                break;
            case 0x12:
                if (!content.substring(0, 16).equalsIgnoreCase(platformKey)) {
                    send(0xF2, "");
                } else {
                    send(0x12, "");
                    send(0x52, "");
                    String now = new SimpleDateFormat("yyMMddHHmm").format(new Date());
                    log.add(key ? "01" + now + content.substring(20, 36) + content.substring(16, 20) : "2000" + now);
                }
                break;
            case 0x11:
            case 0x16:
                sendLogPage(code, Integer.parseInt(content.substring(content.length() - 2), 16));
                break;
            default:
                break;
        }
    }

    /**
     * A log page (0x11 for a lock, 0x16 for a key): its length figure (the entries' bytes, low
     * byte first; 0 once no entry is left), the page number, "AA", a spare byte or two,
     * then up to PAGE entries. Once the last entry has gone out, the log is empty.
     */
    private void sendLogPage(int code, int page) {
        String body = String.join("", log.subList(Math.min(page * PAGE, log.size()), Math.min(page * PAGE + PAGE, log.size())));
        if (page * PAGE + PAGE >= log.size()) {
            log.clear();
        }
        send(code, String.format("%02X00%02XAA", body.length() / 2, page) + (key ? "00" : "0000") + body);
    }

    /** The 54-byte status that answers 0x10, after its code. */
    private String status() {
        return "00".repeat(8) + id + lockId + "00" + new SimpleDateFormat(CLOCK_ORDER).format(clock)
                + "0000" + String.format("%02X", lockStatus) + "0000" + "00".repeat(8) + "00".repeat(9);
    }

    /** Sends 0x7E, code, payload and CRC as 19-byte pieces after 1, 2, ... and 0x80 on the last, unpadded. */
    private void send(int code, String payload) {
        byte[] frame = Convert.hexStringToBytes(String.format("7E%02X", code) + payload + "0000");
        int crc = crc(Arrays.copyOf(frame, frame.length - 2));
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        for (int from = 0, piece = 1; from < frame.length; from += 19, piece++) {
            byte[] chunk = new byte[Math.min(19, frame.length - from) + 1];
            chunk[0] = (byte) (from + 19 >= frame.length ? 0x80 : piece);
            System.arraycopy(frame, from, chunk, 1, chunk.length - 1);
            tx.setValue(chunk);
            sdkCallback.onCharacteristicChanged(gatt, tx);
        }
    }

    private static int crc(byte[] bytes) {
        return CRC16.GetModBusCRC(Convert.bytesToHexString(bytes));
    }

    static Date parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
