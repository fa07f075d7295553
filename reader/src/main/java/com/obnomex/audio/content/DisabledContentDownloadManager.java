package com.obnomex.audio.content;

import android.content.Context;

import com.obnomex.audio.media.PlayableItem;

import java.util.List;

/**
 * The download manager of an app whose audio is streamed only (supportsDownload() false): nothing
 * is ever downloaded, so there is nothing to cancel or remove.
 */
public class DisabledContentDownloadManager extends ContentDownloadManager {

    public DisabledContentDownloadManager(Context context, ContentManager contentManager) {
        super(context, contentManager);
    }

    @Override
    public void startDownload(PlayableItem item) {
    }

    @Override
    public void cancelDownload(PlayableItem item) {
    }

    @Override
    public boolean cancelDownloadeds(List<? extends PlayableItem> items) {
        return false;
    }

    @Override
    public void cancelDownloads() {
    }

    @Override
    public boolean removeDownloadedItem(PlayableItem item) {
        return false;
    }

    @Override
    public boolean removeDownloadedItems(List<? extends PlayableItem> items) {
        return false;
    }
}
