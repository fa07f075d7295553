/*
 * Base dialog for the message screens. onCreate reads the layout resource id, the full-screen flag
 * and the external-browser flag from the arguments, then applies a frameless style chosen by the
 * full-screen flag. Subclasses inflate dialogLayoutResId, wire closeClickListener to their close
 * button and use ExternalBrowserLinkOpenerWebViewClient when links should open outside the app.
 */
package com.obnomex.p4p.ui.messages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.core.P4PBaseDialogFragment;
import com.obnomex.p4p.ui.P4PWebViewClient;
import com.obnomex.p4plib.R;

public class MessageDialogFragment extends P4PBaseDialogFragment {

    public final static String DIALOG_FULLSCREEN = "shouldDialogBeFullScreen";
    public final static String DIALOG_LAYOUT_RES_ID = "dialogLayoutResId";
    public final static String SHOULD_OPEN_EXTENRAL_BROWSER = "shouldOpenExternalBrowser";

    //UI
    protected View mToolbar;
    protected View mCloseButton;

    /**
     * Set only from the arguments; Bundle.getInt yields 0 when the key is absent.
     */
    protected int dialogLayoutResId;
    protected boolean shouldDialogBeFullScreen = false;
    protected boolean opensLinksInExternalBrowser = false;

    protected int getStyle() {
        if (this.shouldDialogBeFullScreen) {
            return R.style.AppTheme_ModalFullScreenDialog;
        } else {
            return R.style.AppTheme_ModalDialog;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.dialogLayoutResId = getArguments().getInt(DIALOG_LAYOUT_RES_ID);
            this.shouldDialogBeFullScreen = getArguments().getBoolean(DIALOG_FULLSCREEN);
            this.opensLinksInExternalBrowser = getArguments().getBoolean(SHOULD_OPEN_EXTENRAL_BROWSER);
        }

        // This must come after the arguments are read, since getStyle depends on
        // shouldDialogBeFullScreen.
        this.setStyle(DialogFragment.STYLE_NO_FRAME, getStyle());
    }

    protected View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * An inner, non-static class, so startActivity runs on the enclosing fragment.
     */
    public class ExternalBrowserLinkOpenerWebViewClient extends P4PWebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // let the base client handle the url first
            if(super.shouldOverrideUrlLoading(view,url))
                return true;

            // Reached only when the base client did not claim the URL. Returning true after
            // starting the view intent stops the WebView from loading the page itself. If starting
            // fails, for example when no app handles the URI, the error is dropped and false lets
            // the WebView load it.
            if (url != null) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (Throwable e) {
                }
            }
            return false;
        }
    }
}
