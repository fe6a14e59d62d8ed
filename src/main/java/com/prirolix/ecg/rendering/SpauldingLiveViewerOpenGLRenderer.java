/*
 * Binds the live native renderer into the shared OpenGL renderer base, which handles
 * initialization, resizing and drawing.
 */
package com.prirolix.ecg.rendering;

import com.prirolix.ecg.jniwrappers.SpauldingLiveViewerRenderer;

public class SpauldingLiveViewerOpenGLRenderer extends SpauldingOpenGLRenderer {

    public SpauldingLiveViewerOpenGLRenderer() {
        nativeRenderer = new SpauldingLiveViewerRenderer();
    }

}
