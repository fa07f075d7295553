package com.obnomex.audio.content;

import android.content.Context;

import com.obnomex.audio.media.PlayableItem;

import java.util.List;

/**
 * Downloads of playable items for offline listening, kept by a content manager that records which
 * items are downloaded. The media browser service creates one (createContentDownloadManager) and
 * cancels all downloads when it stops.
 */
public abstract class ContentDownloadManager {

    protected final Context mContext;
    protected final ContentManager mContentManager;

    public ContentDownloadManager(Context context, ContentManager contentManager) {
        mContext = context;
        mContentManager = contentManager;
    }

    public abstract void startDownload(PlayableItem item);

    public abstract void cancelDownload(PlayableItem item);

    public abstract boolean cancelDownloadeds(List<? extends PlayableItem> items);

    /**
     * Stops every running download.
     */
    public abstract void cancelDownloads();

    public abstract boolean removeDownloadedItem(PlayableItem item);

    public abstract boolean removeDownloadedItems(List<? extends PlayableItem> items);
}
