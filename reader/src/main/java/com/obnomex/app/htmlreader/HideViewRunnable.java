/*
 * Runnable that sets its view INVISIBLE, so it stops drawing but keeps its layout space.
 */
package com.obnomex.app.htmlreader;

import android.view.View;

final class HideViewRunnable implements Runnable {
    final View view;

    HideViewRunnable(View view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.setVisibility(View.INVISIBLE);
    }
}
