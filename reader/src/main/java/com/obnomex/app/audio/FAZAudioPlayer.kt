package com.obnomex.app.audio

import android.content.Context
import com.obnomex.audio.media.AudioPlayer
import com.obnomex.audio.media.BaseMediaBrowserService

/**
 * The FAZ audio player (FAZMediaBrowserService.createAudioPlayer). An item with chapters
 * (FAZAudioItem) skips between its chapters on previous / next, as the notification's chapter
 * buttons and the full player's buttons offer them: a chapter covers [its start, the next
 * chapter's start), the last one is open-ended. Items without chapters skip between tracks as
 * AudioPlayer does.
 */
class FAZAudioPlayer(context: Context, service: BaseMediaBrowserService) : AudioPlayer(context, service) {

    private fun chapters(): List<FAZAudioItem.FAZAudioItemChapter> =
        (currentItem as? FAZAudioItem)?.chapters ?: emptyList()

    /**
     * Index of the chapter that holds the current position, -1 before the first chapter.
     */
    private fun currentChapter(chapters: List<FAZAudioItem.FAZAudioItemChapter>): Int {
        val pos = position
        return chapters.indexOfLast { it.start <= pos }
    }

    override fun canGoToPrevTrack(): Boolean {
        val chapters = chapters()
        if (chapters.isEmpty()) return super.canGoToPrevTrack()
        return currentChapter(chapters) > 0
    }

    override fun canGoToNextTrack(): Boolean {
        val chapters = chapters()
        if (chapters.isEmpty()) return super.canGoToNextTrack()
        return currentChapter(chapters) < chapters.size - 1
    }

    override fun goToPrevTrack(): Boolean {
        val chapters = chapters()
        if (chapters.isEmpty()) return super.goToPrevTrack()
        val index = currentChapter(chapters)
        if (index <= 0) return false
        seekTo(chapters[index - 1].start)
        return true
    }

    override fun goToNextTrack(): Boolean {
        val chapters = chapters()
        if (chapters.isEmpty()) return super.goToNextTrack()
        val index = currentChapter(chapters)
        if (index >= chapters.size - 1) return false
        seekTo(chapters[index + 1].start)
        return true
    }
}
