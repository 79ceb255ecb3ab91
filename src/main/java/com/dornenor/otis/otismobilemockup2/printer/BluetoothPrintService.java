/*
 * Manages one Bluetooth serial link at a time. connect cancels any earlier threads and starts a
 * connect thread; on success that thread hands its socket to a connected thread, which reads until
 * the socket closes. The threads report back through synchronized methods that first check the
 * caller is still the current thread, so a thread left over from stop or an older connect changes
 * no state. The state and thread fields are guarded by the service lock; write reads them under
 * that lock but sends outside it.
 */
package com.dornenor.otis.otismobilemockup2.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial (RFCOMM SPP) link to a CPCL printer. A connect thread opens the socket, then a connected
 * thread reads it; write sends on the caller's thread. Everything is reported to the handler:
 * what 1 is the new state in arg1 (0 none, 1 listen, 2 connecting, 3 connected, 4 disconnected),
 * 2 bytes read (obj, length in arg1), 3 bytes written (obj), 4 the device name ("device_name"),
 * 5 a message to show ("toast") and 6 info text ("info").
 */
public class BluetoothPrintService {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static final int STATE_NONE = 0;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;
    static final int STATE_DISCONNECTED = 4;

    private final Handler handler;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Read and written only under the service lock. It starts at STATE_NONE without any message to
     * the handler.
     */
    private int state = STATE_NONE;

    /**
     * The activity is not kept: it hears from the service only through the handler.
     */
    public BluetoothPrintService(Activity activity, Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Drops any link or attempt, then connects to the device in the background.
     */
    public synchronized void connect(BluetoothDevice device) {
        // Cancelling closes the old sockets, so their threads fail and report back. Those reports
        // find the fields already cleared or replaced, because they need the lock this method
        // holds, so they are ignored.
        cancelThreads();
        setState(STATE_CONNECTING);
        connectThread = new ConnectThread(device);
        connectThread.start();
    }

    /**
     * Sends the bytes when connected; otherwise they are dropped.
     */
    public void write(byte[] out) {
        ConnectedThread thread;
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return;
            }
            // The thread is taken under the lock but written to outside it, so a slow send does
            // not block connect, stop or the thread callbacks. If the link is cancelled in
            // between, the write fails into the toast path.
            thread = connectedThread;
        }
        thread.write(out);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    private void cancelThreads() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * Callers hold the service lock, so the stored state and the messages sent stay in the same
     * order across threads.
     */
    private void setState(int newState) {
        state = newState;
        handler.obtainMessage(1, newState, -1).sendToTarget();
    }

    private void post(int what, String key, String text) {
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The device name goes out before the connected state, so the screen names the device when
     * it shows the new state.
     */
    private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) {
        if (from != connectThread) {
            // stop() or a newer connect() came first
            close(socket);
            return;
        }
        connectThread = null;
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        post(4, "device_name", device.getName());
        setState(STATE_CONNECTED);
    }

    private synchronized void connectionFailed(ConnectThread from) {
        // A stale attempt fails quietly: no toast and no state change.
        if (from != connectThread) {
            return;
        }
        connectThread = null;
        post(5, "toast", "Unable to connect device");
        setState(STATE_NONE);
    }

    private synchronized void connectionLost(ConnectedThread from) {
        // After stop() the field is already null, so the read loop ending on the closed socket
        // reports nothing.
        if (from != connectedThread) {
            return;
        }
        connectedThread = null;
        post(5, "toast", "Device connection was lost");
        setState(STATE_DISCONNECTED);
    }

    private static void close(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // nothing left to release
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                // discovery slows a connection down
                adapter.cancelDiscovery();
            }
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
            } catch (IOException e) {
                // The socket is still null here if creating it threw, and close allows for that.
                close(socket);
                connectionFailed(this);
                return;
            }
            // Called outside any lock; connected() decides under the lock whether this attempt
            // still counts.
            connected(this, socket, device);
        }

        /**
         * The socket is volatile so a cancel from another thread sees it once run has created it.
         * Before that, cancel closes nothing and the attempt goes on until connected() discards
         * it.
         */
        void cancel() {
            close(socket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        /**
         * Reads until the socket closes, then reports the link lost unless it was stopped.
         */
        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                int count;
                // read returns -1 at end of stream, which ends the loop just as a close does. Each
                // chunk is copied because the buffer is reused for the next read.
                while ((count = socket.getInputStream().read(buffer)) >= 0) {
                    handler.obtainMessage(2, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
                }
            } catch (IOException e) {
                // closed by cancel() or by the printer
            }
            connectionLost(this);
        }

        void write(byte[] bytes) {
            try {
                socket.getOutputStream().write(bytes);
                socket.getOutputStream().flush();
                // The message carries the caller's array itself, not a copy.
                handler.obtainMessage(3, -1, -1, bytes).sendToTarget();
                post(6, "info", "sent " + bytes.length + " bytes");
            } catch (IOException e) {
                post(5, "toast", "Sending to the printer failed");
            }
        }

        void cancel() {
            close(socket);
        }
    }
}
