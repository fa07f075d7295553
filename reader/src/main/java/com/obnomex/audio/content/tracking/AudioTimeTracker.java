/*
 * Turns playback start and stop calls into paired listening events, and leaves it to subclasses to
 * report them through onStartListening and onStopListening. startPlayback remembers the current
 * item and its wall-clock start time. When a different item arrives, it first closes the previous
 * one with END_REASON_NEXT_ITEM. stopPlayback closes the item and clears that state. Positions
 * come in as milliseconds and are passed on as seconds, and the protected helpers gather item
 * fields for subclasses, falling back on the service's content manager for duration and progress.
 */
package com.obnomex.audio.content.tracking;

import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;

public abstract class AudioTimeTracker {

    /**
     * Start and end reason codes are handed unchanged to the subclass callbacks as the reason
     * argument.
     */
    public static final int START_REASON_USER_ACTION = 0;
    public static final int START_REASON_NEXT_ITEM = 1;

    public static final int END_REASON_NEXT_ITEM = 0;
    public static final int END_REASON_CLOSE_PLAYER = 1;
    public static final int END_REASON_CLOSE_APP = 2;

    /**
     * Null when nothing is tracked. Its guid, compared ignoring case, decides whether a later
     * startPlayback is for the same item.
     */
    protected PlayableItem mPlayedItem = null;
    /**
     * Wall-clock milliseconds at which tracking of mPlayedItem began, and -1 after stopPlayback.
     */
    protected long mTrackedItemStartReadTime = -1L;
    protected BaseMediaBrowserService mMediaBrowserService;

    public AudioTimeTracker(BaseMediaBrowserService mediaBrowserService)
    {
        mMediaBrowserService = mediaBrowserService;
    }

    /**
     * Example: with A tracked, startPlayback(B, 30000, reason) first reports a stop for A at A's
     * stored progress, then a start for B at position 30. Calling it again with A's guid in a
     * different letter case does nothing.
     */
    public void startPlayback(PlayableItem item, long startPosition, int reason)
    {
        //Check if tracked item was changed
        if (mPlayedItem != null && !(item != null && mPlayedItem.getGuid().equalsIgnoreCase(item.getGuid())))
        {
            //Stop tracking for previous item
            onStopListening(mPlayedItem, getPosition(mPlayedItem), END_REASON_NEXT_ITEM);
        }

        //Check if already tracking
        if (mPlayedItem != null && item != null && mPlayedItem.getGuid().equalsIgnoreCase(item.getGuid()))
        {
            //still tracking correct item -> return
            return;
        }

        // Reached only for a new item or for null. A null item ends tracking of the previous one
        // without sending a start event.
        mPlayedItem = item;
        if (mPlayedItem != null) {
            mTrackedItemStartReadTime = System.currentTimeMillis();
            // Integer division turns milliseconds into whole seconds, so 1999 becomes 1.
            onStartListening(mPlayedItem, startPosition / 1000, reason);
        }
    }

    public void stopPlayback(PlayableItem item, long endPosition, int reason)
    {
        // Division truncates toward zero, so any value from -999 to -1 becomes 0 and is kept. Only
        // -1000 or lower falls back to the stored progress.
        endPosition = endPosition / 1000;

        //If endPosition was negative use position from item
        if (endPosition < 0)
        {
            endPosition = getPosition(item);
        }

        // A null item reports on the tracked one instead. The state is cleared afterwards in every
        // case, even if nothing was being tracked.
        onStopListening(item != null ? item : mPlayedItem, endPosition, reason);
        mPlayedItem = null;
        mTrackedItemStartReadTime = -1L;
    }

    protected abstract void onStartListening(PlayableItem item, long startPosition, int reason);
    protected abstract void onStopListening(PlayableItem item, long endPosition, int reason);

    protected abstract int getParentType(PlayableItem playableItem);
    protected abstract int getParentId(PlayableItem playableItem);

    protected int isDownloaded(PlayableItem playableItem)
    {
        // Returned as 1 or 0 rather than a boolean so it can be sent as a numeric event field.
        return playableItem != null && playableItem.isDownloaded() ? 1 : 0;
    }

    /**
     * @return NOW in seconds
     */
    protected long getEndPlayTime()
    {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     *
     * @return duration in seconds
     */
    protected long getDuration(PlayableItem item)
    {
        // The item's own length is taken as seconds already. Only when it is zero or less is the
        // content manager asked, and its millisecond duration is divided by 1000. A result of -1
        // means unknown.
        if (item == null)
        {
            return -1L;
        }
        else if (item.getLength() > 0)
        {
            return item.getLength();
        }
        else
        {
            if (mMediaBrowserService != null && mMediaBrowserService.getContentManager() != null)
            {
                long duration = mMediaBrowserService.getContentManager().getPlaybackDuration(item);
                if (duration > 0)
                {
                    return duration / 1000;
                }
            }
        }
        return -1;
    }

    /**
     * @return in seconds
     */
    protected long getStartPlayTime()
    {
        // When nothing is tracked, -1 / 1000 gives 0 in integer division.
        return mTrackedItemStartReadTime / 1000;
    }

    protected long getPosition(PlayableItem item)
    {
        if(item == null)
        {
            return 0;
        }

        long position = 0;
        // Without a service or content manager, or without positive progress, the position stays
        // 0. Progress is in milliseconds, so 65400 becomes 65.
        if (mMediaBrowserService != null && mMediaBrowserService.getContentManager() != null)
        {
            long duration = mMediaBrowserService.getContentManager().getPlaybackDuration(item);
            // Duration is fetched first because the progress lookup takes it as an argument.
            long progress = mMediaBrowserService.getContentManager().getPlaybackProgress(item, duration);

            if (progress > 0)
            {
                position = progress / 1000;
            }
        }

        return position;
    }

    protected String getItemId(PlayableItem playableItem)
    {
        return playableItem != null ? playableItem.getGuid() : null;
    }

    protected String getTitle(PlayableItem playableItem)
    {
        // Missing title or ressort yields an empty string rather than null, so event fields are
        // never null.
        if (playableItem != null && playableItem.getTitle() != null)
        {
            return playableItem.getTitle().toString();
        }
        return "";
    }

    protected String getRessort(PlayableItem playableItem)
    {
        if (playableItem != null && playableItem.getRessort() != null)
        {
            return playableItem.getRessort().toString();
        }
        return "";
    }

}
