/*
 * Base for full-screen layouts that the activity navigates between, with hooks for creation,
 * appearing, disappearing, backgrounding and foregrounding, plus back-button and transition
 * checks. Every constructor stores the hosting activity and then calls onCreate.
 */
package com.prirolix.ecg.screens;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.prirolix.ecg.activities.SpauldingECGActivity;
import com.prirolix.ecg.interfaces.SpauldingDisposable;

public abstract class SpauldingBaseScreen extends LinearLayout implements SpauldingDisposable {

    protected SpauldingECGActivity parentActivity;

    public SpauldingBaseScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a SpauldingECGActivity, otherwise this cast throws
        // ClassCastException.
        parentActivity = (SpauldingECGActivity) context;
        // Runs before subclass field initializers, so a subclass field that has an initializer is
        // reset to that value after onCreate assigns it.
        onCreate();
    }

    public SpauldingBaseScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parentActivity = (SpauldingECGActivity) context;
        onCreate();
    }

    public SpauldingBaseScreen(Context context) {
        super(context);
        parentActivity = (SpauldingECGActivity) context;
        onCreate();
    }

    protected abstract void onCreate();
    public abstract void onAppear();
    public abstract void onDisappear();
    public boolean shouldTransitionTo() { return true; }
    public Class<? extends SpauldingBaseScreen> getActualScreenToTransitionTo() { return SpauldingBaseScreen.class; }

    public boolean onBackButtonPressed() {
        return false; // Return false to indicate that the event wasn't handled here
    }

    public void onBackground() {
        // By default, nothing is done
    }

    public void onForeground() {
        // By default, nothing is done
    }

    /*
     * Provides a hook for the contained classes to disable buttons before navigation
     */
    public void onBeginTransition() {
        // Overrides that skip the super call leave the left action-bar button enabled during
        // navigation.
        getParentActivity().getLeftActionBarButton().setEnabled(false);
    }

    protected SpauldingECGActivity getParentActivity() {
        return parentActivity;
    }

}
