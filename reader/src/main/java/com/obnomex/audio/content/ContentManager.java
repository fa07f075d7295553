/*
 * Keeps each item's playback position and duration in memory, keyed by item guid, and stores them
 * as one JSON array string in private shared preferences. Catalogue loading, saving and download
 * bookkeeping are left to subclasses. The map is filled from preferences on the first read or
 * write. Each setPlaybackProgress call updates the map and posts a change event at once, but the
 * disk write is batched: the first change schedules savePlaybackProgress on a Handler, and later
 * changes before it runs only update the map. Calling savePlaybackProgress directly writes early
 * and cancels the pending run.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.core.util.Pair;

import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ContentManager {

    private static final String DBG_TAG = "ContentManager";

    protected static final String PREFS                         = "prefs";
    protected static final String PREFS_PLAYBACK_PROGRESS       = "prefs_playback_progress";
    /**
     * The ContentPlaybackProgressChanged event is posted whenever the progress state
     * of an item has changed, passing the item's guid as param.
     */
    public static final String EV_PLAYBACK_PROGRESS_CHANGED = "ContentPlaybackProgressChanged";

    protected Context mContext = null;
    private Handler handler = null;
    /**
     * True while a delayed save is queued on handler; setPlaybackProgress sets it and
     * savePlaybackProgress clears it, so a burst of updates queues only one runnable.
     */
    private boolean mSaveScheduled = false;

    private final Runnable updateProgressAction = new Runnable() {

        @Override
        public void run() {
            savePlaybackProgress();
        }
    };

    /**
     * Maps a pair of PlaybackProgress and PlaybackDuration values against the guid
     * of a PlayableItem.
     */
    private Map<String, Pair<Double, Long>> mPlaybackProgress = null;

    protected ContentManager(Context ctx) {
        mContext = ctx;
    }

    /**
     * Runs only while the map is null, so stored data is read once per instance. Each array
     * element needs "id" and "progress"; a missing "duration" becomes 0. Parsing stops at the
     * first error and keeps the entries read before it. The map is non-null afterwards, even when
     * nothing was stored.
     */
    private void loadPlaybackProgress() {
        if (mPlaybackProgress == null) {
            mPlaybackProgress = new HashMap<>();

            final SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String value = prefs.getString(PREFS_PLAYBACK_PROGRESS, null);
            if (value != null && value.length() > 0) {
                try {

                    JSONArray json = new JSONArray(value);
                    for (int i = 0; i < json.length(); i++) {

                        JSONObject obj = json.getJSONObject(i);
                        final Double progress = obj.getDouble("progress");
                        final Long duration = obj.optLong("duration", 0);
                        mPlaybackProgress.put(obj.getString("id"), new Pair<>(progress, duration));
                    }

                } catch (Throwable t) {}
            }

        }
    }

    public abstract boolean load();
    public abstract boolean save();
    public abstract void markItemAsDownloaded(PlayableItem item, boolean downloaded, boolean fireChange);
    public abstract List<PlayableItem> getDownloadeditems();
    public abstract PlayableItem findItem(String guid);

    /**
     * Returns 0 for a null item and -1 when the guid has no entry; otherwise it returns the
     * duration last passed to setPlaybackProgress.
     */
    public long getPlaybackDuration(PlayableItem item) {
        if (item == null) return 0;

        if (mPlaybackProgress == null) loadPlaybackProgress();
        if (mPlaybackProgress != null && mPlaybackProgress.get(item.getGuid()) != null) {
            return mPlaybackProgress.get(item.getGuid()).second;
        }

        return -1;
    }

    /**
     * Scales the stored progress by the caller's duration and truncates, so progress 0.25 with
     * duration 200000 gives 50000. Returns -1 for a null item or an unknown guid.
     */
    public int getPlaybackProgress(PlayableItem item, long duration) {
        if (item == null) return -1;

        if (mPlaybackProgress == null) loadPlaybackProgress();
        if (mPlaybackProgress != null && mPlaybackProgress.get(item.getGuid()) != null) {
            final Double progress = mPlaybackProgress.get(item.getGuid()).first;
            if (progress != null) return (int)(progress * (float) duration);
        }

        return -1;
    }

    protected void addLocalAccess(Object localAccess) {

    }

    protected void removeLocalAccess(Object localAccess) {

    }

    /**
     * Passes each removed item to removeLocalAccess, which is empty in this class. A null or empty
     * list does nothing.
     */
    protected void onItemsRemoved(final List<PlayableItem> removedItems) {
        if (removedItems == null || removedItems.size() == 0) return;

        for (PlayableItem item : removedItems) {
            removeLocalAccess(item);
        }
    }

    public void postEvent(final String ev, final String param) {
        EV.postMultiProcess(ev, param);
    }

    /**
     * Rewrites the whole map as one JSON array; apply() commits the preferences edit
     * asynchronously. Cancelling the queued runnable and clearing mSaveScheduled afterwards lets
     * the next setPlaybackProgress schedule a fresh save.
     */
    public synchronized void savePlaybackProgress() {
        if (mPlaybackProgress != null) {
            final SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

            try {
                JSONArray json = new JSONArray();
                Set<String> keys = mPlaybackProgress.keySet();
                for (String key : keys) {

                    JSONObject obj = new JSONObject();
                    obj.put("id", key);
                    obj.put("progress", mPlaybackProgress.get(key).first.doubleValue());
                    obj.put("duration", mPlaybackProgress.get(key).second.longValue());
                    json.put(obj);
                }

                prefs.edit().putString(PREFS_PLAYBACK_PROGRESS, json.toString()).apply();

            } catch (Throwable t) {}
        }

        if (handler != null) handler.removeCallbacks(updateProgressAction);
        mSaveScheduled = false;
    }

    /**
     * Stores the progress widened to double, replacing any earlier entry for the guid.
     * EV_PLAYBACK_PROGRESS_CHANGED is posted before any save happens.
     */
    public synchronized void setPlaybackProgress(PlayableItem item, float progress, long duration) {
        if (item == null) return;

        if (mPlaybackProgress == null) loadPlaybackProgress();
        mPlaybackProgress.put(item.getGuid(), new Pair<>((double) progress, duration));
        postEvent(EV_PLAYBACK_PROGRESS_CHANGED, item.getGuid());

        if (!mSaveScheduled) {
            // save after 5 sec
            if (handler == null) handler = new Handler();
            // The Handler is created on the first call and, built without a Looper argument, binds
            // to the calling thread's Looper, so the delayed save runs on that thread.
            handler.postDelayed(updateProgressAction, 5000);
            mSaveScheduled = true;
        }
    }

}
