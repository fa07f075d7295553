/*
 * Runnable that sets alpha to 0 before making the view VISIBLE, so it appears without a fully
 * opaque frame, ready for a fade-in.
 */
package com.obnomex.app.htmlreader;

import android.view.View;

final class ShowViewRunnable implements Runnable {
    final View view;

    ShowViewRunnable(View view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.setAlpha(0.0f);
        view.setVisibility(View.VISIBLE);
    }
}
