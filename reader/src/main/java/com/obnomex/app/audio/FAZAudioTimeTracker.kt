/*
 * Extends the base listening-time tracker so that, after the base start handling, playback starts
 * of P4PAudioItem items also go to FAZTrackingManager together with the start reason.
 */
package com.obnomex.app.audio

import com.obnomex.app.tracking.FAZTrackingManager
import com.obnomex.audio.content.P4PAudioItem
import com.obnomex.audio.content.tracking.P4PLifeAudioTimeTracker
import com.obnomex.audio.media.BaseMediaBrowserService
import com.obnomex.audio.media.PlayableItem

class FAZAudioTimeTracker(service: BaseMediaBrowserService) : P4PLifeAudioTimeTracker(service) {

    override fun onStartListening(item: PlayableItem?, position: Long, reason: Int) {
        super.onStartListening(item, position, reason)

        item?.let {
            // Null items and other PlayableItem types get only the base handling.
            if (it is P4PAudioItem) {
                FAZTrackingManager.get().trackTTSPlayback(it, reason)
            }
        }
    }
}
