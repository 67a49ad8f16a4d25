/*
 * Stand-in for the amp, a Bluetooth device that is not rebuilt here. Over Robolectric's Bluetooth
 * shadows it pairs one device under a given name, answers the app's scan, offers the classic RFCOMM
 * socket or the GATT service, streams the telemetry it is given in the app's packet format, reads
 * back the commands that the app writes, and can drop the link. On the test class path only.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class StandInAmp {
    private static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    private static final UUID WRITE = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    private static final UUID NOTIFY = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID RFCOMM = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final BluetoothDevice device;
    public final BluetoothSocket socket;
    private final boolean ble;
    private final Map<Integer, byte[]> frames = new TreeMap<>();
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private BluetoothGattCallback callback;
    private volatile boolean running = true;

    /** Switches the adapter on and pairs one device under this name; '_' or '-' makes it BLE. */
    public StandInAmp(String name) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = ShadowBluetoothDevice.newInstance("00:1E:C0:12:34:56");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);
        socket = device.createRfcommSocketToServiceRecord(RFCOMM);
        ble = name.indexOf('_') >= 0 || name.indexOf('-') >= 0;
        Thread thread = new Thread(this::stream, "stand-in amp");
        thread.setDaemon(true);
        thread.start();
    }

    /** A string field: firmware 0, model 1, middle text 2, preset text 4. */
    public StandInAmp send(int id, String text) {
        byte[] chars = text.getBytes();
        byte[] data = new byte[chars.length + 1];
        data[0] = (byte) chars.length;
        System.arraycopy(chars, 0, data, 1, chars.length);
        return frame(id, data);
    }

    /** A raw reading (ids 11, 13, 16, 18: two bytes, low first), or the one-byte flag 103. */
    public StandInAmp send(int id, int value) {
        return frame(id, id == 103 ? new byte[]{(byte) value} : new byte[]{(byte) value, (byte) (value >> 8)});
    }

    private synchronized StandInAmp frame(int id, byte[] data) {
        byte[] f = new byte[data.length + 4];
        f[0] = (byte) 0x80;
        f[1] = (byte) id;
        System.arraycopy(data, 0, f, 2, data.length);
        int crc = crc(f, f.length - 2);
        f[f.length - 2] = (byte) crc;
        f[f.length - 1] = (byte) (crc >> 8);
        frames.put(id, f);
        return this;
    }

    private static int crc(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** The commands received so far, each as "id,value". */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** Hangs up: closes the amp's end of the socket, or reports a GATT disconnection. */
    public void dropLink() throws IOException {
        if (ble) {
            shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        } else {
            shadowOf(socket).getInputStreamFeeder().close();
        }
    }

    /** Drops the link and goes quiet. */
    public void stop() throws IOException {
        running = false;
        dropLink();
    }

    /** Lets the main looper and the app's own threads run for about this long. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private void onGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // reported from the stack's side, as a device does, not inside the app's own call
                later(0, () -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // the amp takes the write and answers from its side a moment later
                received(c.getValue());
                later(20, () -> app.onCharacteristicWrite(g, c, status));
            }
        });
        notify = rx;
        callback = app;
        this.gatt = gatt;
        // connectGatt has not returned yet: the connection is reported a moment later
        later(100, gatt::connect);
    }

    private static void later(long millis, Runnable action) {
        new Thread(() -> {
            pause(millis);
            action.run();
        }).start();
    }

    private void stream() {
        while (running) {
            try {
                if (ble) {
                    answerScans();
                    notifyFrames();
                } else {
                    // what the app wrote before it closed its socket has reached the amp too
                    InputStream sink = shadowOf(socket).getOutputStreamSink();
                    byte[] bytes = new byte[sink.available()];
                    received(Arrays.copyOf(bytes, sink.read(bytes, 0, bytes.length)));
                    if (socket.isConnected()) {
                        for (byte[] f : frames()) {
                            shadowOf(socket).getInputStreamFeeder().write(f);
                        }
                        shadowOf(socket).getInputStreamFeeder().flush();
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the app has closed its end
            }
            pause(200);
        }
    }

    private void answerScans() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every registered scan callback gets this device every 200 ms with a fixed RSSI of -50,
        // whatever filters or settings the scan was started with. Android delivers only results
        // that match a scan's filters.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            main.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0)));
        }
    }

    private void notifyFrames() {
        BluetoothGatt g = gatt;
        if (g == null || !shadowOf(g).isConnected() || shadowOf(g).isClosed()
                || !Arrays.equals(notify.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        for (byte[] f : frames()) {
            synchronized (notify) {
                notify.setValue(f);
                callback.onCharacteristicChanged(g, notify);
            }
        }
    }

    private synchronized List<byte[]> frames() {
        return new ArrayList<>(frames.values());
    }

    /** Takes whole 5-byte command frames with a good CRC out of what the app wrote. */
    private synchronized void received(byte[] bytes) {
        written.write(bytes, 0, bytes.length);
        byte[] b = written.toByteArray();
        int i = 0;
        while (b.length - i >= 5) {
            if (b[i] == (byte) 0x80 && crc(Arrays.copyOfRange(b, i, i + 3), 3) == ((b[i + 3] & 0xFF) | (b[i + 4] & 0xFF) << 8)) {
                commands.add((b[i + 1] & 0xFF) + "," + b[i + 2]);
                i += 5;
            } else {
                i++;
            }
        }
        written.reset();
        written.write(b, i, b.length - i);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
