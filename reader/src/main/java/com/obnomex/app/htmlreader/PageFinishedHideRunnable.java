/*
 * Makes a page holder's progress view invisible once its page finishes loading, ignoring any
 * failure such as a missing view.
 */
package com.obnomex.app.htmlreader;

import android.view.View;

final class PageFinishedHideRunnable implements Runnable {
	final HtmlPageAdapter.PageViewHolder holder;

	PageFinishedHideRunnable(HtmlPageAdapter.PageViewHolder h) {
		holder = h;
	}

	@Override
	public final void run() {
		try {
		holder.progressView.setVisibility(View.INVISIBLE);
		} catch (Throwable t) {

		}

	}

}
