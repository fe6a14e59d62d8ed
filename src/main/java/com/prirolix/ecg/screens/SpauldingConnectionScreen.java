/*
 * Shows the waiting-for-connection screen and drives a Bluetooth ECG device until it connects,
 * then hands that device to a new live viewer screen. On appear it creates a device and starts it
 * at once when Bluetooth is on or the device is mocked; otherwise it waits for the activity's
 * Bluetooth-enabled callback. Discovery and connection callbacks post their UI work to the main
 * thread. A disconnect while the screen is shown replaces the device with a fresh one, and leaving
 * before a connection disposes it.
 */
package com.prirolix.ecg.screens;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirolix.ecg.R;
import com.prirolix.ecg.devices.SpauldingBluetoothECGDevice;
import com.prirolix.ecg.interfaces.SpauldingBluetoothEnabledListener;
import com.prirolix.ecg.interfaces.SpauldingDisconnectListener;
import com.prirolix.ecg.jniwrappers.SpauldingLanguageUtils;
import com.prirolix.ecg.jniwrappers.SpauldingLogger;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;

public class SpauldingConnectionScreen extends SpauldingBaseScreen
        implements SpauldingDisconnectListener, SpauldingBluetoothEnabledListener
{

    /*
     * The code for this screen is used for both the connection screen and the Mock live streaming.
     */

    private SpauldingBluetoothECGDevice device;
    private TextView message;
    private boolean waitingForBTEnabled = false; // Flag to make sure we don't start the device twice
    private boolean connected = false;

    public SpauldingConnectionScreen(Context context) {
        super(context);
    }

    public SpauldingConnectionScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpauldingConnectionScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onCreate() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.spaulding_connection_screen, this);

        message = (TextView) findViewById(R.id.connectionScreenMessage);
        message.setText(
                SpauldingLanguageUtils.GetString(
                        SpauldingLanguageUtils.ESpauldingStringNames.CONNECTION_SCREEN_MESSAGE.ordinal()
                )
        );

        // Tint the indeterminate progress bar manually on pre-Lollipop devices
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
    }

    public void onAppear() {
        device = new SpauldingBluetoothECGDevice(getParentActivity());
        getParentActivity().setTitle(
                SpauldingLanguageUtils.GetString(
                        SpauldingLanguageUtils.ESpauldingStringNames.CONNECTION_SCREEN_TITLE.ordinal()
                )
        );

        waitingForBTEnabled = !device.isBTEnabled();

        // Bluetooth off on a real device gives true above and defers the start to
        // onBluetoothEnabled; a mock device starts even with Bluetooth off.
        if (!waitingForBTEnabled || SpauldingSingleton.GetIsMockDevice()) {
            device.startWithListener(this);
        } else {
            // This listener is cleared again in onBluetoothEnabled and onDisappear.
            getParentActivity().setBluetoothEnabledListener(this);
        }
    }

    public void onDisappear() {
        // If we don't get into the connected state, stop the device
        if (!connected) {
            // When connected, the device belongs to the live viewer screen, so it is neither
            // disposed nor cleared here.
            getParentActivity().setBluetoothEnabledListener(null);
            device.dispose();
            device = null;
        }
    }

    public void onDiscovered() {
        SpauldingLogger.logDebug(this, "Device discovered");
        // Posted through runOnUiThread so the TextView is only changed on the main thread.
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                message.setText(
                    SpauldingLanguageUtils.GetString(
                            SpauldingLanguageUtils.ESpauldingStringNames.CONNECTION_SCREEN_INIT_MESSAGE.ordinal()
                    )
                );
            }
        });

    }

    public void onConnect() {
        // Set first, so that onDisappear, when it runs, does not dispose the device handed over
        // below.
        connected = true;
        SpauldingLogger.logDebug(this, "Device connected");
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpauldingLiveViewerScreen liveViewerScreen = new SpauldingLiveViewerScreen(getContext());
                liveViewerScreen.setDevice(device);
                getParentActivity().navigateTo(liveViewerScreen);
            }
        });
    }

    public void onDisconnect(int secondsReceived) {
        message.setText(
                SpauldingLanguageUtils.GetString(
                        SpauldingLanguageUtils.ESpauldingStringNames.CONNECTION_SCREEN_MESSAGE.ordinal()
                )
        );

        // If we disconnect, but this screen is still active, then we probably weren't trying to disconnect
        device.dispose();
        // A new device object is created rather than restarting the disposed one, and it reports
        // back to this screen again.
        device = new SpauldingBluetoothECGDevice(getParentActivity());
        device.startWithListener(this);
    }

    @Override
    public void onBluetoothEnabled() {
        // Only reached when onAppear deferred the start; removing the listener afterwards keeps a
        // later enable event from starting the device twice.
        waitingForBTEnabled = false;
        device.startWithListener(this);
        getParentActivity().setBluetoothEnabledListener(null);
    }

    /**
     * Nothing to release here; the device is disposed in onDisappear or passed on when the
     * connection succeeds.
     */
    public void dispose() {

    }

}
