/*
 * Exercises the demographics window that the app opens from the live viewer or from Get Report.
 * Each test builds the window with Robolectric from the intent the app fired, finds its fields in
 * the table by their mapping-id tags, and passes the window's result back to the app by hand. The
 * tests cover searching for a subject and confirming it with a visit and a reader, and checking a
 * new subject for errors and duplicates. They also cover a site where the upload waits for
 * demographics, checked in the zip the server received.
 */
package com.prirolix.ecg;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.prirolix.ecg.activities.SpauldingDemographicsActivity;
import com.prirolix.ecg.activities.SpauldingECGActivity;
import com.prirolix.ecg.screens.SpauldingFullDisclosureViewerScreen;
import com.prirolix.ecg.screens.SpauldingLiveViewerScreen;
import com.prirolix.ecg.screens.SpauldingReportScreen;
import com.prirolix.ecg.screens.SpauldingUploadScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;


import java.util.zip.ZipFile;

/** Mapping ids of the stand-in's site databases: 1 Subject ID, 2 First Name, 3 Last Name, 4 Date of Birth, 6 Weight. */
public class DemographicsTest extends SpauldingTestBase {
    /**
     * The two activities are tied together only through the intents and results that the tests
     * pass between them.
     */
    private SpauldingECGActivity app;
    private Activity demographics;

    /** Logs in (choosing the site when given) and connects the recorder. */
    private void toLiveViewer(String user, String site) {
        app = logIn(startApp(), user, user + "-pass");
        if (site != null) {
            // This waits for the site's name rather than for a screen type, because the row is
            // then found by its text, not by its index.
            waitFor("the site list", () -> screenTexts(app).contains(site));
            ListView sites = app.findViewById(R.id.siteListView);
            for (int i = 0; i < sites.getCount(); i++) {
                View row = sites.getAdapter().getView(i, null, sites);
                // Each row's first child holds the site name. A matching row is clicked, and the
                // confirm button is pressed once the loop ends.
                if (((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().equals(site)) {
                    sites.performItemClick(row, i, 0);
                }
            }
            app.getRightActionBarButton().performClick();
        }
        waitForConnectionScreen(app);
        ecg.send(1);
        waitFor("the live viewer", () -> currentScreen(app) instanceof SpauldingLiveViewerScreen);
    }

    /** Runs the demographics window as the app started it. */
    private void open(Intent intent) {
        // setup() runs the activity through create, start and resume, so the table is filled
        // before the test reads it.
        demographics = Robolectric.buildActivity(SpauldingDemographicsActivity.class, intent).setup().get();
    }

    private void openFromLiveViewer() {
        // The image button on the right of the action bar opens demographics with startActivity;
        // the shadow hands over that intent.
        app.getRightActionBarImageButton().performClick();
        open(shadowOf(app).getNextStartedActivity());
    }

    private String title() {
        return ((TextView) demographics.findViewById(R.id.demographicsTitle)).getText().toString();
    }

    private LinearLayout table() {
        return demographics.findViewById(R.id.demographicsTable);
    }

    private TextView field(int mappingID) {
        // Each field's view is tagged with its mapping id as an Integer, so field(3) finds Last
        // Name.
        return table().findViewWithTag(mappingID);
    }

    private void press(int button) {
        demographics.findViewById(button).performClick();
        idle();
    }

    private void pick(int position) {
        ListView subjects = demographics.findViewById(R.id.demographicsListView);
        // Clicks a list row by position with no view, then idles so the window can switch to its
        // next page.
        subjects.performItemClick(null, position, 0);
        idle();
    }

    /** The spinner of the row after the six fields: 0 the visit, 1 the reader. */
    private Spinner choice(int row) {
        // Children 0 to 5 are the six fields, so the visit spinner is child 6 and the reader
        // spinner is child 7.
        return table().getChildAt(6 + row).findViewById(R.id.demographicsSpinner);
    }

    private boolean marked(String label) {
        for (int i = 0; i < table().getChildCount(); i++) {
            TextView text = table().getChildAt(i).findViewById(R.id.demographicsLabel);
            if (text != null && text.getText().toString().equals(label)) {
                // A field that failed the check has its label drawn in the red colour; any other
                // colour counts as unmarked.
                return text.getCurrentTextColor() == demographics.getResources().getColor(R.color.red);
            }
        }
        // Failing on an unknown label stops a renamed field from passing as unmarked.
        throw new AssertionError("no field " + label);
    }

    @Test
    public void aSubjectFoundBySearchIsConfirmedWithAVisitAndAReaderAndCommitted() {
        toLiveViewer("single", null);
        openFromLiveViewer();
        assertEquals("Subjects", title());
        // The joined screen texts show the column headers followed by the first subject's values.
        assertTrue(screenTexts(demographics).contains("Subject ID\nFirst Name\nLast Name\nDate of Birth\nNC1001\nAnna\nBerg"));

        press(R.id.searchDemographicsButton);
        assertEquals("Search Subjects", title());
        // The search is by Last Name in capitals; the two matching subjects are listed and the
        // third is not, so the match ignores case.
        field(3).setText("BERG");
        press(R.id.buttonOne);
        String found = screenTexts(demographics);
        assertTrue(found, found.contains("Anna") && found.contains("Lena") && !found.contains("Tom"));

        // Confirming shows the found subject with locked fields and the visit set to Baseline;
        // only the visit, the reader and the weight are then changed.
        pick(2);
        assertEquals("Confirm Subject", title());
        assertEquals("Bergman", field(3).getText().toString());
        assertFalse(field(3).isEnabled());
        assertEquals("Baseline", choice(0).getSelectedItem().toString());
        choice(0).setSelection(2);
        choice(1).setSelection(2);
        field(6).setText("61.5");
        press(R.id.buttonOne);
        assertTrue(demographics.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(demographics).getResultCode());

        // Opening the window again goes straight to Confirm Subject, keeping the committed
        // subject, weight and reader.
        openFromLiveViewer();
        assertEquals("Confirm Subject", title());
        assertEquals("Lena", field(2).getText().toString());
        assertEquals("61.5", field(6).getText().toString());
        assertEquals("Dr. Reader Two", choice(1).getSelectedItem());
    }

    @Test
    public void aNewSubjectIsValidatedAndOneMatchingAnExistingSubjectIsOfferedIt() {
        toLiveViewer("single", null);
        openFromLiveViewer();
        press(R.id.editDemographicsButton);
        assertEquals("New Subject", title());
        // Too short an ID, an empty First Name and a weight that is not a number must be marked,
        // while a lower-case Last Name and a picked date must not be.
        field(1).setText("NC12");
        field(3).setText("berg");
        field(6).setText("heavy");
        demographics.findViewById(R.id.dateSelectionButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateDate(1962, 2, 14); // March: months count from 0
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Month index 2 plus one gives 03, so the date is shown as month/day/year.
        assertEquals("03/14/1962", field(4).getText().toString());
        press(R.id.buttonOne);
        assertEquals("New Subject", title());
        assertTrue(marked("Subject ID") && marked("First Name") && marked("Weight (kg)"));
        assertFalse(marked("Last Name") || marked("Date of Birth"));

        // With the ID and first name filled in, the details match a subject already kept, so
        // commit asks first instead of saving.
        field(1).setText("NC1009");
        field(2).setText("Anna");
        press(R.id.buttonOne);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A subject with these details already exists. Use the existing subject?", shadowOf(prompt).getMessage());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Confirm Subject", title());
        // Taking the existing subject replaces the typed ID with that subject's own ID.
        assertEquals("NC1001", field(1).getText().toString());

        // buttonTwo on the confirm page goes back to an editable New Subject form.
        press(R.id.buttonTwo);
        assertEquals("New Subject", title());
        assertTrue(field(1).isEnabled());
    }

    @Test
    public void whenTheSiteRequiresDemographicsGetReportAsksForThemBeforeTheUpload() throws Exception {
        // At this site the user picks the recording kind, and demographics must be given before
        // Get Report uploads.
        toLiveViewer("multi", "South Clinic");
        app.getLeftActionBarButton().performClick();
        PopupMenu choices = ShadowPopupMenu.getLatestPopupMenu(); // the user chooses at this site: 10 Second
        shadowOf(choices).getOnMenuItemClickListener().onMenuItemClick(choices.getMenu().getItem(0));
        ecg.send(10);
        // Any dialog that is showing will do, so the wait does not depend on the wording of the
        // end-of-recording message.
        waitFor("the end of the recording", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // View
        waitFor("the full disclosure viewer", () -> currentScreen(app) instanceof SpauldingFullDisclosureViewerScreen);

        app.getRightActionBarButton().performClick(); // Get Report
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        // Get Report starts demographics for a result, with request code 2, instead of going
        // straight to the upload.
        assertEquals(2, request.requestCode);
        open(request.intent);
        // At this site the list is titled Patients instead of Subjects.
        assertEquals("Patients", title());
        pick(1);
        press(R.id.buttonOne);
        // Committing alone does not start the upload; the app moves on only when the result
        // reaches it.
        assertFalse(currentScreen(app) instanceof SpauldingUploadScreen);
        // Robolectric does not return a finished activity's result by itself, so its code and
        // intent are delivered to the app here.
        shadowOf(app).receiveResult(request.intent, shadowOf(demographics).getResultCode(), shadowOf(demographics).getResultIntent());
        waitFor("the upload", () -> currentScreen(app) instanceof SpauldingUploadScreen);
        waitFor("the report", () -> currentScreen(app) instanceof SpauldingReportScreen);
        // The first upload the server received under ecg for the site holds acquisition.json,
        // whose demographics must carry the chosen subject's ID.
        try (ZipFile zip = new ZipFile(server.received("ecg", "southclinic").get(0).toFile())) {
            JSONObject description = new JSONObject(new String(zip.getInputStream(zip.getEntry("acquisition.json")).readAllBytes(), UTF_8));
            assertEquals(201, description.getJSONObject("demographics").getInt("subjectID"));
        }
    }
}
