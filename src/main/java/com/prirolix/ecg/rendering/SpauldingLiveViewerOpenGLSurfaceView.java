/*
 * Hosts the live ECG view with the live native renderer and turns vertical touch drags into pixel
 * offsets for it. Touch down records both coordinates, but only vertical movement is forwarded.
 * Unlike the full-disclosure view, it keeps the render mode set by the base view.
 */
package com.prirolix.ecg.rendering;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * This class handles interactions with the JNI layer which happen in the main thread
 */
public class SpauldingLiveViewerOpenGLSurfaceView extends SpauldingOpenGLSurfaceView {

    public SpauldingLiveViewerOpenGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startY = event.getY();
                    startX = event.getX();
                } else if (event.ACTION_UP == event.getAction()) {
                    // Nothing needed here
                } else if (event.ACTION_MOVE == event.getAction()) {
                    //
                    // Handle vertical movement
                    //
                    float distance = startY - event.getY();
                    // Sends only the step since the last event, so y 500 then 470 sends 30, and
                    // the next move starts from 470.
                    mRenderer.getNativeRenderer().OnOffsetVerticalByPixels(distance);
                    startY = event.getY();
                }
                return true;
            }
        });
    }

    protected SpauldingOpenGLRenderer getRenderer() {
        return new SpauldingLiveViewerOpenGLRenderer();
    }
}
