/*
 * A PictureView that also passes confirmed single taps to an optional listener.
 */
package com.obnomex.app.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obnomex.util.gui.PictureView;

public class TouchPictureView extends PictureView
{
	public interface PictureTouchListener
	{
		/** Called when a single tap has been confirmed; returns whether it was handled. */
		boolean onSingleTapUp();
	}

	private PictureTouchListener mListener = null;

	public TouchPictureView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public TouchPictureView(Context context)
	{
		super(context);
	}

	public TouchPictureView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent ev)
	{
		// The non-short-circuit |= always calls the listener, even when the superclass already
		// handled the tap; the tap counts as handled if either side reports true.
		boolean result = super.onSingleTapConfirmed(ev);
		if (mListener != null)
			result |= mListener.onSingleTapUp();
		return result;
	}

	public void setPictureTouchListener(PictureTouchListener listener)
	{
		mListener = listener;
	}
}
