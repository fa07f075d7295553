/*
 * Gives every item the same offsets on all four sides, so neighbouring items end up 2 × mSpaceH
 * apart horizontally and 2 × mSpaceV vertically.
 */
package com.obnomex.app.gui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration
{
	private int mSpaceH;
	private int mSpaceV;

	public SpacesItemDecoration(int mSpaceH, int mSpaceV)
	{
		this.mSpaceH = mSpaceH;
		this.mSpaceV = mSpaceV;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view,
			RecyclerView parent, RecyclerView.State state)
	{

		outRect.bottom = outRect.top = mSpaceV;

		outRect.right = outRect.left = mSpaceH;

	}
}
