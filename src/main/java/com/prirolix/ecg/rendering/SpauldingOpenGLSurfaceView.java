package com.prirolix.ecg.rendering;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.prirolix.ecg.activities.SpauldingECGActivity;
import com.prirolix.ecg.jniwrappers.SpauldingRenderer;

/**
 * This class handles interaction with the JNI layer which happen in the main thread
 */
public abstract class SpauldingOpenGLSurfaceView extends GLSurfaceView {

    // Drag start height, used to figure out distance moved to pass into OnOffsetVerticalByPixels
    protected float startY = 0;
    protected float startX = 0;

    protected final SpauldingOpenGLRenderer mRenderer;

    public SpauldingOpenGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This requests an OpenGL ES 1.x context and has to come before setRenderer.
        setEGLContextClientVersion(1);
        // getRenderer runs inside this constructor, before subclass fields are set, so overrides
        // should only build and return a new renderer.
        mRenderer = getRenderer();
        setRenderer(mRenderer);
    }

    public void setActivity(SpauldingECGActivity activity) {
        mRenderer.setActivity(activity);
    }

    protected abstract SpauldingOpenGLRenderer getRenderer();

    public SpauldingRenderer getNativeRenderer() {
        return mRenderer.getNativeRenderer();
    }

    public void stopRendering() {
        // Stop continuous redraws first, then flag the renderer so any queued frame skips drawing.
        this.setRenderMode(RENDERMODE_WHEN_DIRTY);
        mRenderer.stopRendering();
    }

    public void resumeRendering() {
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        mRenderer.resumeRendering();
    }

}
