/*
 * Shows up to three HTML messages passed in as fragment arguments (a hello, an update and an
 * end-of-life text), each in its own WebView inside one dialog. onCreate stores the three strings.
 * View creation sets up the WebViews, loads each non-empty string into its WebView and adds one
 * tab per loaded message, tagging the tab with that WebView. Selecting a tab hides all three
 * WebViews and shows the tagged one, so at most one is visible at a time. The back key steps back
 * through the history of the visible WebView and returns false when it cannot.
 */
package com.obnomex.p4p.ui.messages;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.p4p.core.InappBrowserActivity;
import com.obnomex.p4plib.R;

import java.io.UnsupportedEncodingException;

public class HelloMessageDialogFragment extends MessageDialogFragment implements TabLayout.OnTabSelectedListener {
    private final static String LOG_TAG = HelloMessageDialogFragment.class.getSimpleName();
    public static final String HELLO_MESSAGE_STRING = "helloMessageString";
    public static final String UPDATE_MESSAGE_STRING = "updateMessageString";
    public static final String EOL_MESSAGE_STRING = "eolMessageString";

    protected String helloMessage;
    protected String updateMessage;
    protected String eolMessage;

    protected WebView mHelloMessageWebView;
    protected WebView mUpdateMessageWebView;
    protected WebView mEolMessageWebView;
    protected TabLayout mTabLayout;

    @Override
    public boolean handleBackPressed() {
        // Returns true only when it used the press to go back one page. Because onTabSelected
        // keeps at most one WebView visible, at most one of the three checks can match. A visible
        // WebView with no history, or no visible WebView at all when there are no messages, yields
        // false.
        if (mHelloMessageWebView.getVisibility() == View.VISIBLE && mHelloMessageWebView.canGoBack()) {
            mHelloMessageWebView.goBack();
            return true;
        }
        if (mUpdateMessageWebView.getVisibility() == View.VISIBLE && mUpdateMessageWebView.canGoBack()) {
            mUpdateMessageWebView.goBack();
            return true;
        }
        if (mEolMessageWebView.getVisibility() == View.VISIBLE && mEolMessageWebView.canGoBack()) {
            mEolMessageWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first so that the layout id and the link flag are set before
        // onCreateView uses them. A missing key leaves the matching field null, and that message
        // then gets no tab.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.updateMessage = getArguments().getString(UPDATE_MESSAGE_STRING);
            this.helloMessage = getArguments().getString(HELLO_MESSAGE_STRING);
            this.eolMessage = getArguments().getString(EOL_MESSAGE_STRING);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(this.dialogLayoutResId, container, false);
        return setOnCreateViewForHelloMsg(v);
    }

    private View setOnCreateViewForHelloMsg(View v) {
        this.mToolbar = v.findViewById(R.id.HelloMessageDialog_TopLayout);

        //close btn
        this.mCloseButton = v.findViewById(R.id.HelloMessageDialog_CloseButton);
        if (this.mCloseButton != null) {
            this.mCloseButton.setOnClickListener(closeClickListener);
        }

        mTabLayout = v.findViewById(R.id.HelloMessageDialog_TabLayout);

        //hello web view
        this.mHelloMessageWebView = v.findViewById(R.id.HelloMessageDialog_HelloWebView);
        // All three WebViews start invisible, and only tab selection makes one visible, so a
        // message without a tab is never shown.
        this.mHelloMessageWebView.setVisibility(View.INVISIBLE);
        this.mHelloMessageWebView.setTag(this);
        this.mHelloMessageWebView.getSettings().setAllowFileAccess(true);
        // With the external-browser flag set, link taps go through
        // ExternalBrowserLinkOpenerWebViewClient; otherwise the in-app browser is attached as the
        // link handler.
        if (this.opensLinksInExternalBrowser) {
            this.mHelloMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
        } else {
            InappBrowserActivity.attachAsLinkHandler(this.mHelloMessageWebView, null, true);
        }
        //update web view
        this.mUpdateMessageWebView = v.findViewById(R.id.HelloMessageDialog_UpdateWebView);
        this.mUpdateMessageWebView.setVisibility(View.INVISIBLE);
        this.mUpdateMessageWebView.setTag(this);
        this.mUpdateMessageWebView.getSettings().setAllowFileAccess(true);
        if (this.opensLinksInExternalBrowser) {
            this.mUpdateMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
        } else {
            InappBrowserActivity.attachAsLinkHandler(this.mUpdateMessageWebView, null, true);
        }
        //eol web view
        this.mEolMessageWebView = v.findViewById(R.id.HelloMessageDialog_EOLWebView);
        if (this.opensLinksInExternalBrowser) {
            this.mEolMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
        } else {
            InappBrowserActivity.attachAsLinkHandler(this.mEolMessageWebView, null, true);
        }
        this.mEolMessageWebView.setVisibility(View.INVISIBLE);
        this.mEolMessageWebView.setTag(this);
        this.mEolMessageWebView.getSettings().setAllowFileAccess(true);

        this.mHelloMessageWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null); //for disabling hw acceleration
        this.mUpdateMessageWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null); //for disabling hw acceleration
        this.mEolMessageWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null); //for disabling hw acceleration

        // The listener must be registered before any addTab call. Adding a tab with the selected
        // flag fires onTabSelected, and that is what makes the tab's WebView visible; registering
        // later would leave every WebView invisible.
        mTabLayout.addOnTabSelectedListener(this);

        // Records whether a tab has been added yet, so that only the first added tab is selected.
        boolean hasTab = false;
        //populate all parts
        if (this.helloMessage != null && this.helloMessage.length() > 0) {
            try {
                // The HTML is passed base64-encoded so that characters such as '#' or '%' in the
                // markup are not read as URL syntax by loadData. Encoding as UTF-8 and declaring
                // charset=utf-8 keeps non-ASCII text intact.
                String base64 = Base64.encodeToString(this.helloMessage.getBytes("UTF-8"), Base64.DEFAULT);
                mHelloMessageWebView.loadData(base64, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.hello_message)).setTag(mHelloMessageWebView), true);
            hasTab = true;
        }

        if (this.updateMessage != null && this.updateMessage.length() > 0) {
            try {
                String base64 = Base64.encodeToString(this.updateMessage.getBytes("UTF-8"), Base64.DEFAULT);
                mUpdateMessageWebView.loadData(base64, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // This tab is selected only if no hello tab came first. Example: with hello empty and
            // update and eol both set, the update tab is selected, the eol tab is added
            // unselected, and the two tabs make the bar visible.
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.update_message)).setTag(mUpdateMessageWebView), !hasTab);
            hasTab = true;
        }
        if (this.eolMessage != null && this.eolMessage.length() > 0) {
            try {
                String base64 = Base64.encodeToString(this.eolMessage.getBytes("UTF-8"), Base64.DEFAULT);
                mEolMessageWebView.loadData(base64, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // This is the last section, so hasTab is not updated.
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.eol_message)).setTag(mEolMessageWebView), !hasTab);
        }

        //show tab layout only when more than one tab
        if (mTabLayout.getTabCount() > 1) {
            // With one tab the bar is hidden, but that tab was still selected, so its WebView
            // shows. With zero tabs no WebView becomes visible.
            mTabLayout.setVisibility(View.VISIBLE);
        } else {
            mTabLayout.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Each tab was tagged with its WebView when added. Hiding all three before showing the
        // tagged one leaves exactly one visible.
        if (tab.getTag() != null && tab.getTag() instanceof WebView) {
            WebView webPage = (WebView) tab.getTag();
            this.mHelloMessageWebView.setVisibility(View.INVISIBLE);
            this.mUpdateMessageWebView.setVisibility(View.INVISIBLE);
            this.mEolMessageWebView.setVisibility(View.INVISIBLE);
            webPage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unselect and reselect need no handling, since onTabSelected already hides the other views.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}
    @Override
    public void onTabReselected(TabLayout.Tab tab) {}
}
