/*
 * Turns a BLE GATT link into a pair of byte streams. Notifications on the RX characteristic are
 * queued and drained by the input stream, and buffers given to the output stream are queued and
 * written to the TX characteristic by a background thread. The constructor starts the GATT
 * connection, and the callback then discovers the service, looks up both characteristics, enables
 * RX notifications and sets the connected flag. connect() must follow construction: it waits for
 * that flag before starting the output thread. close() is reached from the caller, from the
 * disconnect callback or from a failing output thread, and it resets all shared state.
 */
package com.dravozo.amp.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dravozo.amp.App;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

public class GattConnection implements Closeable {

    private static final String logTag = GattConnection.class.getSimpleName();
    private UUID serviceUuid = null;
    private UUID txUuid = null;
    private UUID rxUuid = null;
    private BluetoothGatt gatt = null;
    private BluetoothGattService service = null;
    private BluetoothGattCharacteristic txCharacteristic = null;
    private BluetoothGattCharacteristic rxCharacteristic = null;
    private OutputThread outputThread = null;
    /**
     * Holds notification payloads in arrival order. onCharacteristicChanged fills it on the GATT
     * callback thread and inputStream.read drains it, each locking the deque itself.
     */
    private final ArrayDeque<byte[]> receivedChunks = new ArrayDeque<>();
    /**
     * Holds buffers queued by outputStream.write for the output thread. A split remainder or a
     * refused piece is pushed back at the front, so the byte order is kept.
     */
    private final ArrayDeque<byte[]> pendingWrites = new ArrayDeque<>();
    /**
     * Set true only at the end of a successful onServicesDiscovered and set false by close().
     * connect() polls it, and both streams throw while it is false.
     */
    private volatile boolean connected = false;
    /**
     * Allows one characteristic write in flight. The output thread clears it before each write and
     * onCharacteristicWrite sets it again, so the next piece waits for the previous write's
     * callback.
     */
    private volatile boolean writeReady = false;
    // used by the output thread to detect an RX timeout
    private volatile long lastRxTime = 0;
    /**
     * Counts RX notifications since the output thread started. The RX timeout applies only once at
     * least one packet has arrived, so a device that never sends does not trip it.
     */
    private volatile long rxPacketCount = 0;
    private final byte[] rxBuffer = new byte[40];
    private int rxBufferLength = 0;
    private final byte[] txBuffer = new byte[40];
    private int txBufferLength = 0;

    /**
     * Starts an asynchronous GATT connection without auto-connect. The connection completes in
     * gattCallback, so the streams work only after connect() has seen the connected flag.
     */
    public GattConnection(
            Context context,
            BluetoothDevice bluetoothDevice,
            UUID serviceUuid,
            UUID txUuid,
            UUID rxUuid)
            throws IOException {
        this.serviceUuid = serviceUuid;
        this.txUuid = txUuid;
        this.rxUuid = rxUuid;
        this.connected = false;
        // The overload taking a transport exists only from API 23, where TRANSPORT_LE selects the
        // low-energy transport. Older releases use the three-argument call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            gatt = bluetoothDevice.connectGatt(context, false, gattCallback);
        } else {
            gatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        // A null from connectGatt means no connection attempt was started, and it is reported to
        // the caller as an IOException.
        if (gatt == null) {
            throw new IOException("connectGatt failed");
        }
    }

    /**
     * true selects acknowledged writes (WRITE_TYPE_DEFAULT) and false selects unacknowledged ones
     * (WRITE_TYPE_NO_RESPONSE).
     */
    private void setWriteWithResponse(BluetoothGattCharacteristic channel, boolean withResponse) {
        channel.setWriteType(withResponse ?
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT :
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    /**
     * Enabling takes two steps: a local flag so Android delivers onCharacteristicChanged, and a
     * write of the enable or disable value to the characteristic's descriptor with the fixed UUID
     * below. If that descriptor is absent, only the local flag changes and an error is logged.
     */
    private void setNotificationsEnabled(BluetoothGattCharacteristic channel, boolean enable) {
        gatt.setCharacteristicNotification(channel, enable);
        BluetoothGattDescriptor d = channel.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (d == null) {
            Log.e(logTag, "setNotifications: channel.getDescriptor(...) fails");
        } else {
            d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(d);
        }
    }

    /**
     * Only read(byte[]) is supported; the single-byte and offset forms always throw.
     */
    private final InputStream inputStream = new InputStream() {
        @Override
        public int read() throws IOException {
            throw new IOException();
        }

        // Does not block. It copies whole queued chunks from the front into b until the queue is
        // empty or the next chunk would not fit, then returns the byte count, which is 0 when
        // nothing is queued. For example, with chunks of 20 and 15 bytes and a 30-byte b, it
        // returns 20 and leaves the 15 queued.
        @Override
        public int read(byte[] b) throws IOException {
            if (!connected) throw new IOException();
            int len = 0;
            while (true) {
                byte[] data;
                // The peek, the fit test and the removal share one lock, so the chunk tested is
                // the one removed. The copy runs after the lock is released.
                synchronized (receivedChunks) {
                    data = receivedChunks.peekFirst();
                    if (data == null) break;
                    if (len + data.length > b.length) break;
                    receivedChunks.removeFirst();
                }
                System.arraycopy(data, 0, b, len, data.length);
                len += data.length;
            }
            return len;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            throw new IOException();
        }
    };

    /**
     * Only write(byte[]) is supported. It queues the given array reference for the output thread
     * and returns at once.
     */
    private final OutputStream outputStream = new OutputStream() {

        @Override
        public void write(int b) throws IOException {
            throw new IOException();
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            if (!connected) throw new IOException();
            // Null and empty buffers are dropped here.
            if (buffer != null && buffer.length > 0) {
                synchronized (pendingWrites) {
                    pendingWrites.addLast(buffer);
                }
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            throw new IOException();
        }
    };

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Stops the output thread, disconnects and releases the GATT client, then resets all fields
     * and queues. It is synchronized so that calls from the caller, the disconnect callback and
     * the output thread run one at a time. A repeated call does nothing more, because each step
     * checks for null or assigns a fixed value.
     */
    @Override
    public synchronized void close() {
        if (outputThread != null) {
            // cancel() only sets a flag. The thread leaves its loop at the next test and is not
            // joined.
            outputThread.cancel();
        }
        outputThread = null;
        if (gatt != null) {
            // gatt is nulled afterwards, so a late onServicesDiscovered returns at its null check.
            gatt.disconnect();
            gatt.close();
        }
        gatt = null;
        txUuid = null;
        rxUuid = null;
        serviceUuid = null;
        connected = false;
        service = null;
        txCharacteristic = null;
        rxCharacteristic = null;
        synchronized (receivedChunks) {
            receivedChunks.clear();
        }
        synchronized (pendingWrites) {
            pendingWrites.clear();
        }
    }

    /**
     * Sends queued writes one GATT write at a time and watches for RX silence. Any exception,
     * including the RX timeout, ends the loop and closes the whole connection.
     */
    private class OutputThread extends Thread {
        private volatile boolean cancelled = false;

        public synchronized void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                rxPacketCount = 0;
                Log.d(logTag, "OutputThread started");
                lastRxTime = System.currentTimeMillis();
                while (!cancelled) {
                    // Once any notification has arrived, a gap of more than 5000 ms counts as a
                    // dead link. For example, with the last packet at t=10000 ms, the check at
                    // t=15001 throws.
                    if (((System.currentTimeMillis() - lastRxTime) > 5000) &&
                            (rxPacketCount > 0)) {
                        throw new IOException("RX timeout");
                    }
                    // Waits while the previous write awaits onCharacteristicWrite.
                    if (!writeReady) {
                        // avoid spinning on cpu
                        App.waitMillis(10);
                        continue;
                    }
                    // With nothing queued, it polls again after 25 ms.
                    if (pendingWrites.isEmpty()) {
                        App.waitMillis(25);
                        continue;
                    }
                    byte[] data;
                    synchronized (pendingWrites) {
                        data = pendingWrites.removeFirst();
                        // Empty arrays are skipped and buffers of up to 20 bytes go out whole.
                        // Longer buffers are cut into a 20-byte head sent now and a remainder
                        // pushed back at the front, so a 45-byte buffer is sent as 20, 20 and then
                        // 5 bytes, in order.
                        if (data.length == 0) {
                            data = null;
                        } else if (data.length <= 20) {
                            // Whole chunk fitting in GATT MTU
                        } else {
                            // We need to split the chunk into MTU sized pieces
                            final byte[] head = Arrays.copyOfRange(data, 0, 20);
                            final byte[] rest = Arrays.copyOfRange(data, 20, data.length);
                            pendingWrites.addFirst(rest);
                            data = head;
                        }
                    }
                    if (data == null) {
                        continue;
                    }
                    // A fixed 25 ms pause precedes every write, in addition to the writeReady
                    // wait.
                    App.waitMillis(25);
                    txCharacteristic.setValue(data);
                    // Cleared before the write is issued, so an early onCharacteristicWrite
                    // setting it true is not overwritten afterwards.
                    writeReady = false;
                    if (!gatt.writeCharacteristic(txCharacteristic)) {
                        // refused while another GATT operation is pending: keep the data for the
                        // next pass
                        synchronized (pendingWrites) {
                            pendingWrites.addFirst(data);
                        }
                        writeReady = true;
                    }
                }
            } catch (Exception ex) {
                Log.d(logTag, "OutputThread exception: ", ex);
                // Errors end the link instead of reaching readers; the streams then throw because
                // connected is false.
                close();
            }
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Polls every 200 ms, for up to 5000 ms, until onServicesDiscovered sets connected, then
     * starts the output thread. A second call throws because outputThread is set, and after
     * close() it times out because connected stays false.
     */
    public synchronized void connect() throws IOException {
        if (outputThread != null) throw new IOException("bad state");
        long t0 = System.currentTimeMillis();
        while ((!connected) && ((System.currentTimeMillis() - t0) < 5000)) {
            App.waitMillis(200);
        }
        if (!connected) {
            throw new IOException("connect timeout");
        }

        outputThread = new OutputThread();
        outputThread.start();
    }

    /**
     * Drives setup and input: a connect triggers service discovery, discovery configures the
     * characteristics, and later write completions and notifications feed the output thread and
     * the RX queue.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(logTag, "Connected to GATT server.");
                // Discovery is started on each connect, and its result arrives in
                // onServicesDiscovered.
                GattConnection.this.gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(logTag, "Disconnected from GATT server.");
                // Any disconnect closes the whole object, which also stops the output thread.
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(logTag, "onServicesDiscovered: " + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            if (GattConnection.this.gatt == null) {
                Log.e(logTag, "onServicesDiscovered: gatt == null");
                return;
            }

            // Setup runs once per connection, so a repeated discovery result is ignored.
            if (service != null) {
                Log.e(logTag, "onServicesDiscovered: service != null");
                return;
            }

            try {
                service = GattConnection.this.gatt.getService(serviceUuid);
                if (service == null) {
                    Log.e(logTag, "onServicesDiscovered: gatt.getService(" +
                            "serviceUuid" +
                            ") fails");
                    return;
                }

                // A failed lookup returns with connected still false, so connect() reports a
                // timeout.
                rxCharacteristic = service.getCharacteristic(rxUuid);
                if (rxCharacteristic == null) {
                    Log.e(logTag, "onServicesDiscovered: service.getCharacteristic(" +
                            "rxUuid" +
                            ") fails");
                    return;
                }

                txCharacteristic = service.getCharacteristic(txUuid);
                if (txCharacteristic == null) {
                    Log.e(logTag, "onServicesDiscovered: service.getCharacteristic(" +
                            "txUuid" +
                            ") fails");
                    return;
                }                // Start listening for notifications on the RX channel
                // Acknowledged writes let onCharacteristicWrite gate each next piece. connected
                // and writeReady are set only after notifications have been requested, which opens
                // both streams and the output thread.
                setWriteWithResponse(txCharacteristic, true);
                setNotificationsEnabled(rxCharacteristic, true);
                connected = true;
                writeReady = true;
            } catch (NullPointerException ex) {
                Log.e(logTag, "onServicesDiscovered: NullPointerException");
                return;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Sets writeReady whatever the status, which releases the output thread for the next
            // piece.
            writeReady = true;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Only notifications from the RX characteristic are queued, matched by instance id.
            // Each one also updates lastRxTime and rxPacketCount for the output thread's timeout
            // check.
            if (characteristic.getInstanceId() == rxCharacteristic.getInstanceId()) {
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    synchronized (receivedChunks) {
                        receivedChunks.addLast(data);
                    }
                    lastRxTime = System.currentTimeMillis();
                    rxPacketCount += 1;
                }

            }
        }
    };

}
