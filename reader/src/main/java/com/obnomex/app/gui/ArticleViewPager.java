/*
 * View pager for articles whose user swiping can be switched off, and which passes every
 * dispatched event to one optional extra touch listener. While input is disabled, intercept and
 * touch handling both return false without calling the superclass, but dispatch still runs.
 */
package com.obnomex.app.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obnomex.util.gui.FixedViewPager;

public class ArticleViewPager extends FixedViewPager {

	private OnTouchListener mListener = null;
	private boolean isUserInputEnabled = true;

	public ArticleViewPager(Context context) {
		super(context);
	}

	public ArticleViewPager(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;

		try {
			// The custom listener runs after the pager's own dispatch and can only add to its
			// result. Any Throwable from either call is swallowed, and handled keeps the last
			// value it was given.
			handled = super.dispatchTouchEvent(ev);
			if(mListener!=null)
				handled |= mListener.onTouch(this, ev);
		} catch (Throwable e) {}

		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return isUserInputEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isUserInputEnabled && super.onTouchEvent(ev);
	}

	public void setCustomOnTouchListener(OnTouchListener listener) {
		mListener = listener;
	}

	public void setUserInputEnabled(boolean isUserInputEnabled) {
		this.isUserInputEnabled = isUserInputEnabled;
	}
}
