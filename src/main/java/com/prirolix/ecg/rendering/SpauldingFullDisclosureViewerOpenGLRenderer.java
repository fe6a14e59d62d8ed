/*
 * Binds the full-disclosure native renderer into the shared OpenGL renderer base, which drives its
 * initialization, resizing and frame drawing.
 */
package com.prirolix.ecg.rendering;

import android.opengl.GLSurfaceView;

import com.prirolix.ecg.jniwrappers.SpauldingFullDisclosureViewerRenderer;

public class SpauldingFullDisclosureViewerOpenGLRenderer extends SpauldingOpenGLRenderer implements GLSurfaceView.Renderer {

    public SpauldingFullDisclosureViewerOpenGLRenderer() {
        nativeRenderer = new SpauldingFullDisclosureViewerRenderer();
    }

}
