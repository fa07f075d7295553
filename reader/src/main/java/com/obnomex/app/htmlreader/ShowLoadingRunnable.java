/*
 * Shows a page holder's progress view before new content loads into a reused page view, and
 * ignores any failure.
 */
package com.obnomex.app.htmlreader;

import android.view.View;

final class ShowLoadingRunnable implements Runnable {
	final HtmlPageAdapter.PageViewHolder holder;

	ShowLoadingRunnable(HtmlPageAdapter.PageViewHolder h) {
		holder = h;
	}

	@Override
	public final void run() {
		try {
			holder.progressView.setVisibility(View.VISIBLE);
		} catch (Throwable t) {

		}
	}

}
