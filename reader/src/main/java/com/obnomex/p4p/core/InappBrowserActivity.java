package com.obnomex.p4p.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.obnomex.p4p.ui.P4PWebViewClient;

/**
 * A plain in-app browser: one WebView showing the URL it is started with. Web views of messages
 * attach it as their link handler, so a tapped web link opens here instead of replacing the
 * message's own content.
 */
public class InappBrowserActivity extends P4PBaseActivity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    private WebView mWebView;

    /**
     * Opens the links tapped in webView (other than the first load) in this browser.
     *
     * @param title      the browser's title; null for the title of the page shown
     * @param p4pLinks   deeplinks and mail links are handled by the app (P4PWebViewClient) first
     */
    public static void attachAsLinkHandler(WebView webView, final String title, final boolean p4pLinks) {
        webView.setWebViewClient(new P4PWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (p4pLinks && super.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
                if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                    return false;
                }
                open(view.getContext(), url, title);
                return true;
            }
        });
    }

    public static void open(Context context, String url, String title) {
        Intent intent = new Intent(context, InappBrowserActivity.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new P4PWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (getIntent().getStringExtra(EXTRA_TITLE) == null) {
                    setTitle(view.getTitle());
                }
            }
        });
        setContentView(mWebView);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
