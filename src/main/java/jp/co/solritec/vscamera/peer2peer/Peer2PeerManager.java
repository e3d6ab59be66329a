/*
 * A Bluetooth RFCOMM link between two copies of the app; both ends use this same class with one
 * fixed service UUID and name. start() listens for a peer on an accept thread, connect() reaches
 * one on a connect thread, and once joined a connected thread reads the socket and write() sends
 * on it. Everything is reported to the caller's Handler: what 1 a state change (arg1 0 none,
 * 1 listening, 2 connecting, 3 connected), what 2 bytes read (arg1 the length, obj the bytes),
 * what 4 the peer's name under "device_name" (sent before the state turns 3), and what 5 a toast
 * under "toast" when a connection fails or is lost, after which it listens again.
 * Without a Bluetooth adapter start() does nothing and the state stays 0.
 */
package jp.co.solritec.vscamera.peer2peer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import jp.co.solritec.vscamera.R;

public class Peer2PeerManager {
    private final String LOG_TAG = Peer2PeerManager.class.getSimpleName();

    // Name and UUID of the service record; both ends of the link use the same pair.
    private static final String SERVICE_NAME = "Peer2PeerManager";
    private static final UUID SERVICE_UUID = UUID.fromString("6f0d6a2e-3c1b-4e57-9a41-8d2f5b7c1e93");

    private static final int STATE_NONE       = 0;
    private static final int STATE_LISTEN     = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED  = 3;

    private final Context mContext;
    private final Handler mHandler;
    // Null on a device without Bluetooth.
    private final BluetoothAdapter mAdapter;

    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    public Peer2PeerManager(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Ends the outgoing attempt and the joined link, if any; the caller holds the lock.
     */
    private void DropLink() {
        if (mConnectThread != null) { mConnectThread.cancel(); mConnectThread = null; }
        if (mConnectedThread != null) { mConnectedThread.cancel(); mConnectedThread = null; }
    }

    /**
     * Drops any connection or attempt and listens for a peer. The server socket is opened here;
     * if that fails (Bluetooth off) the state becomes 0.
     */
    public synchronized void start() {
        if (mAdapter == null) return;

        DropLink();

        if (mAcceptThread == null) {
            try {
                mAcceptThread = new AcceptThread(mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID));
            } catch (IOException e) {
                Log.e(LOG_TAG, "listen failed", e);
                setState(STATE_NONE);
                return;
            }
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /**
     * Connects to the device, dropping any earlier attempt or connection; listening goes on until
     * the link is made.
     */
    public synchronized void connect(BluetoothDevice device) {
        DropLink();

        setState(STATE_CONNECTING);
        try {
            mConnectThread = new ConnectThread(device.createRfcommSocketToServiceRecord(SERVICE_UUID), device);
        } catch (IOException e) {
            ConnectionEnded(R.string.unable_connect_p2p);
            return;
        }
        mConnectThread.start();
    }

    /**
     * Takes over a joined socket from either the accept or the connect thread: the other threads
     * end, the peer's name goes to the handler, then the state turns 3.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        DropLink();
        if (mAcceptThread != null) { mAcceptThread.cancel(); mAcceptThread = null; }

        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        DropLink();
        if (mAcceptThread != null) { mAcceptThread.cancel(); mAcceptThread = null; }
        setState(STATE_NONE);
    }

    /**
     * Sends on the connected thread, taken under the lock and written outside it; does nothing
     * while not connected.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * Tells the handler why the link went (a failed connect or a lost connection) and listens
     * again.
     */
    private synchronized void ConnectionEnded(int messageId) {
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", mContext.getString(messageId));
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        start();
    }

    /**
     * Waits for one incoming peer on the server socket opened by start().
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        AcceptThread(BluetoothServerSocket serverSocket) {
            mmServerSocket = serverSocket;
        }

        public void run() {
            BluetoothSocket socket;
            try {
                socket = mmServerSocket.accept();
            } catch (IOException e) {
                // Closed by cancel().
                return;
            }
            synchronized (Peer2PeerManager.this) {
                // A peer that arrives after this thread was dropped is refused.
                if (mAcceptThread == this) {
                    connected(socket, socket.getRemoteDevice());
                    return;
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "close of refused socket failed", e);
            }
        }

        void cancel() {
            try {
                mmServerSocket.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "close of server socket failed", e);
            }
        }
    }

    /**
     * Makes the outgoing connection; connect() blocks until it succeeds or fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        ConnectThread(BluetoothSocket socket, BluetoothDevice device) {
            mmSocket = socket;
            mmDevice = device;
        }

        public void run() {
            try {
                mmSocket.connect();
            } catch (IOException e) {
                cancel();
                synchronized (Peer2PeerManager.this) {
                    // Only an attempt still current is reported; one ended by stop() or
                    // another connect() is not.
                    if (mConnectThread == this) {
                        mConnectThread = null;
                        ConnectionEnded(R.string.unable_connect_p2p);
                    }
                }
                return;
            }
            synchronized (Peer2PeerManager.this) {
                if (mConnectThread != this) {
                    cancel();
                    return;
                }
                mConnectThread = null;
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "close of connect socket failed", e);
            }
        }
    }

    /**
     * Reads the joined socket until it ends, passing each read on as a copy of its bytes, and
     * writes for write().
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(LOG_TAG, "socket streams not available", e);
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;
            try {
                while ((bytes = mmInStream.read(buffer)) >= 0) {
                    mHandler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                Log.d(LOG_TAG, "read ended", e);
            }
            synchronized (Peer2PeerManager.this) {
                // A link dropped by stop(), start() or a new connection is not reported as lost.
                if (mConnectedThread == this) {
                    mConnectedThread = null;
                    cancel();
                    ConnectionEnded(R.string.connection_lost_p2p);
                }
            }
        }

        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
                Log.e(LOG_TAG, "write failed", e);
            }
        }

        void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "close of connected socket failed", e);
            }
        }
    }
}
