/*
 * Hides a page holder's progress view entirely when run; the adapter schedules it as a loading
 * timeout.
 */
package com.obnomex.app.htmlreader;

import android.view.View;

final class HideLoadingRunnable implements Runnable {
	final HtmlPageAdapter.PageViewHolder holder;

	HideLoadingRunnable(HtmlPageAdapter.PageViewHolder h) {
		holder = h;
	}

	@Override
	public final void run() {
		holder.progressView.setVisibility(View.GONE);
	}

}
