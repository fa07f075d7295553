/*
 * Before each page starts loading, hands ConsentManager's non-empty auth id to the WebView through
 * AuthIdUtils.setAuthId when ConsentManager marks the URL for authentication, then runs
 * P4PWebViewClient's own handling.
 */
package com.obnomex.app.pdfreader;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.obnomex.app.tracking.ConsentManager;
import com.obnomex.p4p.ui.P4PWebViewClient;
import com.sourcepoint.cmplibrary.util.AuthIdUtils;

final class AuthIdWebViewClient extends P4PWebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Any error in the consent lookup is swallowed, so super.onPageStarted still runs.
        try {
            if (ConsentManager.get().shouldAuthenticateRequest(url)) {
                String authId = ConsentManager.get().getAuthId();
                if (authId != null && authId.length() > 0) {
                    AuthIdUtils.setAuthId(authId, view);
                }
            }
        } catch(Throwable ignore) { }

        super.onPageStarted(view, url, favicon);
    }
}
