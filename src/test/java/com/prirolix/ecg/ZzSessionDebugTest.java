package com.prirolix.ecg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.prirolix.ecg.jniwrappers.SpauldingServerUtils;

import org.junit.Test;

import java.time.Duration;

import stubs.server.SpauldingServerStub;

public class ZzSessionDebugTest extends SpauldingTestBase {
    static SpauldingServerStub server;

    @Test
    public void debug() throws Exception {
        if (server == null) server = SpauldingServerStub.start(0);
        SpauldingServerUtils.SetCurrentServerURL(server.baseURL);
        android.app.Activity a = startApp();
        ((EditText) a.findViewById(R.id.usernameField)).setText("single");
        ((EditText) a.findViewById(R.id.passwordField)).setText("single-pass");
        a.findViewById(R.id.rightActionBarButton).performClick();
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            ViewAnimator v = (ViewAnimator) a.findViewById(R.id.viewAnimator);
            if (i % 20 == 0) System.out.println("T " + i + " " + v.getChildCount() + " " + v.getDisplayedChild() + " " + v.getChildAt(v.getChildCount() - 1).getClass().getSimpleName() + " " + title(a));
        }
        System.out.println("LOGS " + server.received("logs", "northclinic"));
        System.out.println("TEXTS " + screenTexts(a));
    }
}
