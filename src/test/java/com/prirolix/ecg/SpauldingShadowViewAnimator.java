package com.prirolix.ecg;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host fix: Robolectric's own ViewAnimator shadow neither wraps the displayed child's index nor animates,
 * so the main window's screens would stay hidden. This one runs the framework's own code.
 */
@Implements(ViewAnimator.class)
public class SpauldingShadowViewAnimator extends ShadowViewGroup {
    /**
     * The reflector needs this to reach the real ViewAnimator's methods.
     */
    @RealObject
    private ViewAnimator realAnimator;

    @Implementation
    protected void setDisplayedChild(int whichChild) {
        // @Direct runs the framework's own method body rather than this shadow, so the call does
        // not come back here.
        reflector(ViewAnimatorReflector.class, realAnimator).setDisplayedChild(whichChild);
    }

    @Implementation
    protected int getDisplayedChild() {
        return reflector(ViewAnimatorReflector.class, realAnimator).getDisplayedChild();
    }

    @ForType(ViewAnimator.class)
    interface ViewAnimatorReflector {
        @Direct
        void setDisplayedChild(int whichChild);

        @Direct
        int getDisplayedChild();
    }
}
