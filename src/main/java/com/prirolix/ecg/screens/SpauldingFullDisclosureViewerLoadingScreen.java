/*
 * Shows a progress bar while the full ECG data loads, then navigates to the full-disclosure
 * viewer. Creating the screen marks the application state as loading an ECG. Appearing sets the
 * title and starts the load, passing this screen in. Progress and completion updates are posted to
 * the main thread.
 */
package com.prirolix.ecg.screens;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirolix.ecg.R;
import com.prirolix.ecg.jniwrappers.SpauldingLanguageUtils;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;

public class SpauldingFullDisclosureViewerLoadingScreen extends SpauldingBaseScreen {

    private TextView loadingMessage;
    private ProgressBar loadingProgressBar;

    public SpauldingFullDisclosureViewerLoadingScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpauldingFullDisclosureViewerLoadingScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SpauldingFullDisclosureViewerLoadingScreen(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.spaulding_full_disclosure_viewer_loading_screen, this);

        loadingMessage = (TextView) findViewById(R.id.loadingMessage);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);
        // Tints the determinate progress drawable on every API level, unlike the connection
        // screen, which tints only on pre-Lollipop devices.
        loadingProgressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        // Set at construction rather than on appear, so the state changes as soon as the screen
        // object exists.
        SpauldingSingleton.SetApplicationState(SpauldingSingleton.SpauldingApplicationState.APP_STATE_LOADING_ECG.ordinal());
        loadingMessage.setText(
                SpauldingLanguageUtils.GetString(
                        SpauldingLanguageUtils.ESpauldingStringNames.FULL_DISCLOSURE_VIEWER_LOADING_MESSAGE.ordinal()
                )
        );
    }

    public void onAppear() {
        getParentActivity().setTitle(
                SpauldingLanguageUtils.GetString(
                        SpauldingLanguageUtils.ESpauldingStringNames.FULL_DISCLOSURE_VIEWER_TITLE.ordinal()
                )
        );

        // Runs on each appearance, so showing this screen again starts another load.
        SpauldingSingleton.LoadFullData(this);
    }

    private void onProgress(final float progress) {
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress is scaled by 100 and truncated by the int cast, so 0.425 becomes 42.
                loadingProgressBar.setProgress((int) (progress * 100));
            }
        });
    }

    private void onComplete() {
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fills the bar before navigating, because truncation can leave the last progress
                // report below 100.
                loadingProgressBar.setProgress(100);
                getParentActivity().navigateTo(SpauldingFullDisclosureViewerScreen.class);
            }
        });
    }

    @Override
    public void onDisappear() {
        // Nothing needs done
    }

    @Override
    public void dispose() {
        // Nothing to do, at the moment
    }
}
