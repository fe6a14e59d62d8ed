/*
 * Runs logins against the local server and checks where each one ends: the connection screen with
 * the log uploaded, a remembered login after a restart, the account pages, a multi-site user's
 * site list, each error message, and logins when the server cannot be reached. Dialogs are
 * dismissed once found, so the next login on the same activity can go ahead.
 */
package com.prirolix.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.prirolix.ecg.activities.SpauldingECGActivity;
import com.prirolix.ecg.jniwrappers.SpauldingServerUtils;
import com.prirolix.ecg.screens.SpauldingSiteSelectionScreen;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

/** Log in, with its errors; the remembered login; create account and forgot password; multi-site users; the log. */
public class LoginTest extends SpauldingTestBase {
    private void waitForDialog(String message) {
        dialog(message).dismiss();
    }

    @Test
    public void singleSiteLoginReachesTheConnectionScreenAndUploadsTheLog() throws Exception {
        SpauldingECGActivity app = logIn(startApp(), "single", "single-pass");
        waitForConnectionScreen(app);
        assertEquals("single", ((TextView) app.findViewById(R.id.navBarLoginInfo)).getText().toString());
        // Log zips reach the server under logs for the user's site; the last of them holds the
        // login just made.
        List<Path> logs = server.received("logs", "northclinic");
        try (ZipFile zip = new ZipFile(logs.get(logs.size() - 1).toFile())) {
            String log = new String(zip.getInputStream(zip.getEntry("spaulding.log")).readAllBytes());
            assertTrue(log.contains("Logged on as single"));
        }
    }

    @Test
    public void rememberedLoginLogsInByItselfOnTheNextStart() {
        waitForConnectionScreen(logIn(startApp(), "single", "single-pass"));
        // The restart reaches the connection screen with no logIn call, so the login kept from the
        // first start is used.
        waitForConnectionScreen(restartApp());
    }

    @Test
    public void createAccountAndForgotPasswordOpenTheServersPages() {
        SpauldingECGActivity app = startApp();
        app.findViewById(R.id.createAccountButton).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Both pages open as ACTION_VIEW intents on paths under the server's base URL.
        assertEquals(server.baseURL + "/account/create", intent.getDataString());
        app.findViewById(R.id.forgotPasswordButton).performClick();
        assertEquals(server.baseURL + "/account/reset", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void multiSiteLoginListsTheSitesAndConnectsToTheChosenOne() {
        SpauldingECGActivity app = logIn(startApp(), "multi", "multi-pass");
        waitFor("the site list", () -> currentScreen(app) instanceof SpauldingSiteSelectionScreen);
        ListView sites = (ListView) app.findViewById(R.id.siteListView);
        assertEquals(3, sites.getCount());
        TextView closed = (TextView) ((android.view.ViewGroup) sites.getAdapter().getView(2, null, sites)).getChildAt(0);
        // A closed site keeps its row, with its reason in brackets, but the adapter disables that
        // row so it cannot be chosen.
        assertEquals("East Clinic [Closed for renovation]", closed.getText().toString());
        assertFalse(sites.getAdapter().isEnabled(2));
        sites.performItemClick(sites.getAdapter().getView(1, null, sites), 1, 1);
        app.getRightActionBarButton().performClick();
        waitForConnectionScreen(app);
        assertEquals("South Clinic", ((TextView) app.findViewById(R.id.navBarSiteInfo)).getText().toString());
    }

    @Test
    public void loginErrorsShowTheirMessages() {
        SpauldingECGActivity app = startApp();
        logIn(app, "single", "wrong");
        waitForDialog("Invalid username or password.");
        logIn(app, "", "");
        waitForDialog("Invalid username or password.");
        logIn(app, "closed", "closed-pass");
        waitForDialog("Your account has no active sites.");
        logIn(app, "outdated", "outdated-pass");
        waitForDialog("This version of the app is no longer supported.");
    }

    @Test
    public void withoutConnectionTheKeptSiteDatabaseIsUsedByItsAccountElseNoInternet() {
        // No server answers at this address, and no site database has been kept yet, so the first
        // login fails with the no-internet message.
        SpauldingServerUtils.SetCurrentServerURL("http://localhost:1");
        SpauldingECGActivity app = logIn(startApp(), "single", "single-pass");
        waitForDialog("No internet connection.");
        SpauldingServerUtils.SetCurrentServerURL(server.baseURL);
        // One successful login with the server reachable keeps the account's site database for
        // later offline use.
        waitForConnectionScreen(logIn(app, "single", "single-pass"));
        SpauldingServerUtils.SetCurrentServerURL("http://localhost:1");
        // Offline again, the restart still reaches the connection screen through the remembered
        // login.
        SpauldingECGActivity restarted = restartApp();
        waitForConnectionScreen(restarted);
        restarted.findViewById(R.id.navBarLogoutButton).performClick();
        waitFor("the login screen", () -> title(restarted).equals("Login"));
        // A wrong password for the same account cannot use the kept data, so it fails with the
        // no-internet message.
        logIn(restarted, "single", "another-pass");
        waitForDialog("No internet connection.");
    }
}
