/*
 * Spreads a RecyclerView's spare width evenly into the gaps between its items by giving each item
 * after the first a left offset.
 */
package com.obnomex.app.gui;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class KioskAdLinearDividerItemDecoration extends RecyclerView.ItemDecoration
{


	@Override
	public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
	{
		super.getItemOffsets(outRect, view, parent, state);

		int mSpace = 0;

		if (parent.getAdapter().getItemCount() >= 2)
		{
			int parentWidth = parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
			int totalChildWidth = 0;
			int firstKnownWidth = 0;

			for (int i = 0; i < parent.getAdapter().getItemCount(); i++)
			{

				// getChildAt indexes laid-out children, so a missing child falls back to the view
				// being measured.
				View child = parent.getLayoutManager().getChildAt(i);
				int childWidth = 0;

				if (child == null)
					child = view;

				childWidth = child.getMeasuredWidth();

				// unmeasured children count with the first known width
				if (childWidth != 0)
				{
					if (firstKnownWidth == 0)
						firstKnownWidth = childWidth;
				}
				else
				{
					childWidth = firstKnownWidth;
				}

				totalChildWidth += childWidth;

			}

			// Example: inner width 1000 and three items of 200 each give (1000 - 600) / 2 = 200 px
			// before the second and third items.
			mSpace = (parentWidth - totalChildWidth) / (parent.getAdapter().getItemCount() - 1);

			// Items that overflow the width, or no measured widths at all, give no spacing.
			if (mSpace < 0 || totalChildWidth == 0)
				mSpace = 0;
		}

		int pos = parent.getChildAdapterPosition(view);

		if (pos == 0)
		{
			outRect.set(0, 0, 0, 0);
		}
		else
		{
			outRect.set(mSpace, 0, 0, 0);
		}
	}
}
