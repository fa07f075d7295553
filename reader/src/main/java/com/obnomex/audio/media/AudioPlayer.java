/*
 * Plays a list of PlayableItem objects through one ExoPlayer, mapping each item to a local-file or
 * HTTP progressive source and concatenating them when there is more than one. prepare either seeks
 * inside an equal playlist that is already loaded, or rebuilds sources through prepareUri. The
 * player listener then follows the current window index to pick mCurrItem, report playback starts
 * to the service, post EV events and complete seeks that had to wait for the timeline.
 * mStartingItemIndex, mItemToPlayWhenLoaded and mItemPositionToPlayWhenLoaded carry pending
 * targets from the navigation and prepare methods to the listener. A Handler loop reports progress
 * about once a second while the player is neither idle nor ended, and download-change events
 * rebuild the sources so downloaded files get used.
 */
package com.obnomex.audio.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.PlaybackStatsListener;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.ChapterFrame;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.obnomex.audio.R;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Audio player built on {@link ExoPlayer}, playing {@link PlayableItem} playlists.
 */
public class AudioPlayer implements EvReceiver {

    public static final String TAG = "AudioPlayer";

    /**
     * Held weakly, so getMediaService() can return null once the service is collected. The
     * constructor assigns it before initializePlayer, which dereferences the service straight
     * away.
     */
    protected WeakReference<BaseMediaBrowserService> mService;
    protected Context mContext;
    /**
     * Guid of the item most recently set by prepare or updateCurrentItem. getCurrentGuid falls
     * back to it when there is no current item.
     */
    protected String mMediaGuid;

    protected ExoPlayer mExoPlayer;
    protected MediaSessionConnector mMediaSessionConnector;

    /**
     * Control views attached through attachUi. They are held weakly and compared by identity, so
     * the same view is stored at most once.
     */
    protected List<WeakReference<PlayerControlView>> mPlayerControls = new ArrayList<>();
    /**
     * Cached speed, kept in step by setPlaybackRate and by the listener's
     * onPlaybackParametersChanged.
     */
    protected float playbackSpeed;

    /**
     * The URI list is concatenated only when it has two or more entries; the list order becomes
     * the window order. With a null, empty or one-element list, only `uri` is built. For example,
     * [a, b] gives windows 0=a and 1=b, and `uri` is not used.
     */
    @NonNull
    private MediaSource buildMediaSource(@NonNull Uri uri, @Nullable List<Uri> urisForConcatenatedMediaSource) {
        if (urisForConcatenatedMediaSource != null && urisForConcatenatedMediaSource.size() > 1) {
            ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
            for (Uri concatUri : urisForConcatenatedMediaSource) {
                concatenatingMediaSource.addMediaSource(buildMediaSource(concatUri));
            }
            return concatenatingMediaSource;
        } else {
            return buildMediaSource(uri);
        }
    }

    @NonNull
    private MediaSource buildMediaSource(@NonNull Uri uri) {
        // Sources whose scheme starts with "file" go through DefaultDataSourceFactory. Every other
        // scheme uses the HTTP factory, with 8000 ms connect and read timeouts and cross-protocol
        // redirects allowed.
        if (uri.getScheme().startsWith("file")) {
            return new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(getContext(), "iAppsPodcastsLib/v0")).createMediaSource(uri);
        }else {
            return new ProgressiveMediaSource.Factory(new DefaultHttpDataSourceFactory("iAppsPodcastsLib/v0", null, 8000, 8000, true)).createMediaSource(uri);
        }
    }

    /**
     * Last source built by prepareUri. play() prepares it again when the player is idle, and
     * canGoToPrevTrack/canGoToNextTrack check whether it is concatenated.
     */
    protected MediaSource mMediaSrc;

    /**
     * Items in window order: index i matches window i of mMediaSrc, because both are built from
     * this list in the same order.
     */
    protected List<PlayableItem> mCurrPlaylist;
    /**
     * URIs the current sources were built from. uiEvent compares them with the current item's URI
     * to detect that a download changed it.
     */
    protected List<Uri> mCurrPlaylistUris = new ArrayList<>();
    protected PlayableItem mCurrItem;
    protected Bundle mCurrentPlaybackExtras;

    /**
     * Window index to seek to once the timeline contains it, or -1 for none. It is set by
     * prepareUri when the timeline is still too short and by onPlayerError, and onTimelineChanged
     * clears it after seeking.
     */
    protected int mItemToPlayWhenLoaded = -1;
    /**
     * Position for that pending seek. C.TIME_UNSET means the default position; updateCurrentItem
     * reports this value as the start position while it is set.
     */
    protected long mItemPositionToPlayWhenLoaded = com.google.android.exoplayer2.C.TIME_UNSET;
    /**
     * Window the player was just asked to move to, or -1. updateCurrentItem treats it as the
     * current item until the player actually reports that window, then resets it.
     */
    protected int mStartingItemIndex = -1;

    /**
     * @return The saved playback extras for the current playable item.
     */
    public Bundle getCurrentPlaybackExtras() {
        return mCurrentPlaybackExtras;
    }

    /**
     * Lazily cached from resources; -1 means not loaded yet.
     */
    private static int DEFAULT_SPEED_INDEX = -1;
    private static float[] SUPPORTED_SPEEDS;

    /**
     *
     * @param context
     * @return The default playback speed index.
     */
    public static int getDefaultSpeedIndex(@Nullable Context context) {
        if (DEFAULT_SPEED_INDEX < 0) {
            // A null context returns 0 without caching, so a later call that has a context still
            // reads the resource.
            if (context == null) return 0;
            DEFAULT_SPEED_INDEX = context.getResources().getInteger(R.integer.p4p_audio_player_default_speed_index);
        }
        return DEFAULT_SPEED_INDEX;
    }

    /**
     *
     * @param context
     * @return Array with the possible playback rates.
     */
    public static float[] getSupportedSpeed(@Nullable Context context) {
        if (SUPPORTED_SPEEDS == null) {
            // Fallback arrays of {1} are returned without being cached, so a later call with a
            // context and a non-empty resource can still fill the cache.
            if (context == null) return new float[]{1};

            TypedArray presetSpeeds = context.getResources().obtainTypedArray(R.array.p4p_audio_player_speed);
            if (presetSpeeds == null || presetSpeeds.length() == 0) return new float[]{1};

            SUPPORTED_SPEEDS = new float[presetSpeeds.length()];
            for (int i = 0; i < presetSpeeds.length(); i++) {
                // getFloat returns 1 for an entry that has no value.
                SUPPORTED_SPEEDS[i] = presetSpeeds.getFloat(i, 1);
            }
        }
        return SUPPORTED_SPEEDS;
    }

    /**
     * @return Guid of the current item, or else of the last loaded media.
     */
    public String getCurrentGuid() {
        if (mCurrItem != null && mCurrItem.getGuid() != null) {
            return mCurrItem.getGuid();
        } else {
            return mMediaGuid;
        }
    }

    private BaseMediaBrowserService getMediaService() {
        return mService.get();
    }

    /**
     * Returns true only for a concatenated source, which means two or more URIs, when the current
     * window is past the first one.
     */
    public boolean canGoToPrevTrack() {
        if (mMediaSrc instanceof ConcatenatingMediaSource) {
            Timeline timeline = mExoPlayer.getCurrentTimeline();
            if (timeline.isEmpty()) return false;
            int windowIndex = mExoPlayer.getCurrentWindowIndex();
            if (windowIndex > 0) return true;
        }
        return false;
    }

    /**
     * Returns true only for a concatenated source when the current window is before the last one.
     */
    public boolean canGoToNextTrack() {
        if (mMediaSrc instanceof ConcatenatingMediaSource) {
            Timeline timeline = mExoPlayer.getCurrentTimeline();
            if (timeline.isEmpty()) return false;
            int windowIndex = mExoPlayer.getCurrentWindowIndex();
            int windowCount = timeline.getWindowCount();
            if (windowIndex < windowCount - 1) return true;
        }

        return false;
    }

    /**
     * Goes to the previous window only when the current window is not the first and playback is at
     * most 3000 ms in; otherwise it restarts the current window. For example, window 2 at 2500 ms
     * moves to the start of window 1, while window 2 at 4000 ms seeks to 0 in window 2. It returns
     * false only for an empty timeline.
     */
    public boolean goToPrevTrack() {
        Timeline timeline = mExoPlayer.getCurrentTimeline();
        if (timeline.isEmpty()) return false;

        int windowIndex = mExoPlayer.getCurrentWindowIndex();
        if (windowIndex > 0 && mExoPlayer.getCurrentPosition() <= MAX_POSITION_FOR_SEEK_TO_PREVIOUS) {
            // Recording the target lets updateCurrentItem report it as a freshly started item
            // before the player reaches it.
            mStartingItemIndex = windowIndex - 1;
            mExoPlayer.seekTo(windowIndex - 1, com.google.android.exoplayer2.C.TIME_UNSET);
        } else {
            mStartingItemIndex = windowIndex;
            mExoPlayer.seekTo(0);
        }
        return true;
    }

    /**
     * On the last window it seeks to that same window's default position, which restarts it. With
     * 3 windows at index 2 this is seekTo(2, TIME_UNSET). It returns false only for an empty
     * timeline.
     */
    public boolean goToNextTrack() {
        Timeline timeline = mExoPlayer.getCurrentTimeline();
        if (timeline.isEmpty()) return false;

        int windowIndex = mExoPlayer.getCurrentWindowIndex();
        int windowCount = timeline.getWindowCount();
        if (windowIndex < windowCount - 1) {
            mStartingItemIndex = windowIndex + 1;
            mExoPlayer.seekTo(windowIndex + 1, com.google.android.exoplayer2.C.TIME_UNSET);
        } else {
            mStartingItemIndex = windowIndex;
            mExoPlayer.seekTo(windowIndex, com.google.android.exoplayer2.C.TIME_UNSET);
        }
        return true;
    }

    /**
     * Threshold in milliseconds used by goToPrevTrack.
     */
    private static final int MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000;

    /**
     * The order matters: mContext and mService must be set before initializePlayer, which reads
     * the context and the service's stats listener. The registration routes download changes to
     * uiEvent.
     */
    public AudioPlayer(Context context, BaseMediaBrowserService service) {
        mContext = context;
        mService = new WeakReference<>(service);
        initializePlayer();

        EV.register("ev_downloads_changed", this);
    }

    /**
     * Last state seen by the listener, and the value that getState returns. Integer.MIN_VALUE
     * until the first callback, so the first non-ended state always posts a state change. prepare
     * also reads it to decide whether the loaded playlist can be reused.
     */
    private int mPrevState = Integer.MIN_VALUE;
    private Player.EventListener mExoPlayerEventListener = new Player.EventListener() {

        // lastItemIndex is the playlist index mCurrItem came from (-1 for none).
        // positionDiscontinuity starts true so the first item is reported as new, and seeks set it
        // again. playWhenReady remembers the last flag so that play/pause toggles are detected.
        int lastItemIndex = -1;
        boolean positionDiscontinuity = true;
        boolean playWhenReady = false;

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            // An ended state posts only TRACK_ENDED. Other states post STATE_CHANGED only when the
            // state or the play-when-ready flag differs from the last callback.
            if (state == Player.STATE_ENDED) {
                EV.postMultiProcess(EV_AUDIO_PLAYER_TRACK_ENDED, null);
            } else {
                if (mPrevState != state || playWhenReady != this.playWhenReady) {
                    EV.postMultiProcess(EV_AUDIO_PLAYER_STATE_CHANGED, null);
                }
            }
            mPrevState = state;
            this.playWhenReady = playWhenReady;
            // Each state change re-checks the current item and restarts the progress loop, which
            // stops itself in idle and ended states.
            updateCurrentItem();
            updateProgressBar();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            // setPlaybackRate writes the field before changing the player, so its own change
            // arrives here equal and is not posted twice.
            if (AudioPlayer.this.playbackSpeed != playbackParameters.speed) {
                AudioPlayer.this.playbackSpeed = playbackParameters.speed;
                EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Saves the failing window and position as a pending seek. A later onTimelineChanged
            // with enough windows, such as after play() prepares the source again, seeks back
            // there.
            mItemToPlayWhenLoaded = lastItemIndex;
            mItemPositionToPlayWhenLoaded = mExoPlayer.getCurrentPosition();
            EV.postMultiProcess(EV_AUDIO_PLAYER_ERROR, getCurrentItem() != null ? getCurrentItem().getGuid() : null);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Only seeks set the flag. Automatic moves between windows are caught by
            // updateCurrentItem comparing window indices instead.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                positionDiscontinuity = true;
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // Timeline changes with reason value 1 are ignored here.
            if (reason == 1) return;
            updateCurrentItem();
            int itemCount = timeline.getWindowCount();

            // Completes a pending seek once the timeline is long enough. For example, a pending
            // index 3 with 5 windows seeks to window 3 and clears both fields; with 2 windows it
            // stays pending for a later change.
            if (
                    mItemToPlayWhenLoaded >= 0 &&
                            itemCount > 0 && mItemToPlayWhenLoaded < itemCount
            ) {
                mExoPlayer.seekTo(mItemToPlayWhenLoaded, mItemPositionToPlayWhenLoaded);
                mItemToPlayWhenLoaded = -1;
                mItemPositionToPlayWhenLoaded = com.google.android.exoplayer2.C.TIME_UNSET;
            }
        }

        /**
         * Collects the ID3 chapter frames of the tracks and posts them as podcast chapters.
         */
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Chapters are gathered from every track's metadata, so a chapter frame repeated in
            // several tracks is added more than once.
            List<PodcastChapter> foundChapters = new ArrayList<>();
            for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                TrackGroup trackGroup = trackGroups.get(groupIndex);
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    Format format = trackGroup.getFormat(trackIndex);
                    Metadata metadata = format.metadata;
                    if (metadata != null) {
                        for (int entryIndex = 0; entryIndex < metadata.length(); entryIndex++) {
                            Metadata.Entry entry = metadata.get(entryIndex);
                            if (entry instanceof ChapterFrame) {
                                foundChapters.add(new PodcastChapter((ChapterFrame) entry));
                            }
                        }
                    }
                }
            }

            // Chapters are sorted by PodcastChapter's own ordering, then each one ends where the
            // next starts; the last one keeps its end. For example, starts of 0, 60000 and 120000
            // give the first two ends of 60000 and 120000.
            Collections.sort(foundChapters);
            for (int i = 0; i < foundChapters.size() - 1; i++) {
                PodcastChapter chapter = foundChapters.get(i);
                PodcastChapter next = foundChapters.get(i + 1);
                chapter.updateEndTime(next.getStartTime());
            }

            // Unlike the other events, this one uses EV.post and carries the list. A reload
            // deferred by uiEvent runs only when this track change also switched the current item.
            EV.post(EV_AUDIO_PLAYER_CHAPTERS_CHANGED, foundChapters);
            if (updateCurrentItem()) {
                if (mNeedsReloadPlaylistAfterChangeItem) {
                    reloadPlaylist();
                }
            }
        }

        // Picks the playlist index for the current item. A pending mStartingItemIndex wins: once
        // the player reaches it, it is cleared; until then, if it is valid, it is used in place of
        // the reported window. Then a pending deferred index replaces window 0. When the index or
        // the item changed, it sets mCurrItem, posts ITEM_CHANGED, reports the start to the
        // service and returns true; otherwise it returns false.
        private synchronized boolean updateCurrentItem() {
            int windowIndex = mExoPlayer.getCurrentWindowIndex();
            // A seek since the last call marks the next reported item as newly started.
            boolean createNewItem = positionDiscontinuity;
            if (windowIndex == mStartingItemIndex) {
                mStartingItemIndex = -1;
                createNewItem = true;
            } else if (mStartingItemIndex != -1 && mCurrPlaylist != null && mStartingItemIndex < mCurrPlaylist.size()) {
                windowIndex = mStartingItemIndex;
                createNewItem = true;
            }
            // While prepareUri's deferred target is still pending, the player reports window 0;
            // for example, a pending index 4 is shown as current. Resetting lastItemIndex forces
            // the switch below.
            if (windowIndex == 0 && mItemToPlayWhenLoaded != -1 && mCurrPlaylist != null && mItemToPlayWhenLoaded < mCurrPlaylist.size()) {
                windowIndex = mItemToPlayWhenLoaded;
                createNewItem = true;
                lastItemIndex = -1;
            }
            // The seek flag is used once per call.
            positionDiscontinuity = false;

            // Any exception, such as get() past the end of the playlist, ends in a false return.
            try {
                if (mCurrPlaylist != null && (lastItemIndex != windowIndex || mCurrItem == null)) {
                    // `==` binds tighter than `|`, so this ORs in whether there was no current
                    // item; both sides are always evaluated.
                    createNewItem = createNewItem | mCurrItem == null;
                    mCurrItem = mCurrPlaylist.get(windowIndex);
                    mMediaGuid = mCurrItem.getGuid();
                    lastItemIndex = windowIndex;
                    EV.postMultiProcess(EV_AUDIO_PLAYER_ITEM_CHANGED, null);

                    if (mService != null && mService.get() != null) {
                        long playbackPosition = mExoPlayer.getCurrentPosition();
                        // While a pending start position exists the seek has not happened yet, so
                        // that position is reported in place of the player's current one.
                        if (mItemPositionToPlayWhenLoaded != com.google.android.exoplayer2.C.TIME_UNSET)
                            playbackPosition = mItemPositionToPlayWhenLoaded;
                        // The last argument is 0 for a newly started item and 1 otherwise.
                        mService.get().trackPlaybackStart(mCurrItem, playbackPosition, (createNewItem) ? 0 : 1);
                    }
                    return true;
                }
            } catch (Throwable ignored) {
            }
            return false;
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }
    };

    /**
     * new Handler() binds to the Looper of the thread that constructs the player, and progress
     * updates run there.
     */
    private Handler handler = new Handler();
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgressBar();
        }
    };

    /**
     * Pushes the fraction played to the content manager, but only for a positive duration, so an
     * unknown (negative) duration is skipped. It then schedules its next run, updates the service
     * position and posts PLAYBACK_CHANGED.
     */
    private void updateProgressBar() {
        long duration = mExoPlayer == null ? 0 : mExoPlayer.getDuration();
        long position = mExoPlayer == null ? 0 : mExoPlayer.getCurrentPosition();

        if (duration > 0 && getMediaService() != null && getMediaService().getContentManager() != null) {
            getMediaService().getContentManager().setPlaybackProgress(getCurrentItem(), position / (float) duration, duration);
        }
        // Dropping the pending callback first keeps exactly one progress loop alive, however often
        // this is called.
        handler.removeCallbacks(updateProgressAction);
        int playbackState = mExoPlayer == null ? Player.STATE_IDLE : mExoPlayer.getPlaybackState();
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            long delayMs;
            if (mExoPlayer.getPlayWhenReady() && playbackState == Player.STATE_READY) {
                // For example, position 12350 gives a delay of 650, landing on 13000; position
                // 12850 gives 150, which becomes 1150 and lands on 14000.
                delayMs = 1000 - (position % 1000);
                // Schedule the next update at the next full second, but never sooner than 200 ms.
                if (delayMs < 200) {
                    delayMs += 1000;
                }
            } else {
                // When paused or buffering, the position barely moves, so a flat one-second poll
                // is used.
                delayMs = 1000;
            }
            handler.postDelayed(updateProgressAction, delayMs);
        }

        BaseMediaBrowserService service = getMediaService();
        if (service != null) {
            service.updateCurrentPosition(position, duration);
        }

        // Posted on every tick, so subscribers receive it about once a second while playing.
        EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
    }

    public boolean play() {
        // Idle means never prepared, stopped or failed. Preparing again resets position and state,
        // and a pending seek saved by onPlayerError is then applied in onTimelineChanged.
        if (mExoPlayer.getPlaybackState() == Player.STATE_IDLE && mMediaSrc != null) {
            mExoPlayer.prepare(mMediaSrc, true, true);
        }
        mExoPlayer.setPlayWhenReady(true);

        return true;
    }

    public void pause() {
        mExoPlayer.setPlayWhenReady(false);
    }

    /**
     * With reset, the playlist state is dropped and a stop is reported with the position read
     * before the player stops. Without reset, only the player stops and the current item is kept.
     */
    public void stop(boolean reset, int finalPlaybackReason) {
        if (reset) {
            mCurrItem = null;
            mCurrPlaylist = null;
            mCurrPlaylistUris.clear();
            mCurrentPlaybackExtras = null;
            EV.postMultiProcess(EV_AUDIO_PLAYER_ITEM_CHANGED, null);
            if (mService != null && mService.get() != null) {
                mService.get().trackPlaybackStop(null, mExoPlayer.getCurrentPosition(), finalPlaybackReason);
            }
        }
        mExoPlayer.stop(reset);
    }

    /**
     * Loads a playable item together with its playlist.
     * Playback starts unless options contain {@code playback_autoplay = false}.
     * If the playlist is already loaded, the player only seeks within it.
     *
     * @param playable the playable item to load
     * @param playlist the playlist to enabled continuous play
     * @param options  prepare options, possible options are:
     *                 <ul>
     *                 <li>{@code playback_autoplay} if player should auto-start playback on prepare</li>
     *                 <li>{@code playback_position} if player should set start playback at specific position</li>
     *                 </ul>
     */
    protected void prepare(PlayableItem playable, List<PlayableItem> playlist, Bundle options) {
        // Changes the caller's list: a playable that is missing is inserted at index 0, so it
        // becomes window 0.
        if (playlist != null && playable != null && !playlist.contains(playable)) {
            playlist.add(0, playable);
        }

        mCurrentPlaybackExtras = options;

        long startingPlaybackPosition = com.google.android.exoplayer2.C.TIME_UNSET;

        if (mCurrentPlaybackExtras != null && mCurrentPlaybackExtras.containsKey(PLAYBACK_POSITION)) {
            long playbackPosition = mCurrentPlaybackExtras.getLong(PLAYBACK_POSITION);

            // A negative position is ignored and the default position is used.
            if (playbackPosition >= 0) {
                startingPlaybackPosition = playbackPosition;
            }
        }

        // The loaded sources are reused only when the playlist is equal, the player is neither
        // ended nor idle, and the timeline already has at least one window per item.
        if (
                mCurrPlaylist != null && mCurrPlaylist.equals(playlist) &&
                        mPrevState != Player.STATE_ENDED && mPrevState != Player.STATE_IDLE &&
                        (
                                mExoPlayer.getCurrentTimeline() == null ||
                                        mExoPlayer.getCurrentTimeline().getWindowCount() >= mCurrPlaylist.size()
                        )
        ) {
            // Same playlist already loaded: only seek within it.
            if (mCurrItem != null && mCurrItem.equals(playable)) {
                // When the item is already current, a position of 0 or an absent position does not
                // restart it.
                if (startingPlaybackPosition > 0) {
                    mExoPlayer.seekTo(startingPlaybackPosition);
                }
            } else {
                // mStartingItemIndex is set before seeking so updateCurrentItem reports the chosen
                // item as newly started. An index outside the timeline leaves the player where it
                // is.
                int selectedIndex = mCurrPlaylist.indexOf(playable);
                mStartingItemIndex = selectedIndex;

                Timeline timeline = mExoPlayer.getCurrentTimeline();
                if (selectedIndex >= 0 && selectedIndex < timeline.getWindowCount()) {
                    mExoPlayer.seekTo(selectedIndex, startingPlaybackPosition);
                }
            }
        } else {
            // Clearing mCurrItem makes updateCurrentItem pick and report an item after the
            // rebuild.
            mCurrPlaylist = playlist;
            mCurrItem = null;

            // A downloaded file is used in preference to the content URL, both for the chosen item
            // and for each playlist entry.
            Uri uri = playable.isDownloaded() ? playable.getDownloadedUrl() : playable.getContentUrl();
            List<Uri> playlistUris = new ArrayList<>();
            if (playlist != null) {
                for (PlayableItem item : playlist) {
                    playlistUris.add(item.isDownloaded() ? item.getDownloadedUrl() : item.getContentUrl());
                }
            }

            boolean playWhenReady = true;
            // Autoplay defaults to true when the key is absent.
            if (mCurrentPlaybackExtras != null && !mCurrentPlaybackExtras.getBoolean(PLAYBACK_AUTOPLAY, true)) {
                playWhenReady = false;
            }

            prepareUri(uri, playlistUris, true, playWhenReady, startingPlaybackPosition);

            mMediaGuid = playable.getGuid();
        }
    }

    public void seekTo(long position) {
        mExoPlayer.seekTo(position);
    }

    public long getPosition() {
        return mExoPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mExoPlayer.getDuration();
    }

    public PlayableItem getCurrentItem() {
        return mCurrItem;
    }

    public List<PlayableItem> getCurrentPlaylist() {
        return mCurrPlaylist;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns the state from the last listener callback, not a fresh query of the player.
     */
    public int getState() {
        return mPrevState;
    }

    /**
     * Buffering counts as neither playing nor paused.
     */
    public boolean isPlaying() {
        return mExoPlayer.getPlaybackState() == Player.STATE_READY && mExoPlayer.getPlayWhenReady();
    }

    public boolean isLoading() {
        return mExoPlayer.getPlaybackState() == Player.STATE_BUFFERING;
    }

    public boolean isPaused() {
        return mExoPlayer.getPlaybackState() == Player.STATE_READY && !mExoPlayer.getPlayWhenReady();
    }

    public void detachUi(@Nullable View playerControlView) {
        if (playerControlView != null
                && playerControlView instanceof PlayerControlView) {
            PlayerControlView pcv = (PlayerControlView) playerControlView;
            // A negative show timeout keeps the control view from hiding itself.
            pcv.setShowTimeoutMs(-1);
            pcv.setPlayer(null);
            removePlayerControlView(pcv);
        }
    }

    /**
     * Attaches the player to the given view if it is a {@link PlayerControlView}.
     *
     * @param playerControlView the player view to attach
     */
    public void attachUi(@Nullable View playerControlView) {
        if (playerControlView != null
                && playerControlView instanceof PlayerControlView) {
            PlayerControlView pcv = (PlayerControlView) playerControlView;
            pcv.setPlayer(mExoPlayer);
            pcv.setShowTimeoutMs(-1);
            pcv.show();
            addPlayerControlView(pcv);
        }
    }

    /**
     * Compared by identity; a view that is already stored is not added again.
     */
    private void addPlayerControlView(PlayerControlView pcv) {
        for (int i = 0; i < mPlayerControls.size(); i++) {
            if (mPlayerControls.get(i).get() == pcv) return;
        }
        mPlayerControls.add(new WeakReference<>(pcv));

    }

    private void removePlayerControlView(PlayerControlView pcv) {
        for (int i = 0; i < mPlayerControls.size(); i++) {
            if (mPlayerControls.get(i).get() == pcv) {
                mPlayerControls.remove(i);
                return;
            }
        }
    }

    /**
     * Builds the sources, records their URIs and prepares the player. The start index is the first
     * URI equal to `uri`, or -1 when absent. When the prepared timeline does not yet contain that
     * window, the seek is stored for onTimelineChanged. For example, with 5 URIs, index 3 and 0
     * windows, mItemToPlayWhenLoaded becomes 3 and the position is kept.
     */
    private void prepareUri(Uri uri, List<Uri> playlistUris,
                            boolean seekToStartUri, boolean shouldAutostartPlayback, long startingPlaybackPosition) {

        mMediaSrc = buildMediaSource(uri, playlistUris);
        mCurrPlaylistUris.clear();
        mCurrPlaylistUris.addAll(playlistUris);

        int startingItemIndex = playlistUris.indexOf(uri);
        mStartingItemIndex = startingItemIndex;

        // Any stale pending target is cleared before the new one is decided.
        mItemToPlayWhenLoaded = -1;
        mItemPositionToPlayWhenLoaded = startingPlaybackPosition;
        // seekToStartUri drives both the position reset and the state reset; reloadPlaylist passes
        // false, so the player keeps its window and position.
        mExoPlayer.prepare(mMediaSrc, seekToStartUri, seekToStartUri);

        Timeline timeline = mExoPlayer.getCurrentTimeline();
        int windowCount = timeline.getWindowCount();

        if (startingItemIndex >= 0 && seekToStartUri) {
            if (startingItemIndex < windowCount) {
                mItemPositionToPlayWhenLoaded = com.google.android.exoplayer2.C.TIME_UNSET;
                // Once the seek is issued the position is no longer pending, so it is reset before
                // seeking.
                mExoPlayer.seekTo(startingItemIndex, startingPlaybackPosition);
            } else {
                mItemToPlayWhenLoaded = startingItemIndex;
                mItemPositionToPlayWhenLoaded = startingPlaybackPosition;
            }

            if (!shouldAutostartPlayback) {
                mExoPlayer.setPlayWhenReady(false);
            }
        } else {
            mItemPositionToPlayWhenLoaded = com.google.android.exoplayer2.C.TIME_UNSET;
            if (seekToStartUri || !shouldAutostartPlayback) {
                mExoPlayer.setPlayWhenReady(false);
            }
        }
        EV.postMultiProcess(EV_AUDIO_PLAYER_STATE_CHANGED, null);
    }

    /**
     * Set when a different playlist item's download changed. The reload then waits until
     * onTracksChanged sees the current item switch.
     */
    private boolean mNeedsReloadPlaylistAfterChangeItem = false;

    /**
     * Rebuilds every source from the current download state, with the current item as the start
     * URI, and keeps playing only if it was playing.
     */
    private void reloadPlaylist() {
        mNeedsReloadPlaylistAfterChangeItem = false;

        Uri uri = mCurrItem.isDownloaded() ? mCurrItem.getDownloadedUrl() : mCurrItem.getContentUrl();

        ArrayList<Uri> playlistUris = new ArrayList<>();
        if (mCurrPlaylist != null) {
            for (PlayableItem item : mCurrPlaylist) {
                playlistUris.add(item.isDownloaded() ? item.getDownloadedUrl() : item.getContentUrl());
            }
        }
        prepareUri(uri, playlistUris, false, isPlaying(), com.google.android.exoplayer2.C.TIME_UNSET);
    }

    /**
     * Handles download changes only when there is a current item. Null content always reloads. The
     * current item reloads only when its URI now differs from the one its source was built with.
     * Another playlist item defers the reload. Content of any other type is ignored, and the
     * method always returns true.
     */
    @Override
    public boolean uiEvent(String name, Object content) {
        if (name.equals("ev_downloads_changed")) {
            if (mCurrItem == null) return true;
            if (
                    content == null ||
                            (
                                    content instanceof PlayableItem &&
                                            mCurrPlaylist != null && mCurrPlaylistUris != null
                            )
            ) {
                boolean needReload = false;
                if (content != null) {
                    if (!mCurrItem.equals(content)) {
                        if (mCurrPlaylist.contains(content)) {
                            mNeedsReloadPlaylistAfterChangeItem = true;
                        }
                    } else {
                        int index = mCurrPlaylist.indexOf(content);

                        // The index is checked against the recorded URIs before they are read.
                        if (index != -1 && index < mCurrPlaylistUris.size()) {
                            Uri currentUri = mCurrItem.isDownloaded() ? mCurrItem.getDownloadedUrl() : mCurrItem.getContentUrl();
                            Uri currPlaylistUri = mCurrPlaylistUris.get(index);

                            needReload = !currentUri.equals(currPlaylistUri);
                        }
                    }
                } else {
                    needReload = true;
                }

                if (needReload) {
                    reloadPlaylist();
                }
            }
        }
        return true;
    }

    public void setPlaybackRate(float speed) {
        final PlaybackParameters playbackParameters = new PlaybackParameters(speed);
        // The field is written before the player so onPlaybackParametersChanged sees no difference
        // and does not post again.
        this.playbackSpeed = speed;
        mExoPlayer.setPlaybackParameters(playbackParameters);
        BaseMediaBrowserService service = getMediaService();
        if (service != null) {
            service.updateCurrentPlaybackSpeed(speed);
        }
        EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
    }

    public float getPlaybackRate() {
        return playbackSpeed;
    }

    public void setShuffleModeEnabled(boolean shouldShuffle) {
        mExoPlayer.setShuffleModeEnabled(shouldShuffle);
    }

    public boolean getShuffleModeEnabled() {
        return mExoPlayer.getShuffleModeEnabled();
    }

    public void connectToMediaSession(MediaSessionCompat mediaSession) {
        // Each call creates a new connector and replaces the previous reference.
        mMediaSessionConnector = new MediaSessionConnector(mediaSession);
        mMediaSessionConnector.setPlayer(mExoPlayer);
    }

    /**
     * Builds the player, attaches the service's stats listener if there is one, and starts it with
     * play-when-ready on and shuffle off. The initial speed is the supported speed at the default
     * index. For example, speeds {0.75, 1, 1.5} with index 1 give 1.0, and without a context this
     * is {1}[0].
     */
    private void initializePlayer() {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(getContext(), new DefaultRenderersFactory(getContext()))
                .setTrackSelector(new DefaultTrackSelector(getContext()))
                .setLoadControl(new DefaultLoadControl())
                .build();

        PlaybackStatsListener analyticsListener = getMediaService().getPlaybackStatsListener();
        if (analyticsListener != null) {
            player.addAnalyticsListener(analyticsListener);
        }
        mExoPlayer = player;

        mExoPlayer.setPlayWhenReady(true);
        mExoPlayer.addListener(mExoPlayerEventListener);

        playbackSpeed = getSupportedSpeed(getContext())[getDefaultSpeedIndex(getContext())];
        PlaybackParameters playbackParameters = new PlaybackParameters(this.playbackSpeed);
        mExoPlayer.setPlaybackParameters(playbackParameters);
        mExoPlayer.setShuffleModeEnabled(false);
    }

    /**
     * Keys for playback options passed in a {@link Bundle}.
     */
    public static final String PLAYLIST_KEY = "playlist";
    public static final String PLAYBACK_AUTOPLAY = "playback_autoplay";
    public static final String PLAYBACK_POSITION = "playback_position";

    /**
     * Every event except CHAPTERS_CHANGED goes through EV.postMultiProcess. ERROR carries the
     * current item's guid or null, and the others carry null.
     */
    public static final String EV_AUDIO_PLAYER_STATE_CHANGED = "evAudioPlayerStateChanged";
    public static final String EV_AUDIO_PLAYER_PLAYBACK_CHANGED = "evAudioPlayerPlaybackChanged";
    public static final String EV_AUDIO_PLAYER_ERROR = "evAudioPlayerError";
    public static final String EV_AUDIO_PLAYER_ITEM_CHANGED = "evAudioPlayerItemChanged";
    public static final String EV_AUDIO_PLAYER_TRACK_ENDED = "evAudioPlayerTrackEnded";
    public static final String EV_AUDIO_PLAYER_CHAPTERS_CHANGED = "evAudioChaptersChanged";
}
