/*
 * Runs an audio player as a bound and started media browser service: onCreate creates the media
 * session, the player shared across instances and the time trackers, and onDestroy releases them
 * again. Player events arrive through uiEvent, which moves the service into or out of foreground
 * and updates the media notification. Transport commands come from the session, from media buttons
 * wired into the notification and from start intents, and all of them go through the session's
 * transport controls. Playback state, position, speed and extras are pushed into the session by
 * the setMediaPlaybackState and update methods, which all reuse the one mStateBuilder.
 */
package com.obnomex.audio.media;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.analytics.PlaybackStatsListener;
import com.obnomex.audio.R;
import com.obnomex.audio.content.ContentDownloadManager;
import com.obnomex.audio.content.ContentManager;
import com.obnomex.audio.content.tracking.AudioTimeTracker;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class BaseMediaBrowserService extends MediaBrowserServiceCompat implements EvReceiver {
    private static final String TAG = "BaseMediaBrowserService";
    /**
     * Root id handed to clients refused by allowBrowsing; onLoadChildren answers it with an empty
     * list.
     */
    private static final String EMPTY_MEDIA_ROOT_ID = "empty_root_id";

    /**
     * Keys under which updateCurrentPosition stores position and duration in the playback state
     * extras.
     */
    public static final String EXTRAS_PLAYBACK_POSITION = "playbackPosition";
    public static final String EXTRAS_PLAYBACK_DURATION = "playbackDuration";

    public static final String METADATA_KEY_DISPLAY_PARENT_NAME = "android.media.metadata.DISPLAY_PARENT_NAME";
    public static final String METADATA_KEY_DISPLAY_RESSORT = "android.media.metadata.DISPLAY_RESSORT";

    /**
     * Matched in onStartCommand with endsWith, so any action string ending in one of these
     * suffixes triggers the command.
     */
    public static final String MEDIA_BROWSER_PAUSE_ACTION = ".mediabrowser.action.PAUSE";
    public static final String MEDIA_BROWSER_CLOSE_PLAYER = ".mediabrowser.action.CLOSE_PLAYER";
    public static final String MEDIA_BROWSER_PLAY_ACTION = ".mediabrowser.action.PLAY";

    public static final long RESUME_POSITION = -2;

    protected MediaSessionCompat mMediaSession;
    protected PlaybackStateCompat.Builder mStateBuilder;
    protected MediaSessionCallbackHandler mMediaSessionHandler;
    /**
     * Holds the isPlaying value of the last notification actually built; uiEvent compares against
     * it so that foreground changes happen only when playing flips.
     */
    protected boolean mLastNotificationPlaying = false;
    /**
     * Cached after the first lookup or creation so the notification manager is asked for the
     * channel only once per instance.
     */
    protected NotificationChannel mMediaPlayerNotificationChannel;
    protected BroadcastReceiver mBecomingNoisyReceiver;
    protected ContentManager contentManager;
    protected ContentDownloadManager downloadManager;

    /**
     * Guarded by synchronizing on the list itself, both when trackers are added and when they are
     * notified.
     */
    protected List<AudioTimeTracker> mTrackers = new ArrayList<AudioTimeTracker>();

    /**
     * Static, so one player is shared by every instance of the service; onCreate only creates it
     * when null and onDestroy sets it back to null.
     */
    protected static AudioPlayer mPlayer = null;

    /**
     * Builds the start extras for a playlist: for items with guids "a" and "b" at position 5000 it
     * holds playlist ["a","b"] and playback_position 5000; with a null list only the position is
     * stored.
     */
    public static Bundle createPlaybackBundle(List<? extends PlayableItem> playables, long playbackPosition) {
        Bundle bundle = new Bundle();

        if (playables != null) {
            ArrayList<String> ids = new ArrayList<>();
            for (PlayableItem playable : playables) {
                ids.add(playable.getGuid());
            }

            bundle.putStringArrayList("playlist", ids);
        }
        bundle.putLong("playback_position", playbackPosition);

        return bundle;
    }

    public static AudioPlayer getPlayer() {
        return mPlayer;
    }

    /**
     * Null trackers are ignored and a tracker already in the list, by equals, is not added twice.
     */
    public void addTimeTracker(AudioTimeTracker tracker) {
        synchronized (mTrackers) {
            if (tracker != null) {
                if (!mTrackers.contains(tracker)) {
                    mTrackers.add(tracker);
                }
            }
        }
    }

    public abstract ContentManager createContentManager(Context ctx);

    public abstract ContentDownloadManager createContentDownloadManager(Context ctx);

    /**
     * Hook for subclasses; the default returns null, so onCreate registers no tracker.
     */
    public AudioTimeTracker createTimeTracker(@NonNull BaseMediaBrowserService service) {
        return null;
    }

    protected AudioPlayer createAudioPlayer() {
        return new AudioPlayer(getBaseContext(), this);
    }

    protected BroadcastReceiver createBecomingNoisyReceiver() {
        return new PlayerBecomingNoisyReceiver(getPlayer());
    }

    protected MediaSessionCallbackHandler createMediaSessionCallbackHandler() {
        return new MediaSessionCallbackHandler(this);
    }

    /**
     * Empty hook letting subclasses add their own fields to the metadata built for an item.
     */
    public void customizeMetadata(MediaMetadataCompat.Builder builder, PlayableItem item) {

    }

    /**
     * Both skip steps default to 15 seconds, which is 15000 ms.
     */
    protected long getFastForwardMillis() {
        return TimeUnit.SECONDS.toMillis(15);
    }

    protected long getRewindMillis() {
        return TimeUnit.SECONDS.toMillis(15);
    }

    /**
     * Builds the broadcast sent when the user swipes the notification away, aimed at the receiver
     * class a subclass supplies; the notification id serves as the request code.
     */
    protected PendingIntent createOnDismissedIntent(Context context, int notificationId) {
        Intent intent = new Intent(context, getNotificationDissmisedReceiver());
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public BroadcastReceiver getBecomingNoisyReceiver() {
        return mBecomingNoisyReceiver;
    }

    /**
     * Created lazily on first access, with the base context.
     */
    public ContentDownloadManager getContentDownloadManager() {
        if (downloadManager == null) {
            downloadManager = createContentDownloadManager(getBaseContext());
        }
        return downloadManager;
    }

    /**
     * Created lazily, and load runs only on that first creation, so later callers get the already
     * loaded instance.
     */
    public ContentManager getContentManager() {
        if (contentManager == null) {
            contentManager = createContentManager(getBaseContext());
            contentManager.load();
        }
        return contentManager;
    }

    /**
     * Any failure, such as the session having no playback state yet, yields -1 instead of an
     * exception.
     */
    protected long getCurrentPosition() {
        try {
            return mMediaSession.getController().getPlaybackState().getPosition();
        } catch (Throwable e) {
            //SKIP
        }
        return -1;
    }

    /**
     * Returns null while there is no session, controller or metadata, so callers must handle a
     * missing notification; in that case mLastNotificationPlaying is left unchanged.
     */
    public Notification getForegroundNotification(boolean isPlaying) {
        // In case there's not active playback session there's no need
        // to start any foreground service and return null
        if (mMediaSession
                == null) {
            return null;
        }

        final MediaControllerCompat mediaController = mMediaSession.getController();
        if (mediaController == null) {
            return null;
        }

        final MediaMetadataCompat mediaMetadata = mediaController.getMetadata();
        if (mediaMetadata == null) {
            return null;
        }

        final MediaDescriptionCompat description = mediaMetadata.getDescription();

        Intent intent = new Intent(getBaseContext(), getMainActivityClass());
        // Tapping the notification opens the activity class the subclass supplies.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), -1, intent, PendingIntent.FLAG_IMMUTABLE);

        // Media button intent that toggles play and pause through MediaButtonReceiver, used for
        // the middle action.
        PendingIntent pendingIntent2 = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE);

        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(getBaseContext(), getForegroundNotificationChannelId());


        // Add Media Metadata
        builder.setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(pendingIntent)
                .setDeleteIntent(createOnDismissedIntent(getBaseContext(), R.id.mediaBrowserServiceForegroundNotificationId))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(android.R.drawable.ic_media_play);

        int color = ContextCompat.getColor(this, com.obnomex.audio.R.color.p4p_audio_notification_accentColor);
        builder.setColor(color);

        // Previous action is only shown while playing
        if (isPlaying) {


            // Prev and next exist only while playing, which keeps the action indexes used by
            // setShowActionsInCompactView in step.
            PendingIntent pendingPrev = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);

            NotificationCompat.Action prevAction = new NotificationCompat.Action(
                    com.obnomex.audio.R.drawable.p4p_audio_prev_notification,
                    getString(R.string.p4p_audio_notification_prev_track),
                    pendingPrev
            );

            // Add a Previous button
            builder.addAction(prevAction);

        }

        // One action whose icon and label flip with isPlaying while its intent always toggles play
        // and pause.
        NotificationCompat.Action pauseAction = new NotificationCompat.Action(
                (isPlaying ? com.obnomex.audio.R.drawable.p4p_audio_pause_notification : com.obnomex.audio.R.drawable.p4p_audio_play_notification),
                getString((isPlaying ? R.string.p4p_audio_notification_pause : R.string.p4p_audio_notification_play)),
                pendingIntent2
        );

        // Add a pause button
        builder.addAction(pauseAction);

        if (isPlaying) {
            PendingIntent pendingIntent3 = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
            NotificationCompat.Action nextAction = new NotificationCompat.Action(
                    com.obnomex.audio.R.drawable.p4p_audio_next_notification,
                    getString(R.string.p4p_audio_notification_next_track),
                    pendingIntent3
            );
            // Add a next button
            builder.addAction(nextAction);
        }



        // Take advantage of MediaStyle features
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mMediaSession.getSessionToken())
                .setShowCancelButton(true)
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));

        // Indexes refer to the actions in the order they were added: while playing 0, 1 and 2 are
        // prev, pause and next; otherwise only play exists, at index 0.
        if (isPlaying) {
            style.setShowActionsInCompactView(0, 1, 2);
        } else {
            style.setShowActionsInCompactView(0);
        }
        builder.setStyle(style);

        // Recorded here, after a notification is really built, so uiEvent can detect the next
        // change of playing state.
        mLastNotificationPlaying = isPlaying;
        return builder.build();
    }

    /**
     * On Android O and later a channel is required: the cached one is used, then an existing
     * channel with the same id, and only then a silent one without lights or vibration is created.
     * Older versions post to "miscellaneous".
     */
    protected String getForegroundNotificationChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            if (mMediaPlayerNotificationChannel != null) {
                return mMediaPlayerNotificationChannel.getId();
            }

            final NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            mMediaPlayerNotificationChannel = notificationManager.getNotificationChannel("mediaPlayerForegroundNotification");

            if (mMediaPlayerNotificationChannel != null) {
                return mMediaPlayerNotificationChannel.getId();
            }

            mMediaPlayerNotificationChannel = new NotificationChannel("mediaPlayerForegroundNotification",
                    "Media player", NotificationManager.IMPORTANCE_DEFAULT);
            mMediaPlayerNotificationChannel.setDescription("Displays media player status and playback controls.");
            mMediaPlayerNotificationChannel.enableLights(false);
            mMediaPlayerNotificationChannel.setSound(null, null);
            mMediaPlayerNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mMediaPlayerNotificationChannel);
            return mMediaPlayerNotificationChannel.getId();
        } else {
            // Channels do not exist before O, so this id is only a placeholder string for the
            // builder.
            return "miscellaneous";
        }
    }

    protected PlaybackStatsListener getPlaybackStatsListener() {
        return null;
    }

    protected MediaSessionCompat getMediaSession() {
        return mMediaSession;
    }

    /**
     * Creates the player only when no shared one exists, subscribes to player events, then sets up
     * the session. The callback must be in place before the token is published to clients.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (mPlayer == null) {
            mPlayer = createAudioPlayer();
        }

        // Each of these event names is handled in uiEvent.
        EV.register("evAudioPlayerStateChanged", this);
        EV.register("evAudioPlayerTrackEnded", this);
        EV.register("evAudioPlayerError", this);

        // Create a MediaSessionCompat
        mMediaSession = new MediaSessionCompat(getBaseContext(), TAG);

        // Enable callbacks from MediaButtons and TransportControls
        mMediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Set an initial PlaybackState with ACTION_PLAY_PAUSE, so media buttons can start the player
        mStateBuilder = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        // Initial state lists play, pause, stop and skip actions so media buttons can start
        // playback before anything has played.
        mMediaSession.setPlaybackState(mStateBuilder.build());

        // The callback handler handles callbacks from a media controller
        mMediaSessionHandler = createMediaSessionCallbackHandler();
        mMediaSession.setCallback(mMediaSessionHandler);

        // Set the session's token so that client activities can communicate with it.
        setSessionToken(mMediaSession.getSessionToken());

        // Created here but not registered; the error path in uiEvent unregisters it and swallows
        // the failure when it was never registered.
        mBecomingNoisyReceiver = createBecomingNoisyReceiver();

        // Only a tracker returned by the subclass hook is added; the default null adds none.
        AudioTimeTracker tracker = createTimeTracker(this);
        if (tracker != null) {
            addTimeTracker(tracker);
        }
    }

    /**
     * Clears the session's metadata and callback before releasing it, and saves playback progress
     * only when a content manager was ever created.
     */
    @Override
    public void onDestroy() {

        // Release the media session
        mMediaSession.setMetadata(null);
        mMediaSession.setActive(false);
        mMediaSession.setCallback(null);
        mMediaSessionHandler.release();
        mMediaSession.release();

        if (contentManager != null) {
            contentManager.savePlaybackProgress();
        }

        super.onDestroy();

        // Fields are nulled after release, so later calls such as setMediaPlaybackState or uiEvent
        // see a null session and do nothing.
        mStateBuilder = null;
        mBecomingNoisyReceiver = null;
        mMediaSession = null;
        mMediaSessionHandler = null;
        mPlayer = null;

        // With mMediaSession already null, getForegroundNotification returns null, so this removes
        // the foreground state and cancels the notification.
        try {
            this.stopForegroundPlay(true);
        } catch (Throwable e) {
            //SKIP
        }

    }


    /**
     * Clients passing allowBrowsing get the app name as root id; all others get the empty root.
     */
    @Nullable
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        if (allowBrowsing(clientPackageName, clientUid)) {
            // Browsing allowed: return a browser root
            return new BrowserRoot(getString(R.string.app_name), null);
        }
        // Browsing not allowed: return an empty browser root
        return new BrowserRoot(EMPTY_MEDIA_ROOT_ID, null);
    }

    /**
     * Only callers from this app's own package may browse.
     */
    protected boolean allowBrowsing(String clientPackageName, int clientUid) {
        return clientPackageName.equals(getPackageName()); //allow only access by main app
    }

    /**
     * Both known roots get an empty list of children; any other parent id gets null.
     */
    @Override
    public void onLoadChildren(final String parentMediaId, final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (TextUtils.equals(EMPTY_MEDIA_ROOT_ID, parentMediaId) || TextUtils.equals(getString(R.string.app_name), parentMediaId)) {
            result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
        } else {
            result.sendResult(null);
        }
    }

    /**
     * Pause and play exclude each other, but close is checked separately; each command runs only
     * while a session and controller exist.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {

        if (startIntent != null) {
            if (startIntent.getAction() != null && startIntent.getAction().endsWith(MEDIA_BROWSER_PAUSE_ACTION)) {
                if (mMediaSession != null && mMediaSession.getController() != null) {
                    mMediaSession.getController().getTransportControls().pause();
                }
            } else if (startIntent.getAction() != null && startIntent.getAction().endsWith(MEDIA_BROWSER_PLAY_ACTION)) {
                if (mMediaSession != null && mMediaSession.getController() != null) {
                    mMediaSession.getController().getTransportControls().play();
                }
            }


            if (startIntent.getAction() != null && startIntent.getAction().endsWith(MEDIA_BROWSER_CLOSE_PLAYER)) {
                if (mMediaSession != null && mMediaSession.getController() != null) {
                    mMediaSession.getController().getTransportControls().stop();
                }
            }
        }

        // The result of the superclass decides how the system restarts the service.
        return super.onStartCommand(startIntent, flags, startId);
    }

    /**
     * When the app's task is swiped away, playback stops and the notification goes; any failure
     * there is swallowed so that cancelDownloads still runs.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            if (getPlayer() != null) {
                getPlayer().stop(true,
                        2);
            }


            // Leaves foreground and cancels the same notification id that startForegroundPlay
            // posted.
            stopForeground(true);
            final NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(R.id.mediaBrowserServiceForegroundNotificationId);
        } catch (Throwable e) {
            //SKIP
        }
        getContentDownloadManager().cancelDownloads();
    }

    /**
     * Publishes the given state with a fixed speed of 1 and the position read from the session,
     * which is -1 if that lookup fails.
     */
    public void setMediaPlaybackState(int state) {
        if (mStateBuilder != null && mMediaSession != null) {
            mStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_STOP);

            mStateBuilder.setState(state, getCurrentPosition(), 1f);
            mMediaSession.setPlaybackState(mStateBuilder.build());
        }
    }

    /**
     * Starts the service in started mode too, so it can continue beyond bound clients; start
     * failures are ignored.
     */
    public void start() {
        try {
            startService(new Intent(getApplicationContext(), this.getClass()));
        } catch (Throwable t) {
            //SKIP
        }
    }

    /**
     * Enters foreground only when a notification could be built; otherwise nothing happens.
     */
    public void startForegroundPlay() {
        Notification notification = getForegroundNotification(true);
        if (notification != null) {
            startForeground(R.id.mediaBrowserServiceForegroundNotificationId, notification);
        }
    }

    /**
     * With cancel false a paused notification stays visible but can be dismissed; with cancel
     * true, or when no notification can be built, it is removed.
     */
    public void stopForegroundPlay(boolean cancel) {
        stopForeground(cancel);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        Notification notification = getForegroundNotification(false);
        if (notification != null && !cancel) {
            notificationManager.notify(R.id.mediaBrowserServiceForegroundNotificationId, notification);
        } else {
            notificationManager.cancel(R.id.mediaBrowserServiceForegroundNotificationId);
        }
    }

    public abstract Class<? extends Activity> getMainActivityClass();

    public abstract Class<? extends BroadcastReceiver> getNotificationDissmisedReceiver();

    /**
     * Every registered tracker is told, in insertion order, while the list lock is held.
     */
    public void trackPlaybackStart(PlayableItem item, long position, int timeSeconds) {
        synchronized (mTrackers) {
            for (AudioTimeTracker t : mTrackers) {
                t.startPlayback(item, position, timeSeconds);
            }
        }
    }

    public void trackPlaybackStop(PlayableItem playable, long position, int timeSeconds) {
        synchronized (mTrackers) {
            for (AudioTimeTracker t : mTrackers) {
                t.stopPlayback(playable, position, timeSeconds);
            }
        }
    }

    /**
     * Default asks for a reset when the playlist ends; subclasses may return false.
     */
    public boolean shouldResetOnPlaylistEnd() {
        return true;
    }

    /**
     * Always returns true, whatever the event name.
     */
    @Override
    public boolean uiEvent(String eventName, Object eventData) {

        // A finished track stops the session through its transport controls, which goes to the
        // callback handler.
        if (eventName.equals("evAudioPlayerTrackEnded")) {
            if (getMediaSession() != null && getMediaSession().getController() != null && getMediaSession().getController().getTransportControls() != null) {
                getMediaSession().getController().getTransportControls().stop();
            }
        } else if (eventName.equals("evAudioPlayerError")) {

            // On error the player is stopped, the noisy receiver is unregistered, the session gets
            // STATE_ERROR and the notification stays up without foreground.
            if (getPlayer() != null) {
                getPlayer().stop(false, -1);
            }

            try {
                unregisterReceiver(getBecomingNoisyReceiver());
            } catch (Throwable e) {
                //SKIP
            }

            setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR);

            stopForegroundPlay(false);
        } else if (eventName.equals("evAudioPlayerStateChanged")) {
            // Foreground changes only when playing differs from the state of the last built
            // notification and a session exists. Stopping with no current item removes the
            // notification; otherwise a paused notification stays.
            boolean playing = getPlayer() != null && getPlayer().isPlaying();
            if (playing != mLastNotificationPlaying && mMediaSession != null) {
                if (playing) {
                    startForegroundPlay();
                } else {
                    if (getPlayer() == null || getPlayer().getCurrentItem() == null) {
                        stopForegroundPlay(true);
                    } else {
                        stopForegroundPlay(false);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Keeps the session's current state and position and changes only the speed; mStateBuilder
     * must be non-null here, as it is between onCreate and onDestroy.
     */
    protected void updateCurrentPlaybackSpeed(float playbackRate) {
        if (mMediaSession != null && mMediaSession.getController() != null) {
            final MediaControllerCompat controller = mMediaSession.getController();
            PlaybackStateCompat playbackState = controller.getPlaybackState();
            mStateBuilder.setState(playbackState.getState(), playbackState.getPosition(), playbackRate);
            mMediaSession.setPlaybackState(mStateBuilder.build());
        }
    }

    /**
     * Takes speed from the player when there is one, else from the session; playing or paused on
     * the player overrides the stored state.
     */
    protected void updateCurrentPosition(long pos, long duration) {
        if (mMediaSession != null && mMediaSession.getController() != null) {
            final MediaControllerCompat controller = mMediaSession.getController();
            PlaybackStateCompat playbackState = controller.getPlaybackState();

            float playbackSpeed = playbackState.getPlaybackSpeed();
            AudioPlayer player = getPlayer();
            if (player != null) {
                playbackSpeed = player.getPlaybackRate();
            }

            int state = playbackState.getState();
            if (player.isPlaying()) {
                state = PlaybackStateCompat.STATE_PLAYING;
            } else if (player.isPaused()) {
                state = PlaybackStateCompat.STATE_PAUSED;
            }


            mStateBuilder.setState(state, pos, playbackSpeed);

            // Existing extras are reused so other keys survive; position and duration are then
            // overwritten with the new values.
            Bundle bundle = playbackState.getExtras();
            if (bundle == null) {
                bundle = new Bundle();
            }

            bundle.putLong(EXTRAS_PLAYBACK_POSITION, pos);
            bundle.putLong(EXTRAS_PLAYBACK_DURATION, duration);
            mStateBuilder.setExtras(bundle);

            mMediaSession.setPlaybackState(mStateBuilder.build());
        }
    }
}
