package com.obnomex.audio.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the "<applicationId>.p4paudio.CONTENT_RECEIVED" broadcasts of the audio content
 * manager and the media browser service (extra "p4paudio.content": the items as a JSON array)
 * and hands the read-aloud items of one issue to a screen. Their texts come from the issue's pdf
 * media (its articles), when it is given.
 */
public class P4PAudioContentReceiver extends BroadcastReceiver {

    public static final String ACTION_SUFFIX = ".p4paudio.CONTENT_RECEIVED";
    public static final String EXTRA_CONTENT = "p4paudio.content";

    /**
     * A screen that shows the audio items of its issue.
     */
    public interface P4PAudioContentReceived {
        void onContentReceived(List<P4PAudioItem> items);
    }

    /**
     * Held weakly so a registered receiver does not keep its screen alive.
     */
    protected WeakReference<P4PAudioContentReceived> mCallback;
    protected final PdfMedia mPdfMedia;
    protected final int mIssueId;

    public P4PAudioContentReceiver(P4PAudioContentReceived callback, PdfMedia pdfMedia, int issueId) {
        mCallback = new WeakReference<>(callback);
        mPdfMedia = pdfMedia;
        mIssueId = issueId;
    }

    /**
     * Only items of this issue are passed on; a broadcast without any is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null || !intent.getAction().endsWith(ACTION_SUFFIX)) return;
        String content = intent.getStringExtra(EXTRA_CONTENT);
        P4PAudioContentReceived callback = mCallback.get();
        if (content == null || callback == null) return;

        try {
            P4PAudioItemContentResolver resolver = mPdfMedia != null ? new P4PAudioItemContentResolver(mPdfMedia, mIssueId) : null;
            ArrayList<P4PAudioItem> items = new ArrayList<>();
            JSONArray array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json == null) continue;
                int docId = json.optInt("docId", json.optInt("documentId", -1));
                if (docId != mIssueId) continue;
                items.add(new P4PAudioItem(json, resolver));
            }
            if (!items.isEmpty()) {
                callback.onContentReceived(items);
            }
        } catch (Exception e) {
            Log.e("P4PAudioContentReceiver", "Could not handle the received audio content", e);
        }
    }
}
