/*
 * Drives the settings activity, the about dialog, log out and a site's inactivity timeout through
 * the main activity's navigation bar, and checks what each leaves behind. Tests that reach the
 * settings or log out first log in and wait for the connection screen. openSettings and clickRow
 * work as a pair: the first builds the settings activity from the intent the main activity
 * started, and the second finds a preference row by its title in that activity's list. Two tests
 * end with restartApp and read the Login button's enabled state to tell whether a login was
 * remembered.
 */
package com.prirolix.ecg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.prirolix.ecg.activities.SpauldingECGActivity;
import com.prirolix.ecg.activities.SpauldingSettingsActivity;
import com.prirolix.ecg.screens.SpauldingLoginScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings, about, log out and the inactivity timeout. */
public class SessionTest extends SpauldingTestBase {
    private SpauldingSettingsActivity openSettings(SpauldingECGActivity app) {
        app.findViewById(R.id.navBarSettingsButton).performClick();
        // Robolectric records the intent instead of starting the activity, so the settings
        // activity is built from getNextStartedActivity after the click.
        SpauldingSettingsActivity settings = Robolectric.buildActivity(SpauldingSettingsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Idling lets the preference fragment lay out the list that clickRow reads.
        idle();
        return settings;
    }

    /** Clicks the settings row with this title; returns its preference as it was before the click. */
    private Preference clickRow(SpauldingSettingsActivity settings, String title) {
        // The first fragment is taken as the preference fragment; its list has one row per
        // preference, so a title match gives both the position and the preference.
        ListView list = (ListView) settings.getFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Rows that are not Preference objects are skipped, and the first matching title wins.
            if (item instanceof Preference && title.equals(((Preference) item).getTitle().toString())) {
                // A click with a null view is enough for the list to act on the preference; idle
                // then runs what the click posted.
                list.performItemClick(null, i, i);
                idle();
                return (Preference) item;
            }
        }
        // An AssertionError makes a missing or renamed setting show as a test failure.
        throw new AssertionError("No setting " + title);
    }

    @Test
    public void aSettingChangeIsKeptAndTakesEffect() {
        SpauldingECGActivity app = logIn(startApp(), "single", "single-pass");
        waitForConnectionScreen(app);
        SpauldingSettingsActivity settings = openSettings(app);
        clickRow(settings, "Always Require Login");
        // The Rhythm Lead dialog is dismissed so that the next latest dialog read is the Report
        // Layout one.
        assertTrue(clickRow(settings, "Rhythm Lead") instanceof ListPreference);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        clickRow(settings, "Report Layout");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 12 x 1: no room for a rhythm lead
        idle();
        clickRow(settings, "Rhythm Lead");
        // Reopening Rhythm Lead after the layout change shows a single choice, so one setting
        // changed what another offers.
        assertArrayEquals(new String[] {"None"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());

        assertTrue("no remembered login when login is forced", restartApp().getRightActionBarButton().isEnabled());
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        // About needs no login: it is opened straight from the first screen, and its message is
        // matched as a substring.
        startApp().findViewById(R.id.navBarAboutButton).performClick();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Spaulding iQ\nVersion 1.2.5.1"));
    }

    @Test
    public void logOutReturnsToTheLoginScreenAndEndsTheRememberedLogin() {
        SpauldingECGActivity app = logIn(startApp(), "single", "single-pass");
        waitForConnectionScreen(app);
        View logOut = app.findViewById(R.id.navBarLogoutButton);
        assertTrue(logOut.isEnabled());
        logOut.performClick();
        // Log out finishes through posted work, so the screen is polled with waitFor instead of
        // checked once.
        waitFor("the login screen", () -> currentScreen(app) instanceof SpauldingLoginScreen);
        // The log out button is enabled only while logged in: enabled before the click, disabled
        // afterwards.
        assertFalse(logOut.isEnabled());
        assertTrue("no remembered login after a log out", restartApp().getRightActionBarButton().isEnabled());
    }

    @Test
    public void theSitesInactivityTimeoutLogsOutAndClosesTheSettings() {
        // The wait message gives this account's site a 3 s inactivity timeout, well inside
        // waitFor's 15 s limit.
        SpauldingECGActivity app = logIn(startApp(), "timeout", "timeout-pass");
        waitForConnectionScreen(app);
        SpauldingSettingsActivity settings = openSettings(app);
        // Nothing is clicked while waiting, so the timeout fires with the settings activity in
        // front and must still reach the main activity.
        waitFor("the login screen after 3 s without action", () -> currentScreen(app) instanceof SpauldingLoginScreen);
        assertTrue(settings.isFinishing());
    }
}
