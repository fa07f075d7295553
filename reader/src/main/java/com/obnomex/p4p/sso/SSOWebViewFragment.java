/*
 * Dialog fragment that shows a single-sign-on login or registration page in a WebView.
 * onCreateView sets up the WebView after clearing its cache, form data and history; onResume reads
 * the entry point, title and logout flag from the arguments and loads the matching URL. The web
 * client passes parameters into each page once it has loaded and hands every navigation to the SSO
 * policy; when the policy reports a login success URL, the dialog closes without logging out.
 * Closing it any other way while the flag is set logs the user out.
 */
package com.obnomex.p4p.sso;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseDialogFragment;
import com.obnomex.p4p.ui.P4PWebViewClient;
import com.obnomex.p4plib.R;

public class SSOWebViewFragment extends P4PBaseDialogFragment implements View.OnClickListener {

    public static final String TAG = "P4PLib2";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_ENTRY_POINT = "EXTRA_ENTRY_POINT";
    public static final String EXTRA_MUST_BE_LOGGEDIN_AFTER_CLOSE = "EXTRA_MUST_BE_LOGGEDIN_AFTER_CLOSE";

    public static final String ENTRY_REGISTER = "register";
    public static final String ENTRY_LOGIN = "login";


    protected TextView mTitleTextView;
    protected ProgressBar mWebViewProgress;
    protected WebView mWebView;
    protected View mCloseButton;
    protected String mTitle;
    protected String mEntryPoint = ENTRY_LOGIN;

    /**
     * When true at dismiss time the user is logged out; a recognised login success clears it
     * first.
     */
    protected boolean mMustBeLoggedInAfterMyPassWebViewClosed = false;


    protected WebViewClient mWebViewClient = new P4PWebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mWebViewProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The SSO policy sets its parameters in the page after every finished load, not only
            // the first one.
            App.get().getUserIdPolicy().sso().callJavascriptSetParams(view);

            mWebViewProgress.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL the SSO policy handles as login success is consumed here: the flag is cleared
            // so the following dismiss does not log out.
            boolean didUseLoginActivity = App.get().getUserIdPolicy().sso().processLoginSuccessUrl(url);
            if (didUseLoginActivity) {
                mMustBeLoggedInAfterMyPassWebViewClosed = false;
                dismiss();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

    };

    protected int getStyle() {
        return R.style.AppTheme_SSODialogFragmentTheme;
    }

    protected int getLayoutResourceId() {
        return R.layout.sso_webview_fragment;
    }

    /**
     * Back navigates the WebView history first; returning false lets the caller handle back once
     * there is no history left.
     */
    @Override
    public boolean handleBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return false;
    }

    /**
     * Entry points other than "login" or "register", or null, load nothing.
     */
    protected void loadUrl() {
        if (mEntryPoint!=null && mEntryPoint.equals(ENTRY_LOGIN)) {
            loadUrl(App.get().getUserIdPolicy().sso().getLoginUrl());
        } else if (mEntryPoint!=null && mEntryPoint.equals(ENTRY_REGISTER)) {
            loadUrl(App.get().getUserIdPolicy().sso().getRegisterUrl());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutResourceId(), container, false);

        mWebViewProgress = (ProgressBar) v.findViewById(R.id.webViewProgressBar);
        mWebView = (WebView)v.findViewById(R.id.webView);
        // Clearing cache, form data and history keeps state from an earlier page out of this
        // dialog.
        mWebView.clearCache(true);
        mWebView.clearFormData();
        mWebView.clearHistory();
        mWebView.setScrollContainer(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setInitialScale(1);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setWebViewClient(mWebViewClient);

        mTitleTextView = (TextView) v.findViewById(R.id.webViewTitleTextView);
        mCloseButton = v.findViewById(R.id.closeBtn);
        if (mCloseButton!=null) {
            mCloseButton.setOnClickListener(this);
        }

        return v;
    }

    public void onResume() {
        super.onResume();

        if (App.get().getState()==null) {
            dismiss();
            return;
        }

        // Arguments are read again on every resume, with login as the default entry point and
        // false as the default for the logout flag.
        if (getArguments()!= null) {
            mEntryPoint = getArguments().getString(EXTRA_ENTRY_POINT, ENTRY_LOGIN);
            mTitle = getArguments().getString(EXTRA_TITLE, null);
            mMustBeLoggedInAfterMyPassWebViewClosed = getArguments().getBoolean(EXTRA_MUST_BE_LOGGEDIN_AFTER_CLOSE, false);
        }

        loadUrl();

        if (mTitleTextView!=null) {
            mTitleTextView.setText(mTitle);
        }
    }

    @Override
    public void onClick(View view) {
        if (view==mCloseButton) {
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, getStyle());
    }

    protected void loadUrl(String urlString) {
        // Skips reloading when the WebView already shows the same URL, so resuming does not
        // restart the page in progress.
        if (mWebView.getUrl()==null || !mWebView.getUrl().equals(urlString)) {
            mWebView.loadUrl(urlString);
        }
    }

    @Override
    public void dismiss() {
        // The flag is cleared before logout, so a second dismiss call does not log out again.
        if (mMustBeLoggedInAfterMyPassWebViewClosed) {
            mMustBeLoggedInAfterMyPassWebViewClosed = false;
            App.get().getUserIdPolicy().sso().logout();
        }
        super.dismiss();
    }
}
