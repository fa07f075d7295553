/*
 * Background task that reads a bookmark's text file, keeps the text weakly on the bookmark, and
 * hands it to a CloudBookmarkTextApplier on the main thread, which checks the view's tag before
 * showing it.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.obnomex.util.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;

final class CloudBookmarkTextLoader implements Runnable {
    final TextView view;
    final CloudBookmark bookmark;
    final File file;

    CloudBookmarkTextLoader(CloudBookmark bm, File f, TextView v) {
        bookmark = bm;
        file = f;
        view = v;
    }

    public final void run() {
        try {
            String text = TextUtils.loadTextFile(file);
            bookmark.mTextRef = new WeakReference<String>(text);
            // Any failure skips this post, leaving the view unchanged.
            new Handler(Looper.getMainLooper()).post(new CloudBookmarkTextApplier(this, text));
        } catch (Throwable e) {
        }

    }
}
