package com.obnomex.app.gui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FocusedTextView extends AppCompatTextView
{

	public FocusedTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public FocusedTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FocusedTextView(Context context)
	{
		super(context);
	}

	/**
	 * Always reports focus, whatever the real focus state is, and the handlers below drop focus
	 * losses.
	 */
	@Override
	public boolean isFocused()
	{
		return true;
	}

	/* only forward focus gains so the view keeps looking focused */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	/* only forward window focus gains so the view keeps looking focused */
	@Override
	public void onWindowFocusChanged(boolean focus)
	{
		if (focus)
			super.onWindowFocusChanged(focus);
	}
}
