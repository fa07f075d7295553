package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.events.EV;
import com.obnomex.p4p.policies.bookmarks.Bookmark;

/**
 * Runs on the main thread, then posts the content-updated event so listeners can refresh.
 */
final class CloudBookmarkTextApplier implements Runnable {
    final String text;
    final CloudBookmarkTextLoader loader;

    CloudBookmarkTextApplier(CloudBookmarkTextLoader l, String t) {
        loader = l;
        text = t;
    }

    public final void run() {
        /* the view may be reused - do not assign text if this is the case */
        Object tag = loader.view.getTag();
        // Compared by identity against the tag set in loadTextToView.
        if (tag != loader.bookmark)
            return;

        loader.view.setText(text);
        EV.post(Bookmark.EV_CLOUD_BOOKMARK_CONTENT_UPDATED, loader.bookmark);
    }
}
