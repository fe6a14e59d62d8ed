package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirolix.ecg.R;
import com.prirolix.ecg.activities.SpauldingECGActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.server.SpauldingServerStub;

/**
 * Host stand-in: starts the app the way Android's launcher does, inside Robolectric, against the Spaulding server's
 * stand-in on port 8480 (the core's default server setting), and prints what the screen shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class SpauldingHost {

    @Test
    public void run() throws Exception {
        SpauldingServerStub server = SpauldingServerStub.start(Integer.getInteger("port", 8480));
        try {
            SpauldingECGActivity activity = Robolectric.buildActivity(SpauldingECGActivity.class).setup().get();
            // Unlike on a device, only main-looper tasks due within this second run before
            // printing; later ones never run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The action bar (title and its buttons), then the current screen.
            print((View) activity.findViewById(R.id.actionBarTitle).getParent());
            System.out.println("---");
            print(activity.findViewById(R.id.viewAnimator));
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println(text.getText());
            } else if (text.getHint() != null) {
                System.out.println("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
