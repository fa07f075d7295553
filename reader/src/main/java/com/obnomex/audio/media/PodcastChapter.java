/*
 * Models one chapter read from an ID3 chapter frame: its start and end in milliseconds and the
 * title from its TIT2 text sub-frame. Chapters sort by start time and can report whether a
 * playback position falls inside them. The nested DiffUtil callback lets a list adapter match
 * chapters by start time and notice changes to their times or title.
 */
package com.obnomex.audio.media;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.google.android.exoplayer2.metadata.id3.ChapterFrame;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PodcastChapter implements Comparable<PodcastChapter> {

    private long mStartTime;
    private long mEndTime;

    /**
     * Stays empty when the frame has no TIT2 sub-frame.
     */
    private String mTitle = "";

    public PodcastChapter(ChapterFrame frame) {
        mStartTime = frame.startTimeMs;
        mEndTime = frame.endTimeMs;

        for (int i=0;i<frame.getSubFrameCount();i++) {
            Id3Frame subFrame = frame.getSubFrame(i);
            if (subFrame instanceof TextInformationFrame) {
                TextInformationFrame textFrame = (TextInformationFrame)subFrame;
                // If several TIT2 sub-frames exist, the last one wins.
                if (textFrame.id.equals("TIT2")) {
                    mTitle = textFrame.value;
                }
            }
        }
    }

    public long getDuration() {
        return mEndTime - mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Splits the start time into hours, remaining minutes and remaining seconds. For example,
     * 3725000 ms gives 1 h, then 125000 ms, which is 2 min, then 5000 ms, which is 5 s, so
     * "01:02:05". Hours of 100 or more print with more digits.
     */
    public String getStartTimeString() {
        long hours = TimeUnit.MILLISECONDS.toHours(mStartTime);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(mStartTime - TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(mStartTime - TimeUnit.HOURS.toMillis(hours) - (TimeUnit.MINUTES.toMillis(minutes)));
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The range is half-open, so a position equal to the end time falls in the next chapter when
     * that chapter starts there.
     */
    public boolean isInRange(long position) {
        return position >= mStartTime && position < mEndTime;
    }

    /**
     * Only shortens the chapter. With an end of 600000, an update to 550000 applies, while 650000
     * is ignored.
     */
    public void updateEndTime(long endTimeMs) {
        if (endTimeMs < mEndTime) {
            mEndTime = endTimeMs;
        }
    }

    /**
     * Orders chapters by ascending start time, using the difference cast to int.
     */
    @Override
    public int compareTo(PodcastChapter o) {
        return (int)(this.mStartTime - o.mStartTime);
    }

    public static class ItemDiffCallback extends DiffUtil.ItemCallback<PodcastChapter> {

        @Override
        public boolean areContentsTheSame(@NonNull PodcastChapter oldItem, @NonNull PodcastChapter newItem) {
            return oldItem.getStartTime() == newItem.getStartTime() &&
                    oldItem.getEndTime() == newItem.getEndTime() &&
                    oldItem.getTitle().equals(newItem.getTitle());
        }

        /**
         * Start time serves as identity, so the same start with a different end or title counts as
         * the same item with changed contents.
         */
        @Override
        public boolean areItemsTheSame(@NonNull PodcastChapter oldItem, @NonNull PodcastChapter newItem) {
            return oldItem.getStartTime() == newItem.getStartTime();
        }
    }
}
