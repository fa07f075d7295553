/*
 * Shows a page holder's progress view when its WebView starts loading a page; any failure, such as
 * a missing view, is ignored.
 */
package com.obnomex.app.htmlreader;

import android.view.View;

final class PageStartedShowRunnable implements Runnable {
	final HtmlPageAdapter.PageViewHolder holder;

	PageStartedShowRunnable(HtmlPageAdapter.PageViewHolder h) {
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
