// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog: link content can always be "shown";
// showing it only logs the link (no Facebook app or web dialog, no network).
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent content) {
        Log.d("ShareDialog", "share (stand-in): " + content.getContentTitle() + " " + content.getContentUrl());
    }
}
