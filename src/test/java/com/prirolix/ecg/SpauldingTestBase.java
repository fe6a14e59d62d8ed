package com.prirolix.ecg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.prirolix.ecg.activities.SpauldingECGActivity;

import com.prirolix.ecg.jniwrappers.SpauldingServerUtils;
import com.prirolix.ecg.jniwrappers.SpauldingSetting;
import com.prirolix.ecg.jniwrappers.SpauldingSettingCategory;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;
import com.prirolix.ecg.screens.SpauldingConnectionScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.device.SE2100iQStub;
import stubs.server.SpauldingServerStub;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of every test: one Robolectric configuration for all of them (the native core loads in one class loader per JVM).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SpauldingTestBase {
    /** The Spaulding server's stand-in, one for the whole run. */
    protected static SpauldingServerStub server;
    /** The SE2100iQ recorder's stand-in, a new one each test; it sends ECG as the test asks. */
    protected SE2100iQStub ecg;

    /**
     * The files dir differs from test to test, so the cached roots must be dropped before anything
     * shares a file.
     */
    @Before
    public void pointCoreAtServerStub() throws Exception {
        // Host fix: FileProvider caches its roots (the files dir of the first test that used it) for the whole JVM.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The server is started once per JVM. Port 0 lets the OS pick a free port, and
        // withServerStopped later restarts it on that same port.
        if (server == null) {
            server = SpauldingServerStub.start(0);
        }
        SpauldingServerUtils.SetCurrentServerURL(server.baseURL);
        // Pace 0 means the recorder sends ECG only when a test calls send().
        ecg = new SE2100iQStub(0);
    }

    @After
    public void stopDevice() throws InterruptedException {
        ecg.stop();
        // Host fix: on a device each start of the app is a new process; here a test's recorder link threads would
        // outlive it and take the next test's recorder.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads named exactly "SE2100iQ" are interrupted. The recorder stub's own
            // thread has a longer name and is ended by stop() instead.
            if (thread.getName().equals("SE2100iQ")) {
                thread.interrupt();
            }
        }
    }

    /** Starts the app's launcher activity, as the launcher does. */
    protected SpauldingECGActivity startApp() {
        SpauldingECGActivity activity = Robolectric.buildActivity(SpauldingECGActivity.class).setup().get();
        // The 500 ms lets the first screen's slide animation finish on the looper clock.
        idleFor(500);
        return activity;
    }

    /** The screen the main window's view animator shows. */
    protected static View currentScreen(Activity activity) {
        ViewAnimator animator = (ViewAnimator) activity.findViewById(R.id.viewAnimator);
        // During a slide two children can be visible, and the last one wins. The result is null
        // when no child is visible.
        for (int i = animator.getChildCount() - 1; i >= 0; i--) {
            if (animator.getChildAt(i).getVisibility() == View.VISIBLE) {
                return animator.getChildAt(i);
            }
        }
        return null;
    }

    /** Types the name and password on the login screen and presses Login. */
    protected static SpauldingECGActivity logIn(SpauldingECGActivity app, String user, String password) {
        ((EditText) app.findViewById(R.id.usernameField)).setText(user);
        ((EditText) app.findViewById(R.id.passwordField)).setText(password);
        // On the login screen the right action bar button is Login.
        app.getRightActionBarButton().performClick();
        return app;
    }

    /** A new start of the app's process: the Application starts the core again, then the launcher activity. */
    protected SpauldingECGActivity restartApp() {
        SpauldingApplication application = (SpauldingApplication) RuntimeEnvironment.getApplication();
        // onCreate runs again on the same Application object. The flag is cleared afterwards so
        // the launcher acts as on a first start.
        application.onCreate();
        application.setHaveAlreadyDisplayedInitialLoginScreen(false);
        return startApp();
    }

    protected void waitForConnectionScreen(SpauldingECGActivity app) {
        waitFor("the connection screen", () -> currentScreen(app) instanceof SpauldingConnectionScreen);
    }

    /** The alert dialog showing a message that holds the text, once it shows. */
    protected AlertDialog dialog(String message) {
        // An older dialog can still be the latest one showing, so the message tells them apart.
        // String.valueOf turns a missing message into "null" rather than throwing.
        waitFor("a dialog saying " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(message));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.actionBarTitle)).getText().toString();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, so that posted work and the screens' slide animations finish. */
    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while background work (AsyncTasks, device threads) goes on, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The deadline uses wall-clock time because background threads run in real time. Each
        // round moves the looper clock 50 ms but takes at least 20 ms of real time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idleFor(50);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is kept, so every later sleep throws at once and the loop
                // goes on without pausing until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Chooses a value of a setting, as the settings screen does. */
    protected static void changeSetting(String categoryName, String name, int index) {
        // Every setting matching both names is changed. If nothing matches, nothing happens and no
        // error is raised.
        for (SpauldingSettingCategory category : SpauldingSingleton.GetSettingsMap().values()) {
            for (SpauldingSetting setting : category.settings.values()) {
                if (category.name.equals(categoryName) && setting.settingString.equals(name)) {
                    setting.OnChanged(index);
                }
            }
        }
    }

    /** The texts and hints of the visible views of the activity's window, one per line. */
    protected static String screenTexts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // An invisible or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over hint. A hint is written only for an empty field, in brackets.
            if (text.getText().length() > 0) {
                texts.append(text.getText()).append('\n');
            } else if (text.getHint() != null && text.getHint().length() > 0) {
                texts.append('[').append(text.getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
