package com.prirolix.ecg.devices;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.prirolix.ecg.interfaces.SpauldingDisconnectListener;
import com.prirolix.ecg.interfaces.SpauldingDisposable;
import com.prirolix.ecg.jniwrappers.SpauldingBluetoothUtils;
import com.prirolix.ecg.jniwrappers.SpauldingLogger;
import com.prirolix.ecg.jniwrappers.SpauldingSE2100iQ;
import com.prirolix.ecg.screens.SpauldingConnectionScreen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Joins Android's Bluetooth to the native SE2100iQ protocol: finds the bonded recorder by its name prefix, opens an
 * RFCOMM socket to it, and on a thread of its own feeds what it reads to the core, which answers through
 * onSendData and calls the connection screen's onDiscovered() and onConnect(), and onDisconnect(int) here.
 */
public class SpauldingBluetoothECGDevice implements SpauldingDisposable {
    /**
     * Request code passed to startActivityForResult; the activity's onActivityResult tells this
     * answer apart by it.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 1;
    private static final long RETRY_MILLIS = 1000;

    private final Activity activity;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final SpauldingSE2100iQ se2100iQ = new SpauldingSE2100iQ();
    private volatile SpauldingDisconnectListener disconnectListener;
    private volatile boolean listening = false;
    private Thread thread;
    private BluetoothSocket socket;
    private OutputStream output;

    public SpauldingBluetoothECGDevice(Activity activity) {
        this.activity = activity;
        // The core calls back into this object through onSendData and onDisconnect, so those
        // private methods must keep their names and parameter types.
        se2100iQ.SetOnSendDataCallback(this);
        se2100iQ.SetOnDisconnectCallback(this);
    }

    /**
     * @return whether Bluetooth is on; when it is off, asks the user to switch it on (the answer goes to the
     * activity's onActivityResult)
     */
    public boolean isBTEnabled() {
        if (adapter != null && adapter.isEnabled()) {
            return true;
        }
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
        return false;
    }

    /**
     * Connects to the recorder (trying again until it is found) and starts reading from it.
     */
    public void startWithListener(SpauldingConnectionScreen listener) {
        disconnectListener = listener;
        se2100iQ.SetOnDiscoveredCallback(listener);
        se2100iQ.SetOnConnectCallback(listener);
        // Set before the thread starts, or listen() would leave its retry loop before the first
        // try.
        listening = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        }, "SE2100iQ");
        thread.start();
    }

    public void setListener(SpauldingDisconnectListener listener) {
        disconnectListener = listener;
    }

    public void removeDisconnectListener() {
        disconnectListener = null;
    }

    /**
     * Closes the link to the recorder.
     */
    public void stopListening() {
        // Cleared first so that the read failure caused by closing the socket below is not passed
        // to the core as a lost recorder.
        listening = false;
        if (thread != null) {
            // Wakes the one-second wait between tries. A connect() already in progress is not
            // ended by this, which is why openSocket checks listening again once it returns.
            thread.interrupt();
        }
        // Same lock as in openSocket: a socket opened while stopping is closed either here or
        // there, never by neither.
        synchronized (this) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    SpauldingLogger.logException(this, e);
                }
            }
        }
    }

    public void dispose() {
        stopListening();
        se2100iQ.dispose();
    }

    private void listen() {
        try {
            // Tries once a second until a bonded recorder accepts or stopListening clears
            // listening.
            while (listening && !openSocket()) {
                Thread.sleep(RETRY_MILLIS);
            }
        } catch (InterruptedException e) {
            // Stopped while waiting: there is no socket and nothing to report to the core.
            return;
        }
        byte[] buffer = new byte[SpauldingSE2100iQ.LARGEST];
        int length = 0;
        // A negative length is handed to the core once and then ends the loop, so the core hears
        // of the loss once (none if stopped first).
        while (listening && length >= 0) {
            try {
                InputStream input = socket.getInputStream();
                length = input.read(buffer);
            } catch (IOException e) {
                length = -1;
            }
            if (listening) {
                se2100iQ.OnReceiveData(buffer, length); // a length below zero: the link is gone
            }
        }
    }

    private boolean openSocket() {
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if (bondedDevices == null) {
            return false;
        }
        for (BluetoothDevice device : bondedDevices) {
            // getName() can be null for a bonded device. If a matching device fails to connect,
            // the next one in the set is tried.
            if (device.getName() != null && device.getName().startsWith(SpauldingBluetoothUtils.GetSE2100iQPrefix())) {
                SpauldingLogger.logDebug(this, "Connecting to " + device.getName() + " over " + SpauldingBluetoothUtils.GetSE2100iQProtocol());
                try {
                    BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(SpauldingBluetoothUtils.GetSE2100iQUUID()));
                    newSocket.connect();
                    synchronized (this) {
                        socket = newSocket;
                        output = newSocket.getOutputStream();
                        // The stop came during the blocking connect(), after stopListening had
                        // looked at the socket. Closing here still returns true, which ends the
                        // retry loop, and the read loop then does not run.
                        if (!listening) {
                            newSocket.close();
                        }
                    }
                    return true;
                } catch (IOException e) {
                    SpauldingLogger.logWarning(this, "Could not connect: " + e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * The core sends a command to the recorder.
     */
    private void onSendData(byte[] data) {
        try {
            // A write failure is only logged; a lost link reaches the core as a failed read in
            // listen().
            output.write(data);
            output.flush();
        } catch (IOException e) {
            SpauldingLogger.logException(this, e);
        }
    }

    /**
     * The core lost the recorder; the listener hears it on the UI thread.
     */
    private void onDisconnect(final int secondsReceived) {
        // The listener is read when the Runnable runs, so one removed in the meantime is not
        // called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpauldingDisconnectListener listener = disconnectListener;
                if (listener != null) {
                    listener.onDisconnect(secondsReceived);
                }
            }
        });
    }
}
