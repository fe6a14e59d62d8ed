package com.prirolix.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirolix.ecg.activities.SpauldingECGActivity;
import com.prirolix.ecg.jniwrappers.SpauldingServerUtils;
import com.prirolix.ecg.jniwrappers.SpauldingSetting;
import com.prirolix.ecg.jniwrappers.SpauldingSettingCategory;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;
import com.prirolix.ecg.screens.SpauldingConnectionScreen;
import com.prirolix.ecg.screens.SpauldingFullDisclosureViewerScreen;
import com.prirolix.ecg.screens.SpauldingLiveViewerScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import stubs.device.SE2100iQStub;
import stubs.server.SpauldingServerStub;

public class AcquisitionTest extends SpauldingTestBase {
    private static SpauldingServerStub server;
    private SE2100iQStub ecg;
    private SpauldingECGActivity activity;

    @Before
    public void startDevice() throws Exception {
        if (server == null) {
            server = SpauldingServerStub.start(0);
        }
        ecg = new SE2100iQStub(0);
    }

    @After
    public void stopDevice() throws InterruptedException {
        ecg.stop();
    }

    /** Logs in and waits for the connection screen. */
    private void toConnectionScreen(String user, String site) {
        SpauldingServerUtils.SetCurrentServerURL(server.baseURL);
        activity = startApp();
        ((EditText) activity.findViewById(R.id.usernameField)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordField)).setText(user + "-pass");
        activity.getRightActionBarButton().performClick();
        if (site != null) {
            waitFor("the site list", () -> screenTexts(activity).contains(site));
            // TODO pick the site
        }
        waitFor("the connection screen", () -> currentScreen(activity) instanceof SpauldingConnectionScreen);
    }

    private void toLiveViewer(String user, String site) {
        toConnectionScreen(user, site);
        ecg.send(1);
        waitFor("the live viewer", () -> currentScreen(activity) instanceof SpauldingLiveViewerScreen);
    }

    private void waitForTitle(String title) {
        waitFor(title, () -> title(activity).equals(title));
    }

    private AlertDialog dialog(String message) {
        waitFor("a dialog saying " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(message));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private String drawerText() {
        return ((TextView) activity.findViewById(R.id.unitOfMeasurementText)).getText().toString();
    }

    private boolean recordingKept() {
        return new File(activity.getFilesDir(), "acquisition.raw").exists();
    }

    /** Records 10 seconds in the 10-second mode of the single-site user, up to the view-or-delete question. */
    private AlertDialog recordTenSeconds() {
        toLiveViewer("single", null);
        activity.getLeftActionBarButton().performClick();
        ecg.send(5);
        waitForTitle("Recording 00:05");
        ecg.send(5);
        return dialog("Recording complete");
    }

    @Test
    public void theDeviceConnectsAndTheLiveViewerOpens() {
        toConnectionScreen("single", null);
        assertEquals("Connect Device", title(activity));
        ecg.send(1);
        waitFor("the live viewer", () -> currentScreen(activity) instanceof SpauldingLiveViewerScreen);
        assertEquals("Not saving", title(activity));
        assertEquals("25 mm/s, 10 mm/mV", drawerText());
    }

    @Test
    public void bluetoothSwitchedOffIsAskedToBeSwitchedOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        toConnectionScreen("single", null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);

        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        ecg.send(1);
        waitFor("the live viewer", () -> currentScreen(activity) instanceof SpauldingLiveViewerScreen);
    }

    @Test
    public void aTenSecondRecordingEndsWithViewOrDeleteAndDeleteDiscardsIt() {
        AlertDialog viewOrDelete = recordTenSeconds();
        assertEquals("Recording 00:10", title(activity));
        assertTrue(recordingKept());

        click(viewOrDelete, DialogInterface.BUTTON_NEGATIVE);
        click(dialog("Are you sure"), DialogInterface.BUTTON_NEGATIVE); // Yes
        waitFor("the connection screen", () -> currentScreen(activity) instanceof SpauldingConnectionScreen);
        assertFalse(recordingKept());
    }

    @Test
    public void viewLoadsTheRecordingIntoTheFullDisclosureViewerWhichScrolls() {
        click(recordTenSeconds(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the full disclosure viewer", () -> currentScreen(activity) instanceof SpauldingFullDisclosureViewerScreen);
        assertEquals("25 mm/s, 10 mm/mV", drawerText());
        assertTrue(activity.getRightActionBarButton().isEnabled()); // Get Report: 10 seconds can be uploaded
        SeekBar scrollBar = activity.findViewById(R.id.fullDisclosureScrollBar);
        assertEquals(100, scrollBar.getMax()); // 10 seconds, in tenths

        View surface = activity.findViewById(R.id.openGLSurface);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 100, 0));
        idle();
        assertTrue(scrollBar.getProgress() > 0);

        activity.onBackPressed();
        waitFor("the connection screen", () -> currentScreen(activity) instanceof SpauldingConnectionScreen);
        assertFalse(recordingKept());
    }
}
