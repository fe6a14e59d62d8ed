/*
 * Runs recording, upload, reporting and the upload queue end to end against the server stub and
 * recorder stub that the base class prepares. The helpers build on each other: recordAndView logs
 * in, streams one second to reach the live viewer, records ten more seconds and opens the full
 * disclosure viewer; failUpload adds a Get Report with the server stopped; nextLogin logs out and
 * back in. Results are checked in three places: the activity's screens and dialogs, the queue and
 * tmp folders in the app's files directory, and the files the server stub stored under
 * receivedDir.
 */
package com.prirolix.ecg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.prirolix.ecg.activities.SpauldingECGActivity;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;
import com.prirolix.ecg.screens.SpauldingFullDisclosureViewerScreen;
import com.prirolix.ecg.screens.SpauldingLiveViewerScreen;
import com.prirolix.ecg.screens.SpauldingQueuedUploadScreen;
import com.prirolix.ecg.screens.SpauldingReportScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipFile;

import stubs.server.SpauldingServerStub;

public class UploadTest extends SpauldingTestBase {
    /**
     * Set by recordAndView; every other helper reads it, so each test starts with recordAndView or
     * failUpload.
     */
    private SpauldingECGActivity app;


    /** Logs out from the drawer and in again. */
    private void nextLogin() {
        app.findViewById(R.id.navBarLogoutButton).performClick();
        // Polls the title rather than the screen class until the login screen's title returns.
        waitFor("the login screen", () -> title(app).equals("Login"));
        // Always logs in as single, the account failUpload records with, so that account's queued
        // uploads are offered.
        logIn(app, "single", "single-pass");
    }

    private void recordAndView(String user) throws IOException {
        recordAndView(user, false);
    }

    /** Logs in, records 10 seconds (flat: as with the electrodes off) and views them: the full disclosure viewer. */
    private void recordAndView(String user, boolean flat) throws IOException {
        // Each test account's password is its name followed by -pass.
        app = logIn(startApp(), user, user + "-pass");
        waitForConnectionScreen(app);
        // One second of frames is enough for the app to leave the connection screen for the live
        // viewer.
        ecg.send(1);
        waitFor("the live viewer", () -> currentScreen(app) instanceof SpauldingLiveViewerScreen);
        // The left button's click and the ten seconds of frames that follow make up the recording
        // that ends in the Recording complete dialog.
        app.getLeftActionBarButton().performClick();
        ecg.send(10);
        AlertDialog viewOrDelete = dialog("Recording complete");
        if (flat) {
            File recording = new File(app.getFilesDir(), "acquisition.raw");
            // A new byte array is all zeros, so the recording keeps its length but becomes a flat
            // line before it is viewed or uploaded.
            Files.write(recording.toPath(), new byte[(int) recording.length()]);
        }
        viewOrDelete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the right button as well keeps callers from pressing Get Report before the
        // viewer has finished loading.
        waitFor("the full disclosure viewer", () -> currentScreen(app) instanceof SpauldingFullDisclosureViewerScreen
                && app.getRightActionBarButton().isEnabled());
    }


    private void waitForReport() {
        waitFor("the report screen", () -> currentScreen(app) instanceof SpauldingReportScreen);
    }

    /** The report screen's PNG. */
    private byte[] reportPNG() throws IOException {
        File[] files = new File(app.getFilesDir(), "tmp").listFiles();
        // Relies on tmp holding the report's PNG as its only file.
        return Files.readAllBytes(files[0].toPath());
    }

    /** The width and height of the report screen's PNG (its IHDR). */
    private int[] reportSize() throws IOException {
        ByteBuffer png = ByteBuffer.wrap(reportPNG());
        // A PNG starts with an 8-byte signature, then the IHDR chunk's 4-byte length and 4-byte
        // type, so width is the big-endian int at offset 16 and height the one at 20; ByteBuffer
        // reads big-endian by default.
        return new int[] {png.getInt(16), png.getInt(20)};
    }

    /** Get Report, then Cancel while the server's report is awaited: the local report. */
    private void cancelForTheLocalReport() {
        app.getRightActionBarButton().performClick();
        waitFor("waiting for the report", () -> screenTexts(app).contains("Waiting for report"));
        // Once the waiting text shows, the same right button acts as Cancel, which gives the local
        // report instead of the server's.
        app.getRightActionBarButton().performClick();
        waitForReport();
    }

    /** The samples in the queued package. */
    private byte[] queuedSamples() throws IOException {
        // Only .zip names count as packages, and the first one listed is read.
        File[] packages = new File(app.getFilesDir(), "queue").listFiles((dir, name) -> name.endsWith(".zip"));
        try (ZipFile zip = new ZipFile(packages[0])) {
            // Comparing these bytes across runs shows whether a setting altered the stored ECG
            // itself.
            return zip.getInputStream(zip.getEntry("ecg.raw")).readAllBytes();
        }
    }

    /** Where the server stand-in keeps the app's last package ("ecg") or its reader assignment ("readers"). */
    private Path kept(String kind, String site) {
        // The name is the current package checksum as 16 zero-padded lowercase hex digits: a
        // checksum of 255 gives 00000000000000ff.
        String name = String.format("%016x", SpauldingSingleton.GetCurrentAcquisitionPackageChecksum());
        // The path is receivedDir/kind/site/name, ending in .zip for packages and .json for reader
        // assignments.
        return server.receivedDir.resolve(kind).resolve(site).resolve(name + (kind.equals("ecg") ? ".zip" : ".json"));
    }

    private int queued() {
        String[] files = new File(app.getFilesDir(), "queue").list();
        // Counts two files per queued upload: four files are two uploads, and a missing queue
        // folder counts as none.
        return files == null ? 0 : files.length / 2;
    }

    /** Runs the steps with the server stand-in stopped, then starts it again on its port. */
    private void withServerStopped(Runnable steps) throws IOException {
        // The port is read before stopping so the restart can reuse it.
        int port = java.net.URI.create(server.baseURL).getPort();
        server.stop();
        try {
            steps.run();
        } finally {
            // Runs in finally so later tests still have a server; the new stub takes the old port,
            // so the URL the core was given still reaches it.
            server = SpauldingServerStub.start(port);
        }
    }

    /** Get Report with the server stand-in stopped: the upload error, a local report, the ECG queued. */
    private void failUpload() throws IOException {
        recordAndView("single");
        withServerStopped(() -> {
            app.getRightActionBarButton().performClick();
            // With the server down, Get Report shows the upload error; confirming it leads on to
            // the local report.
            dialog("could not be uploaded").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForReport();
        });
        // The failed package stays in the queue as exactly one upload.
        assertEquals(1, queued());
    }

    private void waitForQueuedUploads() {
        waitFor("the queued uploads", () -> currentScreen(app) instanceof SpauldingQueuedUploadScreen);
    }

    @Test
    public void getReportUploadsAndShowsTheServersReport() throws Exception {
        // Location allowed: the live viewer keeps the position with the ECG.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(47.5);
        position.setLongitude(-122.25);
        // The simulated fix at 47.5, -122.25 is set before recording so that it is in place while
        // the live viewer runs.
        shadowOf(locations).simulateLocation(position);
        recordAndView("single");
        app.getRightActionBarButton().performClick();
        // Passing through the waiting text shows that the server's report was awaited, not a local
        // one.
        waitFor("waiting for the report", () -> screenTexts(app).contains("Waiting for report"));
        waitForReport();
        try (ZipFile zip = new ZipFile(kept("ecg", "northclinic").toFile())) {
            // The package the server stored for this site must carry the simulated latitude in its
            // acquisition.json.
            JSONObject gps = new JSONObject(new String(zip.getInputStream(zip.getEntry("acquisition.json")).readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("gps");
            assertEquals(47.5, gps.getDouble("latitude"), 1e-9);
        }
        String url = shadowOf((WebView) app.findViewById(R.id.reportImageView)).getLastLoadedUrl();
        // The report is loaded as a PNG from a content URI under the activity's FileProvider
        // authority.
        assertTrue(url, url.startsWith("content://com.prirolix.ecg.activities.SpauldingECGActivity/") && url.endsWith(".png"));
        // A successful upload leaves nothing in the queue.
        assertEquals(0, queued());
    }

    @Test
    public void theReportIsSharedAndSentToAReader() throws Exception {
        recordAndView("single");
        app.getRightActionBarButton().performClick();
        waitForReport();

        // The image button shares the report as an image/png ACTION_SEND whose stream extra points
        // at the PNG.
        app.getRightActionBarImageButton().performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".png"));

        app.getRightActionBarInnerImageButton().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Dr. Reader Two
        // The reader button is disabled once the assignment has been sent.
        waitFor("the reader button disabled", () -> !app.getRightActionBarInnerImageButton().isEnabled());
        String assignment = new String(Files.readAllBytes(kept("readers", "northclinic")));
        // The chosen reader shows up in the stored assignment as id 8.
        assertTrue(assignment, assignment.contains("\"id\":8"));

        // The left button goes back from the report to the viewer.
        app.getLeftActionBarButton().performClick();
        waitFor("the full disclosure viewer", () -> currentScreen(app) instanceof SpauldingFullDisclosureViewerScreen);
    }

    @Test
    public void aFailedUploadIsQueuedAndSentAtTheNextLogin() throws Exception {
        failUpload();
        assertFalse(app.getRightActionBarInnerImageButton().isShown()); // a local report goes to no reader

        nextLogin();
        waitForQueuedUploads();
        // The queued row names the account that recorded it.
        assertTrue(screenTexts(app).contains("single"));
        withServerStopped(() -> {
            app.getRightActionBarButton().performClick(); // the retry fails too: the ECG stays queued
            // After the failed retry the app still moves on to the connection screen.
            waitForConnectionScreen(app);
        });
        assertEquals(1, queued());

        nextLogin();
        waitForQueuedUploads();
        app.getRightActionBarButton().performClick();
        // With the server up, the row reaches Complete before the app moves on, the package is
        // stored on the server and the queue empties.
        waitFor("the upload", () -> screenTexts(app).contains("Complete"));
        waitForConnectionScreen(app);
        assertTrue(Files.exists(kept("ecg", "northclinic")));
        assertEquals(0, queued());
    }

    @Test
    public void theQueueGoesOnWhenAnUploadsRowIsOutOfView() throws Exception {
        failUpload();
        File queue = new File(app.getFilesDir(), "queue");
        for (File file : queue.listFiles()) { // a second ECG queued after the first
            // Every queue file is copied, the zip and its companion alike, so the copies form a
            // whole second upload and queued() gives 2.
            Files.copy(file.toPath(), queue.toPath().resolve("z" + file.getName()));
        }
        nextLogin();
        waitForQueuedUploads();
        ListView rows = app.findViewById(R.id.queuedUploadTable);
        rows.getLayoutParams().height = 0; // too short to show the second row
        rows.requestLayout();
        // Uploading all must still send the row that never got a view: both uploads leave the
        // queue.
        app.getRightActionBarButton().performClick();
        waitForConnectionScreen(app);
        assertEquals(0, queued());
    }

    @Test
    public void skipLeavesTheQueueForTheNextLogin() throws Exception {
        failUpload();
        nextLogin();
        waitForQueuedUploads();
        // The inner right button skips the queue without uploading and goes straight to the
        // connection screen.
        app.getRightActionBarButtonInner().performClick();
        waitForConnectionScreen(app);
        nextLogin();
        waitForQueuedUploads();
        // The skipped upload is offered again at the next login.
        assertTrue(screenTexts(app).contains("single"));
    }

    @Test
    public void cancelGivesTheLocalReportInTheLayoutSetting() throws Exception {
        recordAndView("single");
        changeSetting("ECG Report", "Report Layout", 0); // 12 x 1
        cancelForTheLocalReport();
        // 12 rows of 25 mm, calibration pulses at the start of each row: 270 x 310 mm at 4 px/mm.
        assertEquals(1080, reportSize()[0]);
        assertEquals(1240, reportSize()[1]);
        // Cancelling still leaves the package queued for a later upload.
        assertEquals(1, queued());
    }

    @Test
    public void theLowPassFilterChangesTheLocalReportButNotThePackage() throws Exception {
        recordAndView("single");
        // The same recording gives two local reports, with the filter off and then at 40 Hz; the
        // viewer is reopened between them.
        changeSetting("Filter", "Low Pass Filter", 0); // Off
        cancelForTheLocalReport();
        byte[] unfiltered = reportPNG();
        byte[] samples = queuedSamples();
        app.getLeftActionBarButton().performClick();
        waitFor("the full disclosure viewer", () -> currentScreen(app) instanceof SpauldingFullDisclosureViewerScreen);
        changeSetting("Filter", "Low Pass Filter", 1); // 40 Hz
        cancelForTheLocalReport();
        // The drawn report changes while the queued samples match byte for byte, so the filter
        // acts only on the report.
        assertFalse(Arrays.equals(unfiltered, reportPNG()));
        assertArrayEquals(samples, queuedSamples());
    }

    @Test
    public void theAcceptRejectPromptStopsOnRejectAndGoesOnOnAccept() throws Exception {
        recordAndView("consent");
        // The stub keeps packages for the whole run, so the site's earlier count is taken first; a
        // reject must leave it unchanged.
        int uploads = server.received("ecg", "westclinic").size();
        app.getRightActionBarButton().performClick();
        dialog("core lab").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining the consent prompt brings the warning that the ECG will not be sent; declining
        // that as well keeps the user in the viewer.
        dialog("will not be sent").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Half a second lets any posted screen change run before checking that nothing moved.
        idleFor(500);
        assertTrue(currentScreen(app) instanceof SpauldingFullDisclosureViewerScreen);
        assertEquals(uploads, server.received("ecg", "westclinic").size());

        app.getRightActionBarButton().performClick();
        // Accepting the prompt lets the upload go on to the server's report.
        dialog("core lab").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForReport();
        assertTrue(Files.exists(kept("ecg", "westclinic")));
    }

    @Test
    public void anECGTheServerCannotReadGivesItsMessageAndIsDeleted() throws Exception {
        recordAndView("single", true);
        app.getRightActionBarButton().performClick();
        // The server rejects the flat recording; its message is shown and confirmed before the
        // report appears.
        dialog("could not process").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForReport();
        assertEquals(0, queued());
        // A rejected ECG is neither queued nor kept: the raw recording is deleted as well.
        assertFalse(new File(app.getFilesDir(), "acquisition.raw").exists());
    }
}
