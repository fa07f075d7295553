/*
 * Makes change animations instant and disables each row's view while it animates, enabling it
 * again when the animation ends, so rows cannot be tapped mid-animation.
 */
package com.obnomex.app;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

final class SearchSuggestionItemAnimator extends DefaultItemAnimator {
	
	@Override
	public final long getChangeDuration() {
		return 0;
	}
	
	@Override
	public final void onAnimationStarted(@NonNull RecyclerView.ViewHolder viewHolder) {
		super.onAnimationStarted(viewHolder);
		viewHolder.itemView.setEnabled(false);
	}
	
	@Override
	public final void onAnimationFinished(@NonNull RecyclerView.ViewHolder viewHolder) {
		super.onAnimationFinished(viewHolder);
		viewHolder.itemView.setEnabled(true);
	}
}
