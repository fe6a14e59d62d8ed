package com.prirolix.ecg.jniwrappers;

import com.prirolix.ecg.interfaces.SpauldingDisposable;

/**
 * OpenGL renderer for the full disclosure viewer. Unlike the live viewer, it implements its
 * scrollbar methods natively.
 */
public class SpauldingFullDisclosureViewerRenderer extends SpauldingRenderer
		implements SpauldingDisposable {

	public SpauldingFullDisclosureViewerRenderer()
	{
		// Init runs in the constructor, so the native renderer exists before any other call;
		// dispose releases it through Uninit.
		Init();
	}

	private native void Init();

	/*Dispose the native objects used by this class*/
	public void dispose(){
		Uninit();
	}

	private native void Uninit();

	/**
	 * Releases the OpenGL resources used by this renderer
	 */
	public native void Cleanup();

	/**
	 * This should be called every frame to actually draw the little bit of the
	 * graphic that is visible on the screen
	 * @return whether a frame was drawn
	 */
	public native boolean DrawFrame();

	/**
	 * This is called when OpenGLES is initialized and memory for buffers is
	 * allocated
	 * @param x
	 * @param y
	 */
	public native void InitializeOpenGL(float x, float y);

	/**
	 * This is used to check whether we need to perform a new OpenGL render call
	 * This should/will always be called before drawing a frame
	 * @return whether this needs to be redrawn
	 */
	public native boolean NeedsToBeRedrawn();

	/**
	 * Scrolls the waveform left/right based on how many pixels the user dragged
	 * @param pixels
	 */
	public native void OnOffsetHorizontalByPixels(float pixels);

	/**
	 * Scrolls the waveform up/down based on how many pixels the user dragged
	 * @param pixels
	 */
	public native void OnOffsetVerticalByPixels(float pixels);

	/**
	 * This is called when the OpenGLES surface changes size
	 * @param x
	 * @param y
	 */
	public native void ResizeOpenGL(float x, float y);
	
	/**
	 * This is used to set the callback that notifies the view that the viewer
	 * scrolled or a new ECG loaded and it needs to update it's title to
	 * reflect the new data
	 * @param onDescriptionStringChanged
	 */
	public native void SetOnDescriptionStringChanged(Object onDescriptionStringChanged);

	/**
	 * The scrollbar setters are native here, while the live viewer overrides the same methods as
	 * empty bodies.
	 */
	@Override
	public native void SetHorizontalScrollbarMargin(float marginInPixels);

	@Override
	public native void SetHorizontalScrollbarPosition(float position);
	
	/**
	 * This is used to set the scale of horizontal or vertical lines drawn by
	 * this class. This is a relative value with 1.0 meaning don't scale
	 * @param newScale
	 */
	public native void SetObjectScale(float newScale);

	/**
	 * The callbacks are typed as Object, so the compiler cannot check that the listener has the
	 * methods the native code expects.
	 */
	@Override
	public native void SetOnSetHorizontalScrollbarPosition(Object callback);

	@Override
	public native void SetOnSetHorizontalScrollbarThumbSize(Object callback);
}
