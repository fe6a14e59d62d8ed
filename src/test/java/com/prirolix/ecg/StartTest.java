package com.prirolix.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.prirolix.ecg.activities.SpauldingECGActivity;
import com.prirolix.ecg.screens.SpauldingLoginScreen;

import org.junit.Test;

public class StartTest extends SpauldingTestBase {

    @Test
    public void startShowsLoginScreenWithTextsFromTheCore() {
        SpauldingECGActivity activity = startApp();

        assertTrue(currentScreen(activity) instanceof SpauldingLoginScreen);
        assertEquals("Login", title(activity));
        assertEquals("Username", ((EditText) activity.findViewById(R.id.usernameField)).getHint().toString());
        assertEquals("Password", ((EditText) activity.findViewById(R.id.passwordField)).getHint().toString());
        String texts = screenTexts(activity);
        assertTrue(texts, texts.contains("Create Account") && texts.contains("Forgot Password"));
    }
}
