/*
 * Reports listening start and stop to P4PLifeTracker as "start_tts" and "stop_tts" events carrying
 * the same fields in the same order: item id, parent issue id and type, title, ressort, download
 * flag, duration in seconds, position in seconds, and the reason code. Parent details are read
 * from the item's parent only when it is an Issue, and are -1 otherwise. When P4PLifeTracker.get()
 * returns null, the event is dropped silently.
 */
package com.obnomex.audio.content.tracking;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.p4p.model.Issue;

public class P4PLifeAudioTimeTracker extends AudioTimeTracker {
    private static final boolean DBG = false;
    private static final String DBG_TAG = "P4PLifeAudioTracker";

    public P4PLifeAudioTimeTracker(BaseMediaBrowserService mediaBrowserService) {
        super(mediaBrowserService);
    }

    @Override
    protected void onStartListening(PlayableItem item, long position, int reason) {
        // get() is called again for the event itself, so the check only guards against a tracker
        // that is absent for the whole call.
        if (P4PLifeTracker.get() != null)
        {
            P4PLifeTracker.get().trackEvent(
                    "start_tts",
                    getItemId(item),
                    getParentId(item),
                    getParentType(item),
                    getTitle(item),
                    getRessort(item),
                    isDownloaded(item),
                    getDuration(item),
                    position,
                    reason);
        }
    }

    @Override
    protected void onStopListening(PlayableItem item, long endPosition, int reason) {
        if (P4PLifeTracker.get() != null)
        {
            // The position here is the end position the base class has already converted to
            // seconds.
            P4PLifeTracker.get().trackEvent(
                    "stop_tts",
                    getItemId(item),
                    getParentId(item),
                    getParentType(item),
                    getTitle(item),
                    getRessort(item),
                    isDownloaded(item),
                    getDuration(item),
                    endPosition,
                    reason);
        }
    }

    /**
     * @return -1 if parent could not be determined
     */
    @Override
    public int getParentId(PlayableItem item)
    {
        // Any parent that is not an Issue, including a null parent or null item, gives -1.
        if (item != null && item.getParent() instanceof Issue)
        {
            return ((Issue) item.getParent()).getId();
        }
        else
        {
            return -1;
        }
    }

    /**
     * @return 0 for pdf, 1 for html, -1 for unknown
     */
    @Override
    protected int getParentType(PlayableItem item)
    {
        if (item != null && item.getParent() instanceof Issue)
        {
            Issue issue = (Issue) item.getParent();
            // PDF is tested first, so an issue reporting both types counts as 0. An Issue that is
            // neither falls through to -1.
            if (issue.isTypePdf())
            {
                return 0;
            }
            else if(issue.isTypeHtml())
            {
                return 1;
            }
        }
        return -1;
    }
}
