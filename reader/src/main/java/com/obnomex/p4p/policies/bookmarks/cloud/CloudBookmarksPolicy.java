/*
 * Bookmarks policy backed by CloudBookmarksManager: reads and writes go straight to the manager,
 * while the policy keeps its bookmarks model in step with it. A manager update event replaces the
 * model, and entering the bookmarks screen requests a sync. The session activity event starts or
 * stops a SyncTrigger that syncs after document access, user issue or network changes. Model edits
 * pass through CloudModelBuilder, which deletes removed cloud bookmarks, builds a fresh model and
 * then syncs.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.cloud.CloudKV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.bookmarks.BookmarksModel;
import com.obnomex.p4p.policies.bookmarks.BookmarksModelBuilder;
import com.obnomex.p4p.policies.bookmarks.BookmarksPolicy;

import java.util.ArrayList;
import java.util.List;

public class CloudBookmarksPolicy extends BookmarksPolicy implements EvReceiver {
    /**
     * Set only while the app session is active; deactivated and cleared when the session ends.
     */
    private SyncTrigger mSyncTrigger = null;

    public CloudBookmarksPolicy() {
        EV.register("evCloudBookmarksUpdated", this);
        EV.register("evAppSessionActive", this);
        CloudBookmarksManager.init();
    }

    public BookmarksModel createBookmarksModel() {
        return new CloudBookmarksModel();
    }

    @Override
    public <T> List<T> getCustomKVBookmarks(String key) {
        List<T> list = new ArrayList<>();
        for (CloudKV cloudKV : CloudBookmarksManager.get().getCustomKVBookmarks(key)) {
            // Unchecked cast: the caller's T must be CloudKV or a supertype, or a
            // ClassCastException surfaces where the caller reads an element.
            list.add((T) cloudKV);
        }
        return list;
    }

    @Override
    public int getLastReadPage(int issueId) {
        return CloudBookmarksManager.get().getLastReadRawPageIdx(issueId);
    }

    @Override
    public boolean hasAvBookmark(int groupId, int issueId, String articleId) {
        return CloudBookmarksManager.get().hasAvBookmark(groupId, issueId, articleId);
    }

    @Override
    public boolean hasCustomKVBookmark(String key) {
        return CloudBookmarksManager.get().hasCustomKVBookmark(key);
    }

    @Override
    public BookmarksModelBuilder newBookmarksModelBuilder() {
        return new CloudModelBuilder();
    }

    @Override
    public void onEnterBookmarksScreen() {
        CloudBookmarksManager.get().synchronize();
    }

    @Override
    public void setAvBookmark(int groupId, int issueId, String articleId) {
        CloudBookmarksManager.get().setAvBookmark(groupId, issueId, articleId);
    }

    @Override
    public void setCustomKVBookmark(String key, @Nullable String value) {
        CloudBookmarksManager.get().setCustomKVBookmark(key, value);
    }

    @Override
    public void setLastReadPage(int issueId, int rawPageIdx) {
        CloudBookmarksManager.get().setLastReadPage(issueId, rawPageIdx);
    }

    @Override
    public boolean uiEvent(String name, Object data) {
        if (name.equals("evCloudBookmarksUpdated")) {
            // Builds a new model from the manager's current state instead of patching the old one.
            setBookmarksModel(createBookmarksModel());
        } else if (name.equals("evAppSessionActive")) {
            // data must be a Boolean here. A null would throw on unboxing.
            if (((Boolean) data).booleanValue()) {
                this.mSyncTrigger = new SyncTrigger();
            } else {
                EventAccumulator syncTrigger = this.mSyncTrigger;
                if (syncTrigger != null) {
                    // Deactivated before the reference is dropped, so the old trigger is told to
                    // stop once the session ends.
                    syncTrigger.setInactive();
                    this.mSyncTrigger = null;
                }
            }
        }
        // Always true, whichever event arrived.
        return true;
    }

    @Override
    public void unsetAvBookmark(int groupId, int issueId, String articleId) {
        CloudBookmarksManager.get().unsetAvBookmark(groupId, issueId, articleId);
    }

    @Override
    public void unsetCustomKVBookmark(String key) {
        CloudBookmarksManager.get().unsetCustomKVBookmark(key);
    }

    final class CloudModelBuilder extends BookmarksModelBuilder {
        @Override
        public final BookmarksModel build() {
            // Only removals are applied, and only for CloudBookmark entries; other bookmark types
            // in mRemoved are skipped. The model is created before synchronize is called, so it
            // reflects local state right after the removals.
            for (int i = 0; i < this.mRemoved.size(); i++) {
                Bookmark bookmark = this.mRemoved.get(i);
                if (bookmark instanceof CloudBookmark) {
                    CloudBookmarksManager.get().removeBookmark((CloudBookmark) bookmark);
                }
            }
            BookmarksModel model = CloudBookmarksPolicy.this.createBookmarksModel();
            CloudBookmarksManager.get().synchronize();
            return model;
        }
    }

    private final class SyncTrigger extends EventAccumulator {
        SyncTrigger() {
            // Waits on the three listed events, with a 5000 ms setting passed to EventAccumulator.
            super(5000L, "evDocAccessUpdated", "evUserIssuesUpdated", "evNetworkMonitorStatusUpdate");
        }

        @Override
        public void onAccumulatedEvents(List<AccumulatedEvent> list) {
            processingStarted();
            // Skips the sync when the batch is a single network status update and no network is
            // active, for example a connection dropping; a network update that arrives together
            // with a user issues update still syncs. processingDone is called on both paths.
            if (list.size() == 1 && list.get(0).eventName.equals("evNetworkMonitorStatusUpdate") && !App.get().getNetworkPolicy().hasActiveNetwork()) {
                processingDone();
                return;
            }
            CloudBookmarksManager.get().synchronize();
            processingDone();
        }
    }
}
