/*
 * Main-thread task that puts already cached text into a view, without the tag check used on the
 * background load path.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.widget.TextView;

final class CloudBookmarkTextSetter implements Runnable {
    final TextView view;
    final String text;

    CloudBookmarkTextSetter(TextView v, String t) {
        view = v;
        text = t;
    }

    public final void run() {
        view.setText(text);
    }
}
