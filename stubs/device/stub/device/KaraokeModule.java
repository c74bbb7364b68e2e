/*
 * Stand-in for the karaoke module that the visit screen talks to over Bluetooth LE; the real
 * module is a device and did not come with the app. It lives on Robolectric's Bluetooth shadows:
 * it advertises as "KY_BLE-..." to every LE scan, accepts the GATT connection with the write
 * characteristic 6e400002-... and the notify characteristic 6e400003-... (with its CCCD), takes the
 * app's 20-byte writes, reassembles each packet (32-byte header, payload length at [12..15], payload
 * padded to 16, 4 trailing bytes) and answers with notification frames built the same way, each
 * starting on a notification boundary. Packets are plain, as the kyauth-jni stand-in makes them.
 * A write that starts no packet (a packet starts with 0), such as the BLE test screen's text, is
 * echoed back as it came, in one notification.
 * It keeps its own state: a multi-room module (up to 90 rooms) or a single module with a firmware
 * version, the key tables it is sent, its log records and a firmware upload.
 */
package stub.device;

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

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class KaraokeModule {
    public static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The module's own secrets: the key that wraps a key-store header, and its key table. */
    static final byte[] LINK_KEY = "KY-MODULE-LINK-K".getBytes(StandardCharsets.US_ASCII);
    static final byte[][] KEY_TABLE = {"KY-KEYTABLE-V0-0".getBytes(StandardCharsets.US_ASCII),
            "KY-KEYTABLE-V1-1".getBytes(StandardCharsets.US_ASCII)};
    static final byte[] MODULE_ID = "KYMOD-0000000001".getBytes(StandardCharsets.US_ASCII);

    /** One room: 40 bytes on the wire (room, status, auth BE, serial 16, checkRom, uuid 16). */
    public static final class Room {
        public int number;
        public int status;
        public int auth;
        public byte[] serial = new byte[16];
        public int checkRom;
        public byte[] uuid = new byte[16];

        void write(byte[] out, int at) {
            out[at] = (byte) number;
            out[at + 1] = (byte) status;
            out[at + 2] = (byte) (auth >> 8);
            out[at + 3] = (byte) auth;
            System.arraycopy(serial, 0, out, at + 4, 16);
            out[at + 20] = (byte) checkRom;
            System.arraycopy(uuid, 0, out, at + 21, 16);
        }
    }

    public final boolean single;
    public final List<Room> rooms = new ArrayList<>();
    /** Program version (multi-room, 0x60) or firmware version (single module, 0x61). */
    public volatile String version;
    /** Answers 0x98 to the list read. */
    public volatile boolean failList;
    /** Answers 0x89 to the apply request. */
    public volatile boolean refuse;
    /** False: it advertises but never answers the connection. */
    public volatile boolean acceptsConnection = true;
    /** Stores uploaded firmware wrongly, so that its checksum test fails. */
    public volatile boolean damaged;
    /** Log records (80 bytes each), newest last; the module keeps 8. */
    public final List<byte[]> records = new ArrayList<>();
    /** Writes that started no packet, as they came. */
    public final List<byte[]> plain = new ArrayList<>();

    public final String name = "KY_BLE-0001";
    public final String address = "00:11:22:33:44:55";
    private BluetoothDevice device;
    private ScheduledExecutorService air;
    private final Set<BluetoothAdapter.LeScanCallback> served = new HashSet<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private volatile boolean notifying;
    private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();

    // apply state
    private Room[] table;
    private int tableCount;
    private final List<Integer> pending = new ArrayList<>();
    private int[] pendingAuth = new int[90];
    private int unlocked = -1;
    // firmware upload state
    private int uploadSize;
    private int uploadSum;
    private String uploadVersion;
    private ByteArrayOutputStream upload;

    private KaraokeModule(boolean single, String version) {
        this.single = single;
        this.version = version;
    }

    /** A multi-room module with the given auth number per room (rooms 1, 2, ...). */
    public static KaraokeModule multiRoom(String version, int... auths) {
        KaraokeModule m = new KaraokeModule(false, version);
        for (int i = 0; i < auths.length; i++) m.rooms.add(room(i + 1, auths[i]));
        return m;
    }

    /** A single module (one room) with its firmware version. */
    public static KaraokeModule single(String firmware, int auth) {
        KaraokeModule m = new KaraokeModule(true, firmware);
        m.rooms.add(room(1, auth));
        return m;
    }

    private static Room room(int number, int auth) {
        Room r = new Room();
        r.number = number;
        r.auth = auth;
        r.checkRom = 1;
        byte[] s = String.format("SN%014d", number).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(s, 0, r.serial, 0, 16);
        byte[] u = String.format("UU%014d", number).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(u, 0, r.uuid, 0, 16);
        return r;
    }

    /** Switches the module on: it advertises to LE scans until powerOff. */
    public void powerOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        air = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "module-air");
            t.setDaemon(true);
            return t;
        });
        Handler main = new Handler(Looper.getMainLooper());
        air.scheduleWithFixedDelay(() -> main.post(() -> advertise(adapter)), 0, 50, TimeUnit.MILLISECONDS);
    }

    public void powerOff() {
        if (air != null) air.shutdownNow();
        if (device != null) shadowOf(device).setGattConnectionInterceptor(null);
    }

    private void advertise(BluetoothAdapter adapter) {
        Set<BluetoothAdapter.LeScanCallback> scanning = new HashSet<>(shadowOf(adapter).getLeScanCallbacks());
        served.retainAll(scanning);
        for (BluetoothAdapter.LeScanCallback cb : scanning) {
            if (served.add(cb)) cb.onLeScan(device, -60, new byte[0]);
        }
    }

    /** A central opened a GATT connection to this module (runs inside connectGatt). */
    private void connected(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        gatt = g;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        if (!acceptsConnection) return;
        // after connectGatt has returned to the app
        new Handler(Looper.getMainLooper()).post(() -> air.execute(() -> shadow.notifyConnection(address)));
    }

    /** Stands between the app's callback and the shadow: the app hears the module on the air thread. */
    private final class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            later(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CCCD)) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            later(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().equals(WRITE)) received(c.getValue());
            later(() -> app.onCharacteristicWrite(g, c, status));
        }
    }

    /** Runs on the air thread; a module switched off does nothing. */
    private void later(Runnable r) {
        if (!air.isShutdown()) air.execute(r);
    }

    /** Bytes written by the app; every complete packet is handled on the air thread. */
    private synchronized void received(byte[] chunk) {
        inbox.write(chunk, 0, chunk.length);
        byte[] in = inbox.toByteArray();
        int at = 0;
        while (true) {
            if (in.length - at >= 11 && new String(in, at, 7, StandardCharsets.US_ASCII).equals("CONNECT")) {
                at += 11;
                continue;
            }
            if (in.length > at && in[at] != 0) {
                byte[] text = Arrays.copyOfRange(in, at, in.length);
                plain.add(text);
                at = in.length;
                later(() -> echo(text));
                break;
            }
            if (in.length - at < 32) break;
            int len = int32(in, at + 12);
            int total = 32 + (len + 15) / 16 * 16 + 4;
            if (in.length - at < total) break;
            byte cmd = in[at + 1];
            byte[] payload = Arrays.copyOfRange(in, at + 32, at + 32 + len);
            at += total;
            later(() -> handle(cmd, payload));
        }
        inbox.reset();
        inbox.write(in, at, in.length - at);
    }

    private void handle(byte cmd, byte[] p) {
        int c = cmd & 0xFF;
        switch (c) {
            case 0x80: {
                byte[] key = new byte[16];
                new java.util.Random().nextBytes(key);
                send(0x80, 0, key);
                break;
            }
            case 0x61:
                send(single ? 0x61 : 0x60, single ? 1 : 0, Arrays.copyOf(version.getBytes(StandardCharsets.US_ASCII), 10));
                break;
            case 0x62: {
                byte[] item = new byte[40];
                rooms.get(0).write(item, 0);
                send(0x62, 0, item);
                break;
            }
            case 0x90:
                send(failList ? 0x98 : 0x90, 0, new byte[0]);
                break;
            case 0x91: case 0x92: case 0x93: case 0x94: case 0x95: case 0x96: {
                int k = c - 0x91, from = 15 * k, head = k == 0 ? 4 : 0;
                if (from >= rooms.size()) {
                    send(0x97, 0, new byte[0]);
                    break;
                }
                byte[] out = new byte[head + 600];
                if (k == 0) {
                    out[0] = (byte) rooms.size();
                    out[1] = 'K';
                    out[2] = 'Y';
                    out[3] = 1;
                }
                for (int i = from; i < Math.min(from + 15, rooms.size()); i++) rooms.get(i).write(out, head + (i - from) * 40);
                send(c, 0, out);
                break;
            }
            case 0x8d:
                send(0x8e, 0, new byte[0]);
                break;
            case 0x8a:
                send(0x8a, 0, MODULE_ID);
                break;
            case 0x40:
                table = new Room[90];
                tableCount = 0;
                send(0x40, 0, new byte[0]);
                break;
            case 0x41: case 0x42: case 0x43: case 0x44: case 0x45: case 0x46: {
                int k = c - 0x41, head = k == 0 ? 4 : 0;
                if (k == 0) tableCount = p[0];
                for (int i = 0; head + i * 40 + 40 <= p.length && i < 15; i++) table[15 * k + i] = item(p, head + i * 40);
                send(c == 0x46 ? 0x47 : c, 0, new byte[0]);
                break;
            }
            case 0x47:
                // the table is complete; the app does not wait for an answer
                pending.clear();
                for (int i = 0; i < tableCount && i < rooms.size(); i++) {
                    if (table[i] != null && table[i].auth > rooms.get(i).auth) {
                        pending.add(i);
                        pendingAuth[i] = table[i].auth;
                    }
                }
                break;
            case 0x54:
                unlocked = keyStoreRecord(p);
                send(unlocked >= 0 ? 0x54 : 0x89, 0, new byte[0]);
                break;
            case 0x30: {
                Room r = item(p, 0);
                boolean ok = r.auth == unlocked && r.auth > rooms.get(0).auth;
                pending.clear();
                if (ok) {
                    pending.add(0);
                    pendingAuth[0] = r.auth;
                }
                send(ok ? 0x30 : 0x89, 0, new byte[0]);
                break;
            }
            case 0x8b:
                apply(p);
                break;
            case 0x87: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (byte[] rec : records) out.write(rec, 0, 80);
                send(0x87, 0, out.toByteArray());
                break;
            }
            case 0x64:
                uploadSize = int32(p, 0);
                uploadSum = int32(p, 4);
                uploadVersion = new String(p, 8, 10, StandardCharsets.US_ASCII);
                upload = new ByteArrayOutputStream();
                send(0x64, 0, new byte[0]);
                break;
            case 0x65:
            case 0x66: {
                if (upload == null) break;
                if (damaged && upload.size() == 0) p[0] ^= 0x5A;
                upload.write(p, 0, p.length);
                if (c == 0x65) {
                    send(0x65, 0, new byte[0]);
                    break;
                }
                int sum = 0;
                for (byte b : upload.toByteArray()) sum += b;
                boolean ok = upload.size() == uploadSize && sum == uploadSum;
                if (ok) version = uploadVersion;
                upload = null;
                send(ok ? 0x86 : 0x85, 0, new byte[0]);
                break;
            }
            default:
                break;
        }
    }

    /** 0x8b: reports one applied room a request (0x8b), then the end (0x8c); 0x89 when refusing. */
    private void apply(byte[] request) {
        if (refuse) {
            pending.clear();
            send(0x89, 0, new byte[0]);
            return;
        }
        if (pending.isEmpty()) {
            send(0x8c, 0, new byte[0]);
            return;
        }
        int i = pending.remove(0);
        Room r = rooms.get(i);
        int before = r.auth;
        r.auth = pendingAuth[i];
        r.status = 0x05;
        byte[] rec = new byte[80];
        System.arraycopy(request, 0, rec, 0, 38);
        System.arraycopy(MODULE_ID, 0, rec, 38, 16);
        putInt(rec, 54, before);
        putInt(rec, 58, r.auth);
        putInt(rec, 62, r.auth - before);
        putInt(rec, 66, r.status);
        rec[70] = (byte) r.checkRom;
        records.add(rec);
        if (records.size() > 8) records.remove(0);
        if (single) {
            send(0x8c, 0, new byte[0]);
            return;
        }
        byte[] out = new byte[16];
        out[0] = (byte) i;
        out[1] = 0x05;
        System.arraycopy(MODULE_ID, 0, out, 4, 10);
        send(0x8b, 0, out);
    }

    /** The auth number a 0x54 key-store record unlocks, or -1 when the record is not genuine. */
    private static int keyStoreRecord(byte[] p) {
        try {
            byte[] head = aes(Cipher.DECRYPT_MODE, Arrays.copyOf(p, 32), LINK_KEY);
            if (head[0] != 'K' || head[1] != 'Y' || head[2] != 'S' || head[3] != 'W') return -1;
            if (head[4] < 0 || head[4] >= KEY_TABLE.length) return -1;
            byte[] key = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(head, 6, 22), KEY_TABLE[head[4]]);
            byte[] record = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(p, 32, 576), key);
            return (record[0] & 0xFF) | (record[1] & 0xFF) << 8;
        } catch (Exception e) {
            return -1;
        }
    }

    static byte[] aes(int mode, byte[] in, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(in);
    }

    private static Room item(byte[] p, int at) {
        Room r = new Room();
        r.number = p[at];
        r.status = p[at + 1];
        r.auth = (p[at + 2] & 0xFF) << 8 | p[at + 3] & 0xFF;
        System.arraycopy(p, at + 4, r.serial, 0, 16);
        r.checkRom = p[at + 20];
        System.arraycopy(p, at + 21, r.uuid, 0, 16);
        return r;
    }

    /** One frame: 32-byte header and the payload padded to 16, in notifications of 20 bytes. */
    private void send(int cmd, int value, byte[] payload) {
        byte[] frame = new byte[32 + (payload.length + 15) / 16 * 16];
        frame[1] = (byte) cmd;
        putInt(frame, 4, value);
        putInt(frame, 12, payload.length);
        System.arraycopy(payload, 0, frame, 32, payload.length);
        if (!notifying) return;
        for (int at = 0; at < frame.length; at += 20) {
            byte[] chunk = Arrays.copyOfRange(frame, at, Math.min(at + 20, frame.length));
            notify.setValue(chunk);
            app.onCharacteristicChanged(gatt, notify, chunk);
        }
    }

    private void echo(byte[] value) {
        if (!notifying) return;
        notify.setValue(value);
        app.onCharacteristicChanged(gatt, notify, value);
    }

    private static int int32(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }
}
