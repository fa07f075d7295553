/*
 * Parses a broadcast's JSON array payload into P4PAudioItem objects and hands the list to the
 * callback passed to the constructor. The HTML interface supplies the issue id to the superclass
 * and is kept only weakly; onReceive reads it again to get the content resolver for each item.
 */
package com.obnomex.app.audio;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnomex.app.htmlreader.model.FAZHtmlInterface;
import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.P4PAudioItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PHtmlAudioContentReceiver extends P4PAudioContentReceiver {
    protected WeakReference<FAZHtmlInterface> mHtmlInterface;

    public P4PHtmlAudioContentReceiver(P4PAudioContentReceiver.P4PAudioContentReceived callback, FAZHtmlInterface htmlInterface){
        super(callback, null, htmlInterface.getIssueId());

        mHtmlInterface = new WeakReference<>(htmlInterface);
    }

    @Override
    public void onReceive(Context context, Intent intent){
        if(intent.getAction().endsWith(".p4paudio.CONTENT_RECEIVED")){
            String response = intent.getExtras().getString("p4paudio.content", null);
            // Without a payload or a live HTML interface nothing is parsed, because every item
            // needs that interface's resolver.
            if(response!=null && mHtmlInterface!=null && mHtmlInterface.get()!=null){
                ArrayList<P4PAudioItem> items = new ArrayList<>();
                try {
                    JSONArray jArray = new JSONArray(response);
                    for(int i = 0; i < jArray.length(); i++){
                        JSONObject current = jArray.optJSONObject(i);
                        // Entries that are not JSON objects are skipped, so an array of an object,
                        // a number and an object yields two items.
                        if(current!=null) {
                            items.add(new P4PAudioItem(current, mHtmlInterface.get().getAudioContentResolver()));
                        }
                    }
                    if(mCallback.get()!=null){
                        mCallback.get().onContentReceived(items);
                    }
                }catch(Throwable tr){
                    Log.e("P4PHtmlAudioContent", "Could not parse audio content", tr);
                }
            }
        }
    }
}
