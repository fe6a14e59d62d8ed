package com.prirolix.ecg;

import android.widget.EditText;

import com.prirolix.ecg.activities.SpauldingECGActivity;
import com.prirolix.ecg.screens.SpauldingConnectionScreen;

import org.robolectric.RuntimeEnvironment;

/** Logging in and restarting, for the login and session tests. */
public abstract class SessionTestBase extends SpauldingTestBase {
    protected static SpauldingECGActivity logIn(SpauldingECGActivity app, String user, String password) {
        ((EditText) app.findViewById(R.id.usernameField)).setText(user);
        ((EditText) app.findViewById(R.id.passwordField)).setText(password);
        app.getRightActionBarButton().performClick();
        return app;
    }

    /** A new start of the app's process: the Application starts the core again, then the launcher activity. */
    protected SpauldingECGActivity restartApp() {
        SpauldingApplication application = (SpauldingApplication) RuntimeEnvironment.getApplication();
        application.onCreate();
        application.setHaveAlreadyDisplayedInitialLoginScreen(false);
        return startApp();
    }

    protected void waitForConnectionScreen(SpauldingECGActivity app) {
        waitFor("the connection screen", () -> currentScreen(app) instanceof SpauldingConnectionScreen);
    }
}
