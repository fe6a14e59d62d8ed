/*
 * Checks a fresh start and two start-up behaviours: the login screen with its title, field hints
 * and links; the platform name the core derives from the screen qualifiers; and a screen created
 * from an attribute set finding its activity.
 */
package com.prirolix.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.prirolix.ecg.activities.SpauldingECGActivity;
import com.prirolix.ecg.jniwrappers.SpauldingAndroidFileRepository;
import com.prirolix.ecg.screens.SpauldingFullDisclosureViewerLoadingScreen;
import com.prirolix.ecg.screens.SpauldingLoginScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends SpauldingTestBase {

    @Test
    public void startShowsLoginScreenWithTextsFromTheCore() {
        SpauldingECGActivity activity = startApp();

        assertTrue(currentScreen(activity) instanceof SpauldingLoginScreen);
        assertEquals("Login", title(activity));
        assertEquals("Username", ((EditText) activity.findViewById(R.id.usernameField)).getHint().toString());
        assertEquals("Password", ((EditText) activity.findViewById(R.id.passwordField)).getHint().toString());
        // screenTexts gathers every visible text and hint, so both links are found wherever they
        // sit in the layout.
        String texts = screenTexts(activity);
        assertTrue(texts, texts.contains("Create Account") && texts.contains("Forgot Password"));
    }

    @Test
    public void aLargeExtraExtraHighDensityScreenIsATablet() {
        // The qualifiers are set before restartApp, so the Application's onCreate runs again under
        // the new screen configuration.
        RuntimeEnvironment.setQualifiers("xlarge-xxhdpi");
        restartApp();
        assertEquals("AndroidTablet", SpauldingAndroidFileRepository.GetPlatformName());
    }

    @Test
    public void aScreenMadeFromALayoutKnowsItsActivity() {
        SpauldingECGActivity activity = startApp();
        // The screen is built straight from an attribute set, as layout inflation would build it;
        // starting its transition must reach the activity and disable the left action bar button.
        new SpauldingFullDisclosureViewerLoadingScreen(activity, Robolectric.buildAttributeSet().build()).onBeginTransition();
        assertFalse(activity.getLeftActionBarButton().isEnabled());
    }
}
