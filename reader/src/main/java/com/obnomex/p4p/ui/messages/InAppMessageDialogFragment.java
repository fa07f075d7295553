/*
 * Pages through a list of pending in-app messages passed as a parcelable argument, showing one at
 * a time either as HTML in a WebView or as scrollable plain text. The view starts at index 0. Left
 * and right toolbar buttons, wired only when there are several messages, move the index within
 * bounds and re-render through showInAppMsg, which also updates the "n / total" indicator. Each
 * render that completes passes the message on for confirmation. After onResume registers it, the
 * fragment re-renders when a content-update event names the message on screen.
 */
package com.obnomex.p4p.ui.messages;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.InappBrowserActivity;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4plib.R;

import java.util.ArrayList;

public class InAppMessageDialogFragment extends MessageDialogFragment implements EvReceiver {
    private final static String LOG_TAG = InAppMessageDialogFragment.class.getSimpleName();
    public final static String PENDING_MESSAGES = "pendingMessages";

    //UI
    private ImageButton mInAppMsgLeft;
    private ImageButton mInAppMsgRight;
    private TextView mInAppMsgIndicator;
    private WebView mInAppMsgWebView;
    private TextView mInAppMsgPlainTextView;

    //DATA
    private ArrayList<InappMessage> mInAppMsgs = null;
    private InappMessage mCurrentInAppMsg = null;
    /**
     * Position of mCurrentInAppMsg within mInAppMsgs, which is null when no list was passed;
     * navigation updates the two together.
     */
    private int mCurrentInAppMsgIdx;

    @Override
    public boolean handleBackPressed() {
        // Only an HTML message makes the WebView visible, so while plain text is shown the press
        // is never consumed.
        if (mInAppMsgWebView.getVisibility() == View.VISIBLE && mInAppMsgWebView.canGoBack()) {
            mInAppMsgWebView.goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.mInAppMsgs = getArguments().getParcelableArrayList(PENDING_MESSAGES);
        }
    }

    //INAPP MSG PART
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base onCreate has already set dialogLayoutResId from the arguments.
        View v = inflater.inflate(this.dialogLayoutResId, container, false);
        return setOnCreateViewForInAppMsg(v);
    }

    protected View setOnCreateViewForInAppMsg(View v) {
        this.mToolbar = v.findViewById(R.id.InAppMsgToolbarLayout);

        //close btn
        this.mCloseButton = v.findViewById(R.id.InAppMsg_CloseButton);
        if (this.mCloseButton != null) {
            this.mCloseButton.setOnClickListener(closeClickListener);
        }

        //Web view for html part
        this.mInAppMsgWebView = v.findViewById(R.id.InAppMsgWebView);
        this.mInAppMsgWebView.setVisibility(View.INVISIBLE);
        this.mInAppMsgWebView.setTag(this);
        this.mInAppMsgWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null); //for disabling hw acceleration
        this.mInAppMsgWebView.getSettings().setAllowFileAccess(true);

        if (this.opensLinksInExternalBrowser) {
            this.mInAppMsgWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
        } else {
            InappBrowserActivity.attachAsLinkHandler(this.mInAppMsgWebView, null, true);
        }
        //text view for plain text part
        this.mInAppMsgPlainTextView = v.findViewById(R.id.InAppMsgTextView);
        this.mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
        this.mInAppMsgPlainTextView.setMovementMethod(new ScrollingMovementMethod());

        //prev next indicator
        if (this.mInAppMsgs != null && this.mInAppMsgs.size() > 1) {
            this.mInAppMsgLeft = v.findViewById(R.id.InAppMsgToolbarBtnLeft);
            if (this.mInAppMsgLeft != null) {
                this.mInAppMsgLeft.setOnClickListener(mInAppMsgBtnListener);
            }

            this.mInAppMsgRight = v.findViewById(R.id.InAppMsgToolbarBtnRight);
            if (this.mInAppMsgRight != null) {
                this.mInAppMsgRight.setOnClickListener(mInAppMsgBtnListener);
            }
            this.mInAppMsgIndicator = v.findViewById(R.id.InAppMsgToolbarCountTxt);
        }

        //show first msg
        this.mCurrentInAppMsgIdx = 0;
        if (this.mInAppMsgs != null && this.mInAppMsgs.size() > 0) {
            // With a null or empty list nothing is rendered, and both content views stay
            // invisible.
            this.mCurrentInAppMsg = this.mInAppMsgs.get(this.mCurrentInAppMsgIdx);
            showInAppMsg();
        }

        return v;
    }

    /**
     * The bounds are checked before the index moves. Example with 3 messages at index 2: right
     * asks for 3, which fails, so nothing changes. Left asks for 1, which passes; the
     * pre-decrement moves the index to 1 before get, and the indicator shows "2 / 3".
     */
    private final View.OnClickListener mInAppMsgBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //try to change to next or previous msg
            if (v == mInAppMsgLeft) {
                //check bounds
                if (checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx - 1)) {
                    //decrease index
                    mCurrentInAppMsg = mInAppMsgs.get(--mCurrentInAppMsgIdx);
                    showInAppMsg();
                }
            } else if (v == mInAppMsgRight) {
                //check bounds
                if (checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx + 1)) {
                    //increase idx
                    mCurrentInAppMsg = mInAppMsgs.get(++mCurrentInAppMsgIdx);
                    showInAppMsg();
                }
            }
        }
    };

    /**
     * True only for an index from 0 to size-1 in a non-null list.
     */
    private boolean checkIsNewInAppIdxIsAvailable(int newIdx) {
        if (this.mInAppMsgs == null) {
            return false;
        } else if (newIdx >= 0 && newIdx < this.mInAppMsgs.size()) {
            return true;
        }
        return false;
    }

    private void showInAppMsg() {
        // Called on navigation and on update events; it returns early until a message has been
        // chosen.
        if (this.mCurrentInAppMsg == null) {
            return;
        }

        //show section if more than 1
        if (this.mInAppMsgs.size() > 1) {
            this.mInAppMsgIndicator.setText((this.mCurrentInAppMsgIdx + 1) + " / " + this.mInAppMsgs.size());
        }

        //differentiate between html content and simple text
        if (mCurrentInAppMsg.getType().equals("HTML")) {
            //show text as html
            this.mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
            // Reached only when the type is exactly "HTML", matched case-sensitively; every other
            // type takes the plain-text branch.
            this.mInAppMsgWebView.setVisibility(View.VISIBLE);

            // Any exception skips onMessageLoaded, so a message whose load throws is not
            // confirmed, and the exception is dropped.
            try {
                //point at the html file which is stored locally
                String url = mCurrentInAppMsg.getDownloadedHtmlMsgFileUrl();

                // Without a downloaded file, the message text itself is handed to loadUrl.
                if (url == null) {
                    //try to show text as html even if we have no html file
                    url = mCurrentInAppMsg.getMessgeText();
                }

                //show msg
                this.mInAppMsgWebView.loadUrl(url);

                //confirm
                onMessageLoaded(mCurrentInAppMsg);
            } catch (Exception e) {
            }
        } else {//plain text
            try {
                //show text as text
                this.mInAppMsgPlainTextView.setVisibility(View.VISIBLE);
                this.mInAppMsgWebView.setVisibility(View.INVISIBLE);
                this.mInAppMsgPlainTextView.setText(mCurrentInAppMsg.getMessgeText());

                //confirm
                onMessageLoaded(mCurrentInAppMsg);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Protected hook. Here it passes mCurrentInAppMsg to confirmMessage on the app's in-app
     * message data. Re-rendering the same message, as an update event does, calls it again.
     */
    protected void onMessageLoaded(InappMessage msg){
        //confirm msg
        App.get().getState().getP4PAppData().getInappMessage().confirmMessage(this.mCurrentInAppMsg);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration repeats on every resume, and uiEvent itself refuses to act once the
        // fragment is detached.
        EV.register("evInappMessageContentUpdated", this);
    }

    @Override
    public boolean uiEvent(String event, Object o) {
        // Returns false without acting when the fragment is detached or being removed. Any other
        // event, matching or not, returns true.
        if (!isAdded() || isRemoving()) { //only while the fragment is attached
            return false;
        }
        if (event != null) {
            if (event.equalsIgnoreCase("evInappMessageContentUpdated")) {
                // The payload is cast to InappMessage, and only an update to the message on screen
                // triggers a re-render.
                if (((InappMessage) o).equals(mCurrentInAppMsg)) {
                    showInAppMsg();
                }
            }
        }
        return true;
    }
}
