package com.obnomex.app.audio

import android.content.Intent
import android.os.Bundle

import com.obnomex.audio.media.BaseMediaBrowserService
import com.obnomex.audio.media.MediaSessionCallbackHandler
import com.obnomex.events.EV

class FAZMediaSessionCallbackHandler (service: BaseMediaBrowserService)
    : MediaSessionCallbackHandler(service) {

    init {
        // The event name must match the "ContentUpdateFinished" branch in uiEvent.
        EV.register("ContentUpdateFinished", this)
    }

    private var mPendingItemId: String? = null
    private var mPendingBundle: Bundle? = null

    override fun onPlayFromMediaId(guid: String?, extras: Bundle?) {
        // Catch of audio item is null or its url is null
        val autoPlayableItem = mediaService.contentManager.findItem(guid)

        // Plays immediately only when the URL is non-empty; any earlier pending request is
        // dropped.
        if (autoPlayableItem?.contentUrl?.toString()?.isNotEmpty() == true)  {
            mPendingItemId = null
            mPendingBundle = null
            super.onPlayFromMediaId(guid, extras)
            return
        }

        // Audio URL is missing and needs to get refreshed.
        // Playback continues once the update for this item has finished.
        if (null != guid) {
            // Remembered so uiEvent can resume playback with the same extras.
            mPendingItemId = guid
            mPendingBundle = extras

            // Ask the browser service to refresh the item
            val intent = Intent(mediaService, FAZMediaBrowserService::class.java);
            intent.action = "net.faz.FAZAndroid" + FAZMediaBrowserService.MEDIA_BROWSER_UPDATE_ITEM
            // The guid must be numeric, because toInt throws on any other text.
            intent.putExtra(FAZMediaBrowserService.EXTRA_EPISODE_ID, mPendingItemId!!.toInt())
            mediaService.startService(intent)
        }

        // "Pending" Play
        BaseMediaBrowserService.getPlayer().stop(false, 1)
    }

    override fun uiEvent(eventName: String, data: Any?): Boolean {
        if (mService == null || mService.get() == null) return false
        when (eventName) {
            "ContentUpdateFinished" -> {
                // Only an update for the pending item resumes playback; other items are ignored.
                if (mPendingItemId != null && data != null && data is FAZAudioItem
                        && mPendingItemId == data.guid) {
                    // continue a pending play call after the content manager updated the item
                    onPlayFromMediaId(mPendingItemId, mPendingBundle)
                    mPendingItemId = null
                    mPendingBundle = null
                }
                // The event is consumed even when it did not match the pending item.
                return true
            }
            else -> {
                return super.uiEvent(eventName, data)
            }
        }
    }
}
