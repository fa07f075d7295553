/*
 * Opens an HTML5 media box in a full-screen WebView, from a file URI passed in the Intent.
 * onCreate keeps the URL and its directory prefix, and onStart configures the WebView and loads
 * it. The WebView client shows a progress bar while pages load and closes the activity after an
 * error dialog. Links under the same directory stay in the WebView, and other links are handed to
 * an external viewer.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.ui.P4PWebViewClient;
import com.obnomex.p4plib.R;

/**
 * Shows an HTML5 box in a WebView.
 */
public class PdfHTML5Activity extends PdfReaderBaseActivity{

    public static final String TAG = PdfHTML5Activity.class.getSimpleName();
    public static final String EXTRA_URI = "EXTRA_URI";
    private WebView wv;
    WebChromeClient chromeClient = new ConsoleLogChromeClient();
    private String mUrl = null;
    private String mCommonPreffix = "";
    private ProgressBar loadingProgressBar;

    private WebViewClient client = new P4PWebViewClient() {
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        }
        @Override
        public final void onPageFinished(WebView view, String url) {
            loadingProgressBar.setVisibility(View.INVISIBLE);
        }
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            AlertDialog.Builder b = new AlertDialog.Builder(PdfHTML5Activity.this);
            // The error text falls back to a generic message when the WebView reports no
            // description.
            b.setMessage(getString(R.string.browser_error, description != null ? description : getString(R.string.unknown_browser_error)));
            b.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    closeActivity(null);
                }
            });
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    closeActivity(null);
                }
            });
            Dialog dialog = b.create();
            // Only the OK button or a back-cancel closes the dialog, and both close the activity.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load same-directory URLs itself; other URLs go to
            // an ACTION_VIEW intent and are logged if no app can handle them.
            if (url.startsWith(mCommonPreffix)) return false;
            else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No activity to open " + url, e);
                }
            }
            return true;
        }
    };

    /**
     * Returns false when no HTML5 activity class is configured or launching fails; the activity
     * receives the box's index.html as a file URI string.
     */
    public static boolean showHtml5Box(Activity currentContext, PdfMedia.PdfHtml5 html5Item, PdfMedia media) {
        try {
            if (PdfReader.get().mHTML5ActivityClass == null) return false;

            Uri uri = Uri.fromFile(html5Item.getIndexHtmlFile());
            if (uri == null) return false;
            Intent i = new Intent(currentContext, PdfReader.get().mHTML5ActivityClass);
            i.putExtra(EXTRA_URI, uri.toString());
            currentContext.startActivity(i);
            return true;

        } catch (Throwable e) {
            Log.e(TAG, "Error launching article", e);
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mUrl = this.getIntent().getStringExtra(EXTRA_URI);
            try {
                Uri uri = Uri.parse(mUrl);
                mCommonPreffix = mUrl.substring(0, mUrl.lastIndexOf(uri.getLastPathSegment()));
            } catch (Throwable e) {
            }
        } catch (Throwable e) {
        }

        // Without a URL nothing can be shown, so the activity finishes before any layout is set.
        if (mUrl == null) {
            this.finish();
            return;
        }

        setContentView(R.layout.pdf_html5_activity);
        wv = (WebView) findViewById(R.id.webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        wv.getSettings().setBuiltInZoomControls(false);
        wv.getSettings().setSupportZoom(false);
        wv.getSettings().setAllowFileAccess(true);
        wv.setWebViewClient(client);
        wv.setWebChromeClient(chromeClient);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        // Looked up before loadUrl, because the client's page-start callback uses it.
        loadingProgressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);
        wv.loadUrl(mUrl);
    }

    @Override
    protected void onStop() {
        super.onStop();
        wv.clearView();//Clear the given webview and the cache.
        // false clears the WebView's cache without its disk files.
        wv.clearCache(false);
    }

    public void closeActivity(View v) {
        this.finish();
    }

    @Override
    public void onBackPressed() {
        this.closeActivity(null);
    }

}
