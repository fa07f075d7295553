/*
 * Turns media-session transport commands, hardware media-button key events and system audio-focus
 * changes into calls on the shared player from BaseMediaBrowserService.getPlayer() and on the
 * owning service. The play-like paths first request audio focus. They then start the service,
 * activate the session, register the becoming-noisy receiver and publish a playback state, and
 * pause and stop undo parts of this. Session metadata is built from a PlayableItem and published
 * at once. When the artwork load finishes, it is published again with the bitmap, but only if that
 * item is still current. The handler also listens for the item-changed event, so metadata follows
 * track changes made outside this class.
 */
package com.obnomex.audio.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Holds the service only through a weak reference. mPlayOnAudioFocus is the one piece of state
 * kept between focus callbacks.
 */
public class MediaSessionCallbackHandler extends MediaSessionCompat.Callback implements AudioManager.OnAudioFocusChangeListener, EvReceiver {

    private static final String DBG_TAG = "MediaSessionCallback";
    /**
     * Set only when a transient focus loss pauses playback that was running. The next
     * AUDIOFOCUS_GAIN resumes only if it is set, and clears it either way.
     */
    private boolean mPlayOnAudioFocus = false;
    /**
     * Weak, so the handler does not keep the service reachable. uiEvent returns false once it has
     * been cleared.
     */
    protected WeakReference<BaseMediaBrowserService> mService;

    public MediaSessionCallbackHandler(BaseMediaBrowserService service) {
        super();
        mService = new WeakReference<>(service);
        // Subscribing here lets uiEvent rebuild metadata whenever the player switches items,
        // including switches made elsewhere.
        EV.register("evAudioPlayerItemChanged", this);
    }

    /**
     * Publishes metadata for item, or clears it for null, then puts the service in or out of
     * foreground to match the player's playing state. With artwork, the metadata goes out twice:
     * first text-only, then with the bitmap after Glide delivers it.
     */
    private void createMetaData(PlayableItem item) {
        if (item == null) {
            if (mService.get().getMediaSession() != null) {
                mService.get().getMediaSession().setMetadata(null);
            }
        }
        else {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            // H and m are unpadded, so 9:05:07 renders as 9:5:07, and Z appends a numeric offset
            // such as +0100.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'H:m:ssZ", Locale.getDefault());

            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getGuid());

            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.getTitle());
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, item.getTeaser());
            // These two keys are outside the standard metadata set, so controllers can only read
            // them by these exact strings.
            builder.putText("android.media.metadata.DISPLAY_RESSORT", item.getRessort());
            builder.putText("android.media.metadata.DISPLAY_PARENT_NAME", item.getParentName());
            // getLength is in seconds and the metadata wants milliseconds, so 90 becomes 90000.
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.SECONDS.toMillis(item.getLength()));

            builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle());
            builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST , item.getSubtitle());
            if (item.getReleaseDate() != null) {
                builder.putText(MediaMetadataCompat.METADATA_KEY_DATE, dateFormat.format(item.getReleaseDate()));
            }

            // Lets the service add or override keys before the first publish. It runs again after
            // the artwork arrives.
            getMediaService().customizeMetadata(builder, item);

            // A null or empty URL skips the image load, so only the text-only metadata is
            // published.
            if (item.getArtworkUrl() != null && item.getArtworkUrl().length() > 0) {
                Glide.with(getMediaService()).asBitmap()
                        .load(item.getArtworkUrl())
                        .into(new SimpleTarget<Bitmap>(500,500) {
                            @Override
                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                PlayableItem current = BaseMediaBrowserService.getPlayer().getCurrentItem();
                                // The load is asynchronous. If the player has moved to another
                                // item meanwhile, the bitmap is dropped so it cannot overwrite
                                // that newer item's metadata.
                                if (current == null || !TextUtils.equals(current.getGuid(), item.getGuid())) {
                                    return;
                                }
                                // Writes the text keys again on the captured builder, so the
                                // republished metadata carries the full set together with both
                                // bitmaps.
                                builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.getTitle());
                                builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
                                builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, item.getTeaser());
                                builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle());
                                builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST , item.getSubtitle());
                                if (item.getReleaseDate() != null) {
                                    builder.putText(MediaMetadataCompat.METADATA_KEY_DATE, dateFormat.format(item.getReleaseDate()));
                                }
                                builder.putText("android.media.metadata.DISPLAY_RESSORT", item.getRessort());
                                builder.putText("android.media.metadata.DISPLAY_PARENT_NAME", item.getParentName());
                                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.SECONDS.toMillis(item.getLength()));
                                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
                                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap);

                                getMediaService().customizeMetadata(builder, item);
                                // Republishing is followed by the same foreground update as the
                                // end of createMetaData, keeping the foreground state in step with
                                // the player after the late change.
                                if (getMediaService().getMediaSession() != null) {
                                    getMediaService().getMediaSession().setMetadata(builder.build());
                                    if (BaseMediaBrowserService.getPlayer().isPlaying()) {
                                        getMediaService().startForegroundPlay();
                                    } else {
                                        getMediaService().stopForegroundPlay(false);
                                    }
                                }
                            }
                        });
            }
            // Published before the image arrives, so controllers see the text right away.
            if (getMediaService().getMediaSession() != null) {
                getMediaService().getMediaSession().setMetadata(builder.build());
            }
        }
        // Runs for null items too, so clearing metadata also ends in stopForegroundPlay(false)
        // unless the player is playing.
        if (getMediaService().getMediaSession() != null) {
            if (BaseMediaBrowserService.getPlayer().isPlaying()) {
                getMediaService().startForegroundPlay();
            } else {
                getMediaService().stopForegroundPlay(false);
            }
        }
    }

    /**
     * Jumps ahead by the service's configured step, or by 15 seconds when the service is gone. For
     * example, position 60000 with a step of 15000 seeks to 75000. onSeekToEvent may switch to the
     * next track if this passes the duration.
     */
    private boolean onFastForwardEvent() {
        long fastFowardMillis = 0;
        if (getMediaService() != null) {
            fastFowardMillis = getMediaService().getFastForwardMillis();
        }
        else {
            fastFowardMillis = TimeUnit.SECONDS.toMillis(15);
        }
        return onSeekToEvent(BaseMediaBrowserService.getPlayer().getPosition() + fastFowardMillis);
    }

    /**
     * Pauses the player, drops the noisy receiver, reports PAUSED and leaves foreground with
     * false. Any throwable from the player or service makes it return false instead of
     * propagating.
     */
    private boolean onPauseEvent() {
        try {
            BaseMediaBrowserService.getPlayer().pause();

            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered. The inner catch absorbs that, so the pause still completes.
                getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
            }
            catch (Throwable t) {

            }

            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            getMediaService().stopForegroundPlay(false);
            return true;
        }
        catch (Throwable t) {
        }
        return false;
    }

    /**
     * Play path for media-button keys. Unlike onPlay, it does not rebuild missing metadata.
     * Without focus it changes nothing and returns false.
     */
    private boolean onPlayEvent() {
        if (requestAudioFocus()) {
            getMediaService().start();
            getMediaService().getMediaSession().setActive(true);
            BaseMediaBrowserService.getPlayer().play();
            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.INTENT_FILTER);
            getMediaService().startForegroundPlay();
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Mirror of fast-forward. Position 10000 with a step of 15000 gives -5000, which onSeekToEvent
     * clamps to 0.
     */
    private boolean onRewindEvent() {
        long rewindMillis = 0;
        if (getMediaService() != null) {
            rewindMillis = getMediaService().getRewindMillis();
        }
        else {
            rewindMillis = TimeUnit.SECONDS.toMillis(15);
        }
        return onSeekToEvent(BaseMediaBrowserService.getPlayer().getPosition() - rewindMillis);
    }

    /**
     * The speed goes to the player unchecked, and the result is always true.
     */
    private boolean onSetPlaybackSpeedEvent(float speed) {
        BaseMediaBrowserService.getPlayer().setPlaybackRate(speed);
        return true;
    }

    /**
     * Full teardown: releases focus, leaves foreground with true, saves progress, stops the
     * service, deactivates the session, stops the player, reports STOPPED and clears metadata.
     * Progress is saved before the player is stopped.
     */
    private boolean onStopEvent() {
        releaseAudioFocus();

        getMediaService().stopForegroundPlay(true);
        try {
            // The progress save and the receiver removal share one try, so a failure in either
            // does not skip the rest of the teardown.
            if (getMediaService() != null && getMediaService().getContentManager() != null) {
                getMediaService().getContentManager().savePlaybackProgress();
            }

            getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
        }
        catch (Throwable t) {
        }
        getMediaService().stopSelf();
        getMediaService().getMediaSession().setActive(false);
        BaseMediaBrowserService.getPlayer().stop(getMediaService().shouldResetOnPlaylistEnd(), PlaybackStateCompat.STATE_STOPPED);
        getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        getMediaService().getMediaSession().setMetadata(null);
        return true;
    }

    /**
     * Abandons focus through the listener-based call on every API level, then drops the noisy
     * receiver. It returns true whatever fails.
     */
    private boolean releaseAudioFocus() {
        AudioManager am = (AudioManager)getMediaService().getSystemService(Context.AUDIO_SERVICE);
        try {
            if (am != null) {
                am.abandonAudioFocus(this);
            }

            getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
        }
        catch (Throwable t) {

        }

        return true;
    }

    /**
     * From API 26 (Android O) it builds an AudioFocusRequest for speech media with
     * pause-when-ducked, so a duckable loss arrives as a callback instead of the system lowering
     * the volume. Older versions use the stream-based call. result starts at -1, so a missing
     * AudioManager, an exception or any non-granted answer yields false.
     */
    private boolean requestAudioFocus() {
        AudioManager am = (AudioManager)getMediaService().getSystemService(Context.AUDIO_SERVICE);
        int result = -1;

        try {
            if (am != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    result = am.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                    .build())
                            .setOnAudioFocusChangeListener(this)
                            .setWillPauseWhenDucked(true)
                            .build());
                }
                else {
                    result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
            }
        }
        catch (Throwable t) {

        }

        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * Returns null once the service has been collected.
     */
    protected BaseMediaBrowserService getMediaService() {
        return mService.get();
    }

    /**
     * Transient or duckable loss pauses only playback that is running and remembers that it did. A
     * later gain resumes only in that case and only when an item is loaded, and permanent loss
     * runs a full stop. Example: playing, then LOSS_TRANSIENT sets the flag and pauses, and GAIN
     * then plays again. If the user had already paused, the flag stays false and GAIN does
     * nothing.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mPlayOnAudioFocus) {
                    if (!BaseMediaBrowserService.getPlayer().isPlaying() && BaseMediaBrowserService.getPlayer().getCurrentItem() != null) {
                        BaseMediaBrowserService.getPlayer().play();
                        // onPlay requests focus again and repeats the start sequence, putting back
                        // the noisy receiver, foreground and PLAYING state that onPause removed.
                        onPlay();
                    }
                }
                mPlayOnAudioFocus = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // The player is stopped here with -1. onStop then runs the full teardown, which
                // stops it again with STATE_STOPPED.
                BaseMediaBrowserService.getPlayer().stop(false, -1);
                onStop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (BaseMediaBrowserService.getPlayer().isPlaying()) {
                    mPlayOnAudioFocus = true;
                    BaseMediaBrowserService.getPlayer().pause();
                    onPause();
                }
                break;
        }
    }

    @Override
    public void onFastForward() {
        onFastForwardEvent();
    }

    /**
     * Handles keys itself only when the base class did not handle the intent. Only ACTION_DOWN
     * acts, so a press-and-release pair fires once. The result is the chosen handler's boolean,
     * and unmatched keys keep false.
     */
    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        boolean result = super.onMediaButtonEvent(mediaButtonEvent);
        if (!result) {
            KeyEvent keyEvent = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            switch (keyEvent.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        result = onPauseEvent();
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        result = onPlayEvent();
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // PLAY_PAUSE toggles on the player's state at the moment the key arrives.
                        if (BaseMediaBrowserService.getPlayer().isPlaying()) {
                            result = onPauseEvent();
                        } else {
                            result = onPlayEvent();
                        }
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT || keyEvent.getKeyCode() == 272/*MEDIA_SKIP_FORWARD*/) {
                        result = onSkipToNextEvent();
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyEvent.getKeyCode() == 273/*MEDIA_SKIP_BACKWARD*/) {
                        result = onSkipToPreviousEvent();
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                        result = onFastForwardEvent();
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
                        result = onRewindEvent();
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
                        result = onStopEvent();
                    }
                    break;
                case KeyEvent.ACTION_UP:
                    break;
            }
        }
        return result;
    }

    @Override
    public void onPause() {
        onPauseEvent();
    }

    /**
     * Like onPlayEvent, but when the session has no metadata it first builds it. It uses the
     * current item, or restores the item from the player's stored guid through the content
     * manager. Without focus nothing happens.
     */
    @Override
    public void onPlay() {
        if (requestAudioFocus()) {
            getMediaService().start();
            getMediaService().getMediaSession().setActive(true);

            // Metadata is null on a fresh session and after onStopEvent clears it, which is when
            // the item may need restoring.
            if (getMediaService().getMediaSession() != null && getMediaService().getMediaSession().getController() != null && getMediaService().getMediaSession().getController().getMetadata() == null) {
                if (BaseMediaBrowserService.getPlayer().getCurrentItem() != null) {
                    createMetaData(BaseMediaBrowserService.getPlayer().getCurrentItem());
                }
                else if (getMediaService().getContentManager() != null) {
                    // no current item: restore it from the player's stored guid
                    String guid = BaseMediaBrowserService.getPlayer().getCurrentGuid();
                    PlayableItem item = getMediaService().getContentManager().findItem(guid);
                    if (item != null) {
                        // Prepares only the restored item, with an empty playlist and null extras.
                        BaseMediaBrowserService.getPlayer().prepare(item, new ArrayList<PlayableItem>(), null);
                        createMetaData(item);
                    }
                }
            }
            BaseMediaBrowserService.getPlayer().play();
            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.INTENT_FILTER);
            getMediaService().startForegroundPlay();
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    /**
     * An unknown id stops the player with STATE_STOPPED and returns without touching focus or
     * metadata.
     */
    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        PlayableItem item = getMediaService().getContentManager().findItem(mediaId);
        if (item == null) {
            BaseMediaBrowserService.getPlayer().stop(true, PlaybackStateCompat.STATE_STOPPED);
            return;
        }

        final ArrayList<PlayableItem> playList = new ArrayList<>();

        if (extras != null) {
            // getLong gives 0 when the key is absent, so only an explicit -2 triggers the resume
            // lookup.
            long playbackPosition = extras.getLong("playback_position");
            // -2 requests resuming from the stored progress
            if (playbackPosition == -2L) {
                // The result of this call, which passes 100, is compared with 3 and 97. Resume
                // applies only strictly between them. At 3 or below, or at 97 or above, -2 is
                // written back unchanged and prepare still receives it.
                int progress = getMediaService().getContentManager().getPlaybackProgress(item, 100);
                long duration = item.getLength();
                // A non-positive item length falls back to the content manager's stored duration.
                // If that is not positive either, -2 stays.
                if (duration <= 0) {
                    duration = getMediaService().getContentManager().getPlaybackDuration(item);
                }

                // Example: progress 50 and duration 1200 replace playback_position with
                // getPlaybackProgress(item, 1200).
                if (progress > 3 && progress < 97 && duration > 0) {
                    extras.putLong("playback_position", getMediaService().getContentManager().getPlaybackProgress(item, duration));
                }
                else {
                    extras.putLong("playback_position", playbackPosition);
                }
            }

            // Guids the content manager cannot find are skipped silently, and the rest keep their
            // order. The main item goes to prepare separately.
            final ArrayList<String> playListGuids = extras.getStringArrayList("playlist");
            if (playListGuids != null) {
                for (String playListItemGuid : playListGuids) {
                    final PlayableItem playListItem = getMediaService().getContentManager().findItem(playListItemGuid);
                    if (playListItem != null) {
                        playList.add(playListItem);
                    }
                }
            }
        }

        BaseMediaBrowserService.getPlayer().prepare(item, playList, extras);
        createMetaData(item);
        // Autoplay defaults to true, so null extras or a missing key play. Only an explicit false
        // prepares in the paused state.
        if (extras == null || extras.getBoolean("playback_autoplay", true)) {
            onPlay();
        }
        else {
            onPrepare();
        }
    }

    /**
     * Runs the play setup without starting the player: focus, service start, active session, noisy
     * receiver, leaving foreground with false, and PAUSED.
     */
    @Override
    public void onPrepare() {
        if (requestAudioFocus()) {
            getMediaService().start();
            getMediaService().getMediaSession().setActive(true);
            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.INTENT_FILTER);
            getMediaService().stopForegroundPlay(false);
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    @Override
    public void onPrepareFromMediaId(String mediaId, Bundle extras) {
        super.onPrepareFromMediaId(mediaId, extras);
    }

    @Override
    public void onRewind() {
        onRewindEvent();
    }

    @Override
    public void onSeekTo(long pos) {
        onSeekToEvent(pos);
    }

    /**
     * With no current item it returns false without asking for focus. Playback that was running is
     * paused for the seek and resumed after it. Negative positions clamp to 0.
     */
    protected boolean onSeekToEvent(long pos) {
        if (BaseMediaBrowserService.getPlayer().getCurrentItem() == null) {
            return false;
        }
        else if (requestAudioFocus()) {
            getMediaService().start();
            if (!getMediaService().getMediaSession().isActive()) {
                getMediaService().getMediaSession().setActive(true);
            }
            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.INTENT_FILTER);

            boolean playing = BaseMediaBrowserService.getPlayer().isPlaying();
            if (playing) {
                BaseMediaBrowserService.getPlayer().pause();
            }

            if (pos < 0) {
                pos = 0;
            }
            // Example: duration 300000 and target 310000 switch to the next track and publish its
            // metadata instead of seeking. With no next track, 310000 goes to seekTo as is.
            if (pos > BaseMediaBrowserService.getPlayer().getDuration() && BaseMediaBrowserService.getPlayer().canGoToNextTrack()) {
                BaseMediaBrowserService.getPlayer().goToNextTrack();
                createMetaData(BaseMediaBrowserService.getPlayer().getCurrentItem());
                return true;
            }
            else {
                BaseMediaBrowserService.getPlayer().seekTo(pos);
            }

            if (playing) {
                BaseMediaBrowserService.getPlayer().play();
                getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onSetPlaybackSpeed(float speed) {
        onSetPlaybackSpeedEvent(speed);
    }

    @Override
    public void onSkipToNext() {
        onSkipToNextEvent();
    }

    /**
     * Checks for a next track before asking for focus, so no focus is taken when there is none.
     * After switching it reports PLAYING whatever the earlier state was.
     */
    protected boolean onSkipToNextEvent() {

        if (!BaseMediaBrowserService.getPlayer().canGoToNextTrack()) {
            return false;
        }

        if (requestAudioFocus()) {
            getMediaService().start();
            if (!getMediaService().getMediaSession().isActive()) {
                getMediaService().getMediaSession().setActive(true);
            }

            BaseMediaBrowserService.getPlayer().goToNextTrack();
            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.INTENT_FILTER);
            createMetaData(BaseMediaBrowserService.getPlayer().getCurrentItem());
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

            return true;
        }
        return false;
    }

    @Override
    public void onSkipToPrevious() {
        onSkipToPreviousEvent();
    }

    /**
     * Mirror of onSkipToNextEvent for the previous track.
     */
    protected boolean onSkipToPreviousEvent() {

        if (!BaseMediaBrowserService.getPlayer().canGoToPrevTrack()) {
            return false;
        }

        if (requestAudioFocus()) {
            getMediaService().start();
            if (!getMediaService().getMediaSession().isActive()) {
                getMediaService().getMediaSession().setActive(true);
            }

            BaseMediaBrowserService.getPlayer().goToPrevTrack();
            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.INTENT_FILTER);
            createMetaData(BaseMediaBrowserService.getPlayer().getCurrentItem());
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            return true;
        }
        return false;
    }

    @Override
    public void onStop() {
        onStopEvent();
    }

    /**
     * Abandons focus and drops the noisy receiver without touching the player or the session. Any
     * failure is ignored.
     */
    public void release() {
        try {
            releaseAudioFocus();
            getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
        }
        catch (Throwable t) {

        }
    }

    /**
     * Returns false only when the service is gone. Every other event returns true, matched or not.
     * On item change it rebuilds metadata from the current item, and a null item clears it.
     */
    @Override
    public boolean uiEvent(String event, Object object) {
        if (mService == null || mService.get() == null) {
            return false;
        }

        if (event.equals("evAudioPlayerItemChanged")) {
            final AudioPlayer player = BaseMediaBrowserService.getPlayer();
            if (player != null) {
                createMetaData(player.getCurrentItem());
            }
        }
        return true;
    }
}
