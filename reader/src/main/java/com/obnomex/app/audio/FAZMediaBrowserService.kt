/*
 * Adapts the shared audio browser service to this app. The create methods supply its content
 * manager, player, session callback handler and time tracker, plus a download manager that matches
 * supportsDownload returning false. customizeMetadata stores the current item's chapter count
 * under a custom metadata key. getForegroundNotification reads that count back from the session's
 * metadata to decide whether the chapter skip buttons appear and which actions show in the compact
 * view. onStartCommand handles an update-item intent by refreshing one episode or one feed in the
 * content manager, and then passes every intent on to the base class.
 */
package com.obnomex.app.audio

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

import com.obnomex.app.MainActivity
import com.obnomex.app.R
import com.obnomex.audio.content.ContentDownloadManager
import com.obnomex.audio.content.ContentManager
import com.obnomex.audio.content.DisabledContentDownloadManager
import com.obnomex.audio.content.P4PMediaBrowserService
import com.obnomex.audio.content.tracking.AudioTimeTracker
import com.obnomex.audio.media.AudioPlayer
import com.obnomex.audio.media.BaseMediaBrowserService
import com.obnomex.audio.media.MediaSessionCallbackHandler
import com.obnomex.audio.media.PlayableItem

class FAZMediaBrowserService : P4PMediaBrowserService() {

    /**
     * Custom metadata key that links customizeMetadata, which writes it, to
     * getForegroundNotification, which reads it, so both must use this same field.
     */
    val METADATA_KEY_NUMBER_OF_CHAPTERS = "android.media.metadata.DISPLAY_CHAPTERS"

    override fun createContentManager(context: Context): ContentManager = FAZAudioContentManager(context, applicationId)
    override fun createAudioPlayer(): AudioPlayer = FAZAudioPlayer(this.baseContext, this)
    override fun createMediaSessionCallbackHandler(): MediaSessionCallbackHandler = FAZMediaSessionCallbackHandler(this)
    override fun createTimeTracker(service: BaseMediaBrowserService): AudioTimeTracker? = FAZAudioTimeTracker(service)
    override fun createContentDownloadManager(context: Context): ContentDownloadManager =
            DisabledContentDownloadManager(context, contentManager)

    override fun supportsDownload() = false

    override fun getMainActivityClass(): Class<out Activity> = MainActivity::class.java
    override fun getApplicationId() = "net.faz.FAZAndroid"
    override fun getNotificationDissmisedReceiver(): Class<out BroadcastReceiver> = FAZNotificationDismissedReceiver::class.java

    /**
     * super runs first so the base metadata is in place before the chapter count is added. A null
     * builder or item, or an item that is not a FAZAudioItem, leaves the key unset.
     */
    override fun customizeMetadata(mmb: MediaMetadataCompat.Builder?, currentlyPlayedItem: PlayableItem?) {
        super.customizeMetadata(mmb, currentlyPlayedItem)
        if (mmb == null || currentlyPlayedItem == null) return

        // Add number of chapters so notification buttons can be displayed appropriately
        if (currentlyPlayedItem is FAZAudioItem) {
            mmb.putLong(METADATA_KEY_NUMBER_OF_CHAPTERS, currentlyPlayedItem.chapters.size.toLong())
        }
    }

    /**
     * Returns null when the session, its controller or its metadata is missing. Otherwise it adds
     * up to five actions in a fixed order: previous and rewind, then play/pause, then fast forward
     * and next. The compact-view indices further down depend on that order.
     */
    override fun getForegroundNotification(isPlaying: Boolean): Notification? {
        val mediaSession = mMediaSession ?: return null
        val mediaContoller = mediaSession.controller ?: return null
        val metadata = mediaContoller.metadata ?: return null
        val description = metadata.description

        // App-Intent for opening activity
        val intent = Intent(this.baseContext, mainActivityClass)
        // FLAG_UPDATE_CURRENT makes a later call with an equal intent and the same request code
        // update the existing PendingIntent rather than create another one.
        val pendingIntent = PendingIntent.getActivity(
                this.baseContext,
                -1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Default play/pause button intent
        val actionIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                PlaybackStateCompat.ACTION_PLAY_PAUSE)

        // Call NotificationCompat
        val ncb = NotificationCompat.Builder(baseContext, foregroundNotificationChannelId)
        ncb.setContentTitle(description.title)
                .setContentText(description.subtitle)
                .setSubText(description.description)
                .setLargeIcon(description.iconBitmap)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(createOnDismissedIntent(baseContext,
                        R.id.action_notification_dismissed))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(android.R.drawable.ic_media_play)  // should be mono color with transparent background
                .setColor(ContextCompat.getColor(this, R.color.faz_color))

        // Add Buttons
        val numberOfChapters = metadata.getLong(METADATA_KEY_NUMBER_OF_CHAPTERS)
        // MediaMetadataCompat.getLong returns 0 for a missing key, so items that never got a
        // chapter count get no chapter buttons. While paused, only play/pause is added.
        if (isPlaying) {

            // Actionbutton for previous track
            if (numberOfChapters > 0) {
                val prevButton = MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                ncb.addAction(NotificationCompat.Action(
                        R.drawable.exo_controls_previous,
                        getString(R.string.exo_controls_previous_description),
                        prevButton))
            }

            // Actionbutton for  rewind
            val rewindButton = MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                    PlaybackStateCompat.ACTION_REWIND)
            ncb.addAction(NotificationCompat.Action(
                    R.drawable.exo_controls_rewind,
                    getString(R.string.exo_controls_rewind_description),
                    rewindButton))
        }

        // Actionbutton for play/pause
        ncb.addAction(NotificationCompat.Action(
                if (isPlaying) R.drawable.exo_controls_pause else R.drawable.exo_controls_play,
                if (isPlaying) {
                    getString(R.string.exo_controls_pause_description)
                } else {
                    getString(R.string.exo_controls_play_description)
                },
                actionIntent))

        // Fast forward and next are added after play/pause, so they come after it in the action
        // order.
        if (isPlaying) {

            // Actionbutton for fast forward
            val ffwdButton = MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                    PlaybackStateCompat.ACTION_FAST_FORWARD)
            ncb.addAction(NotificationCompat.Action(
                    R.drawable.exo_controls_fastforward,
                    getString(R.string.exo_controls_fastforward_description),
                    ffwdButton))

            // Actionbutton for next chapter
            if (numberOfChapters > 0) {
                val nextButton = MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                ncb.addAction(NotificationCompat.Action(
                        R.drawable.exo_controls_next,
                        getString(R.string.exo_controls_next_description),
                        nextButton))
            }
        }

        // Add style to notification
        val style = MediaStyle()
        // The cancel button sends ACTION_STOP through the media button receiver, just as the other
        // buttons send their own actions.
        style.setMediaSession(mMediaSession.sessionToken)
                .setShowCancelButton(true)
                .setCancelButtonIntent(
                        MediaButtonReceiver.buildMediaButtonPendingIntent(
                                this, PlaybackStateCompat.ACTION_STOP))
        // Indices refer to the order of the addAction calls. When playing with chapters, the order
        // is 0 previous, 1 rewind, 2 pause, 3 fast forward, 4 next, so (1, 2, 3) shows rewind,
        // pause and fast forward. Without chapters it is 0 rewind, 1 pause, 2 fast forward. Adding
        // or moving a button means updating these indices.
        if (isPlaying) {
            if (numberOfChapters > 0) {
                // Layout [|<][<<][>][>>][>|], compact view skips the chapter buttons
                style.setShowActionsInCompactView(1, 2, 3)
            } else {
                // With no chapters there is [<<][>][>>] layout
                style.setShowActionsInCompactView(0, 1, 2)
            }
        } else {
            // If player is paused, theres only 1 button-> [>]
            style.setShowActionsInCompactView(0)
        }
        ncb.setStyle(style)

        return ncb.build()
    }

    companion object {
        /**
         * Used as a suffix: onStartCommand matches it with endsWith, so any prefix in front of it
         * is accepted.
         */
        const val MEDIA_BROWSER_UPDATE_ITEM = ".mediabrowser.action.UPDATE_ITEM"
        const val EXTRA_PODCAST_URL = "podcastUrl"
        const val EXTRA_EPISODE_ID = "episodeId"
    }

    /**
     * An episode id above -1 takes priority over the podcast URL, and -1 is the default when the
     * extra is absent. The cast holds because createContentManager returns a
     * FAZAudioContentManager.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.action != null && intent.action?.endsWith(MEDIA_BROWSER_UPDATE_ITEM) == true
                && intent.extras != null) {
            // Refresh an episode or a podcast feed in the content manager
            val episodeId = intent.extras?.getInt(EXTRA_EPISODE_ID, -1) ?: -1
            // A missing or empty URL, together with no episode id, means no update runs.
            val podcastUrl = intent.extras?.getString(EXTRA_PODCAST_URL, null)

            if (episodeId > -1) {
                (contentManager as FAZAudioContentManager).update(episodeId)
            } else if (podcastUrl?.isNotEmpty() == true) {
                (contentManager as FAZAudioContentManager).update(podcastUrl)
            }
        }
        // Reached for every intent, whether or not an update was started above.
        return super.onStartCommand(intent, flags, startId)
    }
}
