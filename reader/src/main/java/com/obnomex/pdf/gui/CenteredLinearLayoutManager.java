/*
 * Makes a RecyclerView's smooth scroll to a position end with the target item centered in the
 * visible area, not aligned to an edge. smoothScrollToPosition starts a nested scroller whose
 * distance calculation ignores the snap preference and returns the offset between the two
 * midpoints.
 */
package com.obnomex.pdf.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CenteredLinearLayoutManager extends LinearLayoutManager {

	public CenteredLinearLayoutManager(Context context) {
		super(context);
	}

	public CenteredLinearLayoutManager(Context context, int orientation,
			boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	public CenteredLinearLayoutManager(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView,
			RecyclerView.State state, int position) {
		RecyclerView.SmoothScroller smoothScroller = new CenteredSmoothScroller(
				recyclerView.getContext());
		smoothScroller.setTargetPosition(position);
		startSmoothScroll(smoothScroller);
	}

	@Override
	public boolean supportsPredictiveItemAnimations() {
		// Returning false tells RecyclerView not to run predictive item animations with this
		// layout manager.
		return false;
	}

	private static final class CenteredSmoothScroller extends
			LinearSmoothScroller {

		CenteredSmoothScroller(Context context) {
			super(context);
		}

		// scrolls so that the center of the view meets the center of the box
		@Override
		public final int calculateDtToFit(int viewStart, int viewEnd,
				int boxStart, int boxEnd, int snapPreference) {
			// For a box 0..1000 and a view at 1200..1400 the result is 500 - 1300 = -800; integer
			// division truncates, so odd sizes can leave the view one pixel from true center.
			return (boxStart + (boxEnd - boxStart) / 2)
					- (viewStart + (viewEnd - viewStart) / 2);
		}
	}

}
