/*
 * Wraps either a classic Bluetooth socket or a GattConnection behind one connect, stream and close
 * interface. Each call is forwarded to whichever of the two the constructor received.
 */
package com.dravozo.amp.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Objects of this class manage a client connection to a Bluetooth device.
 */
public class BluetoothLink implements Closeable {

    /**
     * Each constructor sets only one of these fields. Every method checks socket for null first
     * and otherwise forwards to gattConnection.
     */
    private BluetoothSocket socket = null;
    private GattConnection gattConnection = null;

    public BluetoothLink(BluetoothSocket socket) {
        this.socket = socket;
    }

    public BluetoothLink(GattConnection gattConnection) {
        this.gattConnection = gattConnection;
    }

    public void connect() throws IOException {
        if (socket != null) {
            socket.connect();
        } else {
            gattConnection.connect();
        }
    }

    public InputStream getInputStream() throws IOException {
        return (socket != null) ? socket.getInputStream() : gattConnection.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return (socket != null) ? socket.getOutputStream() : gattConnection.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        } else {
            gattConnection.close();
        }
    }
}
