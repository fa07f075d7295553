package com.obnomex.pdf.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid that fits as many columns of android:columnWidth into the list's width as there is room
 * for; set from a layout (app:layoutManager). Never fewer than two columns, as a double page
 * spans two.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

	private final int mColumnWidth;

	public GridAutofitLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.columnWidth});
		mColumnWidth = a.getDimensionPixelSize(0, 0);
		a.recycle();
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		int totalSpace = getOrientation() == VERTICAL
				? getWidth() - getPaddingLeft() - getPaddingRight()
				: getHeight() - getPaddingTop() - getPaddingBottom();
		if (mColumnWidth > 0 && totalSpace > 0) {
			setSpanCount(Math.max(2, totalSpace / mColumnWidth));
		}
		super.onLayoutChildren(recycler, state);
	}
}
