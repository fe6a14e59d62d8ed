package com.prirolix.ecg.jniwrappers;

import com.prirolix.ecg.interfaces.SpauldingDisposable;

/**
 * Common contract for both viewers' renderers. Per the docs, call InitializeOpenGL once the
 * surface exists and ResizeOpenGL when its size changes. Check NeedsToBeRedrawn before each
 * DrawFrame. Use Cleanup to release the GL resources and dispose to release the native object.
 * Callback setters take Object, so the listener type is not checked in Java. A subclass without a
 * scrollbar may implement the four scrollbar methods as no-ops.
 */
public abstract class SpauldingRenderer implements SpauldingDisposable {
	/**
	 * Releases the OpenGL resources used by this renderer
	 */
	public abstract void Cleanup();

	/**
	 * This should be called every frame to actually draw the little bit of the
	 * graphic that is visible on the screen
	 * @return whether a frame was drawn
	 */
	public abstract boolean DrawFrame();

	/**
	 * This is called when OpenGLES is initialized and memory for buffers is
	 * allocated
	 * @param x
	 * @param y
	 */
	public abstract void InitializeOpenGL(float x, float y);

	/**
	 * This is used to check whether we need to perform a new OpenGL render call
	 * This should/will always be called before drawing a frame
	 * @return whether this needs to be redrawn
	 */
	public abstract boolean NeedsToBeRedrawn();

	/**
	 * Scrolls the waveform left/right based on how many pixels the user dragged
	 * @param pixels
	 */
	public abstract void OnOffsetHorizontalByPixels(float pixels);

	/**
	 * Scrolls the waveform up/down based on how many pixels the user dragged
	 * @param pixels
	 */
	public abstract void OnOffsetVerticalByPixels(float pixels);

	/**
	 * This is called when the OpenGLES surface changes size
	 * @param x
	 * @param y
	 */
	public abstract void ResizeOpenGL(float x, float y);
	
	/**
	 * This is used to set the callback that notifies the view that the viewer
	 * scrolled or a new ECG loaded and it needs to update it's title to
	 * reflect the new data
	 * @param onDescriptionStringChanged
	 */
	public abstract void SetOnDescriptionStringChanged(Object onDescriptionStringChanged);
	
	/**
	 * This is used to set the scale of horizontal or vertical lines drawn by
	 * this class. This is a relative value with 1.0 meaning don't scale
	 * @param newScale
	 */
	public abstract void SetObjectScale(float newScale);
	
	/**
	 * Sets the callback that is notified when the horizontal scrollbar
	 * position changes
	 * @param onSetHorizontalScrollbarPosition
	 */
	public abstract void SetOnSetHorizontalScrollbarPosition(Object onSetHorizontalScrollbarPosition);

	/**
	 * Sets the callback that is notified when the horizontal scrollbar thumb
	 * size changes
	 * @param callback
	 */
	public abstract void SetOnSetHorizontalScrollbarThumbSize(Object callback);

	/**
	 * This sets the max possible scroll for the scrollbar
	 * @param marginInPixels
	 */
	public abstract void SetHorizontalScrollbarMargin(float marginInPixels);

	/**
	 * This is used to restore the scrollbar position
	 * when the view is released/recreated
	 * @param position
	 */
	public abstract void SetHorizontalScrollbarPosition(float position);
}
