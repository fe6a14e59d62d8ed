/*
 * Drives the app under Robolectric from login to the connection screen. It then uses the ecg
 * helper to send seconds of signal or drop the link, and checks the live viewer, the recording
 * dialogs, the full disclosure viewer and whether acquisition.raw is left in the files directory.
 * The helpers build on each other: toConnectionScreen logs in and stores the activity,
 * toLiveViewer adds one sent second, and recordTenSeconds and recordRhythm start a recording from
 * the live viewer. Each test gets its activity through these helpers, except the one that starts
 * the app itself.
 */
package com.prirolix.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirolix.ecg.activities.SpauldingECGActivity;
import com.prirolix.ecg.devices.SpauldingGPSDevice;
import com.prirolix.ecg.screens.SpauldingFullDisclosureViewerScreen;
import com.prirolix.ecg.screens.SpauldingLiveViewerScreen;
import com.prirolix.ecg.screens.SpauldingLoginScreen;
import com.prirolix.ecg.screens.SpauldingSiteSelectionScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

/** Connecting the ECG device, the live viewer and recording, and full disclosure, with the SE2100iQ stand-in. */
public class AcquisitionTest extends SpauldingTestBase {
    /**
     * An index into the list shown after the multi-site login; LoginTest clicks the same index 1
     * and then sees South Clinic in the navigation bar.
     */
    private static final int SOUTH_CLINIC = 1; // the multi-site user's site whose recording mode is the user's choice
    private SpauldingECGActivity activity;

    /** Logs in (choosing the site at that index of the multi-site user's list) and waits for the connection screen. */
    private void toConnectionScreen(String user, int site) {
        // Passwords follow the user + "-pass" pattern, so "single" logs in with "single-pass".
        activity = logIn(startApp(), user, user + "-pass");
        // A site of -1 stands for the single-site user, who goes straight to the connection screen
        // with no list to choose from.
        if (site >= 0) {
            waitFor("the site list", () -> currentScreen(activity) instanceof SpauldingSiteSelectionScreen);
            ListView sites = activity.findViewById(R.id.siteListView);
            // The adapter builds the row view the click needs; the right action-bar button then
            // confirms the chosen site.
            sites.performItemClick(sites.getAdapter().getView(site, null, sites), site, site);
            activity.getRightActionBarButton().performClick();
        }
        waitForConnectionScreen(activity);
    }

    private void toLiveViewer(String user, int site) {
        toConnectionScreen(user, site);
        // One second of signal is enough for the connection screen to hand over to the live
        // viewer.
        ecg.send(1);
        waitFor("the live viewer", () -> currentScreen(activity) instanceof SpauldingLiveViewerScreen);
    }

    private void waitForTitle(String title) {
        waitFor(title, () -> title(activity).equals(title));
    }


    private void click(AlertDialog dialog, int button) {
        // Idling after the click lets the dialog's handler, and any screen change it starts, run
        // before the test checks the result.
        dialog.getButton(button).performClick();
        idle();
    }

    private String drawerText() {
        return ((TextView) activity.findViewById(R.id.unitOfMeasurementText)).getText().toString();
    }

    private boolean recordingKept() {
        // The file is looked for in getFilesDir(), the directory that GetFilesDirectory hands the
        // native core for its data.
        return new File(activity.getFilesDir(), "acquisition.raw").exists();
    }

    /** Records 10 seconds in the 10-second mode of the single-site user, up to the view-or-delete question. */
    private AlertDialog recordTenSeconds() {
        toLiveViewer("single", -1);
        // For the single-site user the record button starts the 10-second mode at once, with no
        // popup of choices.
        activity.getLeftActionBarButton().performClick();
        // The first 5 seconds must show 00:05 in the title; the second 5 reach 10 seconds, which
        // ends the recording with the view-or-delete question.
        ecg.send(5);
        waitForTitle("Recording 00:05");
        ecg.send(5);
        return dialog("Recording complete");
    }

    /** Starts a rhythm recording at the site where the user chooses: the record button offers both kinds. */
    private PopupMenu recordRhythm() {
        toLiveViewer("multi", SOUTH_CLINIC);
        activity.getLeftActionBarButton().performClick();
        // Robolectric shows no real menu, so the choice goes through the popup's listener; item 1
        // is Rhythm and item 0 is 10 Second, as the user-choice test asserts.
        PopupMenu choices = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(choices).getOnMenuItemClickListener().onMenuItemClick(choices.getMenu().getItem(1));
        return choices;
    }

    @Test
    public void theDeviceConnectsAndTheLiveViewerOpens() {
        toConnectionScreen("single", -1);
        assertEquals("Connect Device", title(activity));
        ecg.send(1);
        waitFor("the live viewer", () -> currentScreen(activity) instanceof SpauldingLiveViewerScreen);
        // Before recording, the title says nothing is being saved, and the drawer shows 25 mm/s
        // and 10 mm/mV.
        assertEquals("Not saving", title(activity));
        assertEquals("25 mm/s, 10 mm/mV", drawerText());
    }

    /** Logs in with Bluetooth switched off: the connection screen asks for it to be switched on. */
    private ShadowActivity.IntentForResult toConnectionScreenWithBluetoothOff() {
        // This must be set before login, so that isBTEnabled finds the adapter off when the
        // connection screen starts and asks with ACTION_REQUEST_ENABLE.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        toConnectionScreen("single", -1);
        // This is the latest startActivityForResult call, the one the connection screen made.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void bluetoothSwitchedOffIsAskedToBeSwitchedOn() {
        ShadowActivity.IntentForResult request = toConnectionScreenWithBluetoothOff();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // 1 is REQUEST_ENABLE_BLUETOOTH from the Bluetooth device class, so the answer can be told
        // apart in onActivityResult.
        assertEquals(1, request.requestCode);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is turned on in the shadow before the answer arrives, so the connection can go
        // ahead and one sent second opens the live viewer.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        ecg.send(1);
        waitFor("the live viewer", () -> currentScreen(activity) instanceof SpauldingLiveViewerScreen);
    }

    @Test
    public void bluetoothSwitchedOnAfterTheConnectionScreenIsLeftIsIgnored() {
        ShadowActivity.IntentForResult request = toConnectionScreenWithBluetoothOff();
        // Logging out leaves the connection screen while the switch-on request is still open.
        activity.findViewById(R.id.navBarLogoutButton).performClick();
        waitFor("the login screen", () -> currentScreen(activity) instanceof SpauldingLoginScreen);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // The late answer must not pull the app back from the login screen to the connection
        // screen.
        assertTrue(currentScreen(activity) instanceof SpauldingLoginScreen);
    }

    @Test
    public void aLocationPermissionAnswerWithNoScreenAskingIsKept() {
        activity = startApp();
        // The answer arrives with no screen having asked. The kept flag is what
        // SpauldingGPSDevice.connect reads so that it asks only once.
        activity.onRequestPermissionsResult(SpauldingGPSDevice.REQUEST_LOCATION_PERMISSION, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.getSharedPreferences("com.prirolix.ecg", Activity.MODE_PRIVATE)
                .getBoolean("hasUserRespondedToLocationPermissionRequest", false));
    }

    @Test
    public void aTenSecondRecordingEndsWithViewOrDeleteAndDeleteDiscardsIt() {
        AlertDialog viewOrDelete = recordTenSeconds();
        assertEquals("Recording 00:10", title(activity));
        // The file already exists while the question is open, so Delete has something to remove.
        assertTrue(recordingKept());

        click(viewOrDelete, DialogInterface.BUTTON_NEGATIVE);
        click(dialog("Are you sure"), DialogInterface.BUTTON_NEGATIVE); // Yes
        waitForConnectionScreen(activity);
        assertFalse(recordingKept());
    }

    @Test
    public void viewLoadsTheRecordingIntoTheFullDisclosureViewerWhichScrolls() {
        // The positive button is View.
        click(recordTenSeconds(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the full disclosure viewer", () -> currentScreen(activity) instanceof SpauldingFullDisclosureViewerScreen);
        assertEquals("25 mm/s, 10 mm/mV", drawerText());
        assertTrue(activity.getRightActionBarButton().isEnabled()); // Get Report: 10 seconds can be uploaded
        SeekBar scrollBar = activity.findViewById(R.id.fullDisclosureScrollBar);
        assertEquals(100, scrollBar.getMax()); // 10 seconds, in tenths

        View surface = activity.findViewById(R.id.openGLSurface);
        long now = SystemClock.uptimeMillis();
        // A drag from x 300 to x 100 at the same y moves the trace 200 pixels to the left, which
        // must scroll the record forward from progress 0.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 100, 0));
        idle();
        assertTrue(scrollBar.getProgress() > 0);

        // Leaving the viewer with back returns to the connection screen and, as after Delete,
        // removes acquisition.raw.
        activity.onBackPressed();
        waitForConnectionScreen(activity);
        assertFalse(recordingKept());
    }

    @Test
    public void theUserChoiceModeOffersBothAndARhythmIsStoppedByTheUserAfterTenSeconds() {
        PopupMenu choices = recordRhythm();
        assertEquals("10 Second", choices.getMenu().getItem(0).getTitle());
        assertEquals("Rhythm", choices.getMenu().getItem(1).getTitle());
        // After 9 seconds the stop button is still disabled, so a rhythm cannot be stopped before
        // 10 seconds; the tenth second enables it.
        ecg.send(9);
        waitForTitle("Recording 00:09");
        assertFalse(activity.getLeftActionBarButton().isEnabled());
        ecg.send(1);
        waitFor("the stop button", () -> activity.getLeftActionBarButton().isEnabled());
        // Stopping by hand after 10 seconds leads to the same completion dialog as the 10-second
        // mode.
        activity.getLeftActionBarButton().performClick();
        dialog("Recording complete");
    }

    @Test
    public void aDisconnectBeforeTenSecondsDeletesTheRecording() {
        toLiveViewer("single", -1);
        activity.getLeftActionBarButton().performClick();
        // Five seconds is under the 10-second minimum, so losing the link throws the recording
        // away.
        ecg.send(5);
        waitForTitle("Recording 00:05");
        // A lost link is reported by the core through onDisconnect(secondsReceived), which the
        // device class posts to the UI thread for the screen's listener.
        ecg.drop();
        click(dialog("disconnected"), DialogInterface.BUTTON_POSITIVE); // OK
        waitForConnectionScreen(activity);
        assertFalse(recordingKept());
    }

    @Test
    public void aDisconnectAfterTenSecondsOffersTheRecording() {
        recordRhythm();
        // Twelve seconds is past the minimum, so the disconnect dialog offers the recording, and
        // the viewer's scroll bar then spans 12 × 10 = 120 tenths.
        ecg.send(12);
        waitForTitle("Recording 00:12");
        ecg.drop();
        click(dialog("12"), DialogInterface.BUTTON_POSITIVE); // View (the seconds received are in the message)
        waitFor("the full disclosure viewer", () -> currentScreen(activity) instanceof SpauldingFullDisclosureViewerScreen);
        assertEquals(120, ((SeekBar) activity.findViewById(R.id.fullDisclosureScrollBar)).getMax());
    }

    @Test
    public void aLowBatteryIsWarnedOf() {
        // The level is set before the recorder is connected, so the warning is due once the live
        // viewer opens.
        ecg.setBattery(10);
        toLiveViewer("single", -1);
        dialog("battery is low");
    }

    @Test
    public void theDescriptionFollowsAChangedGainSetting() {
        click(recordTenSeconds(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the full disclosure viewer", () -> currentScreen(activity) instanceof SpauldingFullDisclosureViewerScreen);
        changeSetting("Full Disclosure", "Gain", 2);
        // The drawer text is waited for rather than read at once, because it follows the setting
        // change; the gain moves from 10 to 20 mm/mV while the speed stays at 25 mm/s.
        waitFor("the new gain", () -> drawerText().equals("25 mm/s, 20 mm/mV"));
    }
}
