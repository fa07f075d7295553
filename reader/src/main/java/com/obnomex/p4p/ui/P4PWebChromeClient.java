/*
 * Turns a given WebView into a video-capable browser surface. The constructor enables JavaScript,
 * popup windows and DOM storage, and blocks file-URL cross access. It also installs this object as
 * the chrome client and exposes a bridge to page scripts as "_VideoEnabledWebView". Popup windows
 * are served by a hidden WebView whose client sends the first URL to the activity callback or an
 * external app. Fullscreen video is passed to the callback, and it is dismissed through the same
 * callback when playback ends. That end is detected by a VideoView completion listener, or by an
 * injected script calling the bridge.
 */
package com.obnomex.p4p.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class P4PWebChromeClient extends WebChromeClient {

    private static final String DBG_TAG = "P4PWebChromeClient";
    private static final boolean DBG = false;
    private final ActivityCallback activityCallback;
    private final WebView webView;

    public P4PWebChromeClient(final ActivityCallback activityCallback, WebView webView){
        this.activityCallback = activityCallback;
        this.webView = webView;
        // Both the bridge and the script injected in onShowCustomView need JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(this);
        // This name must match the object that the injected script calls.
        webView.addJavascriptInterface(new VideoEndBridge(), "_VideoEnabledWebView");


        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }


    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        final WebView newWindow = new WebView(view.getContext());
        newWindow.setWebViewClient(new P4PWebViewClient() {

            // The callback decides first. If it declines and is an Activity, the URL is opened
            // with ACTION_VIEW and the popup is destroyed a second later, and having no app for
            // the URL is ignored. A callback that is not an Activity returns false, which lets the
            // load go ahead.
            private boolean overrideUrl(WebView view, String url){
                if (activityCallback.webViewShouldOverrideUrlLoadingForNewWindow(view, url)) {
                    return true;
                } else {
                    if(activityCallback instanceof Activity){
                        //Hier wird die URL im Browser geöffnet.
                        view.setWebViewClient(null);
                        newWindow.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    newWindow.stopLoading();
                                    newWindow.destroy();
                                } catch (Throwable ignored) {}
                            }
                        }, 1000);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        try {
                            ((Activity) activityCallback).startActivity(i);
                        } catch (ActivityNotFoundException ignored) {}
                        return true;
                    }else{
                        return false;
                    }
                }
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // If a page starts loading without being intercepted, the client is removed so no
                // further overrides run for this window.
                view.setWebViewClient(null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // P4PWebViewClient overrides only the String form. This request form therefore
                // falls back to the default WebViewClient behavior, while the String form below
                // goes through deeplink handling.
                return overrideUrl(view, request.getUrl().toString())?true:super.shouldOverrideUrlLoading(view, request);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return overrideUrl(view, url)?true:super.shouldOverrideUrlLoading(view, url);
            }

        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWindow);
        resultMsg.sendToTarget();
        return true;
    }


    @Override
    public void onShowCustomView(View view, int requestedOrientation, final CustomViewCallback callback) {
        //deprecated
        onShowCustomView(view, callback);
    }

    /**
     * Notify the managing Activity of the Fullscreen View and register a CompletionListener
     * Since this View can be anything (VideoView, WebView, SurfaceView, ...), a callback has to be created on the managing Activity to handle the View
     * If CompletionListeners are provided (MediaPlayer, VideoView), they will be registered to remove the Fullscreen View when the media has finished playing
     */
    @Override
    public void onShowCustomView(View fullscreenView, final CustomViewCallback callback) {

        // Check type for View
        if (fullscreenView instanceof FrameLayout){

            // Only FrameLayout containers are passed to the callback. Any other view is ignored
            // and the callback is not notified.
            activityCallback.onShowCustomView(fullscreenView, callback);

            final FrameLayout FullscreenContainer = (FrameLayout) fullscreenView;

            // Check if the main View is a VideoView, then add OnCompletionListener
            final View view = FullscreenContainer.getFocusedChild();
            fullscreenView.setBackgroundColor(Color.BLACK);
            // A VideoView hides the fullscreen view when playback completes. Its error listener
            // returns false, so errors are left to the VideoView.
            if (view instanceof VideoView) {
                final VideoView fullscreenVideoView = (VideoView) view;

                fullscreenVideoView.setOnCompletionListener(onCompletionListener);
                fullscreenVideoView.setOnErrorListener(onErrorListener);
            }
            else if (webView != null && webView.getSettings().getJavaScriptEnabled()) {
                // For a SurfaceView, a javascript: URL adds an 'ended' listener to the page's
                // first video element, and that listener calls the bridge. _ytrp_html5_video_last
                // keeps the listener from being added twice to the same element when fullscreen is
                // entered again.
                if(view instanceof SurfaceView){ //YouTube
                    String javascript = "javascript:";
                    javascript += "var _ytrp_html5_video_last;";
                    javascript += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    javascript += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                    {
                        javascript += "_ytrp_html5_video_last = _ytrp_html5_video;";
                        javascript += "function _ytrp_html5_video_ended() {";
                        {
                            javascript += "_VideoEnabledWebView.notifyVideoEnd();";
                        }
                        javascript += "}";
                        javascript += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    }
                    javascript += "}";
                    webView.loadUrl(javascript);

                }
            }
        }
    }

    @Override
    public void onHideCustomView() {
        activityCallback.onHideCustomView();
    }

    private MediaPlayer.OnErrorListener onErrorListener = new NoOpErrorListener();
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            onHideCustomView();
        }
    };

    final class VideoEndBridge {
        @JavascriptInterface
        public void notifyVideoEnd() {
            // This code is not executed in the UI thread, so we must force that to happen
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onHideCustomView();
                }
            });
        }
    }

    /**
     * Implemented by the host. When the implementer is also an Activity, popup URLs that it
     * declines are opened in an external app.
     */
    public interface ActivityCallback{
        boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView view, String url);
        void onShowCustomView(View fullscreenView, CustomViewCallback callback);
        void onHideCustomView();
    }

}
