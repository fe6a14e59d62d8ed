/*
 * Shared GLSurfaceView renderer that forwards GL-thread callbacks to a native renderer chosen by
 * each subclass's constructor. The first surface size initializes the native side and scales
 * objects by display density; later sizes only resize it. Drawing happens only once initialized
 * and while rendering is enabled. stopRendering takes the same lock as onDrawFrame, so it waits
 * for any frame in progress.
 */
package com.prirolix.ecg.rendering;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import com.prirolix.ecg.activities.SpauldingECGActivity;
import com.prirolix.ecg.jniwrappers.SpauldingRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class SpauldingOpenGLRenderer implements GLSurfaceView.Renderer {

    protected boolean initialized;
    protected boolean rendering = true;
    protected SpauldingRenderer nativeRenderer;
    protected SpauldingECGActivity activity;

    public SpauldingOpenGLRenderer() {

    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface brings a new GL context, so the next onSurfaceChanged runs full native
        // initialization again instead of a resize.
        initialized = false;
    }

    public void onDrawFrame(GL10 gl) {
        synchronized (this) {
            if (rendering && initialized) {
                nativeRenderer.DrawFrame();
            }
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (!initialized) {
            nativeRenderer.InitializeOpenGL(width, height);
            // The activity must be set through setActivity before the first size change, or this
            // dereference fails.
            final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // Density 2.5 gives a scale of 2.0, and density 1.25 gives 1.0.
            nativeRenderer.SetObjectScale(displayMetrics.density / 1.25f);
            initialized = true;
        } else {
            nativeRenderer.ResizeOpenGL(width, height);
        }
    }

    public void setActivity(SpauldingECGActivity activity) {
        this.activity = activity;
    }

    public void stopRendering() {
        synchronized (this) {
            rendering = false;
        }
    }

    public void resumeRendering() {
        rendering = true;
    }

    public SpauldingRenderer getNativeRenderer() {
        return nativeRenderer;
    }

}
