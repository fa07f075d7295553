/*
 * Shows a swipeable pager of article views built from a PDF issue's media, with toolbar buttons
 * for back, share, bookmark, search, text size and read-aloud. onCreate marks the intent for a
 * custom article set, onCreateSpec builds the toolbar and pager, decodeCustomArticleJsonList fills
 * mArticles and picks the start index, and onPageSelected sets mCurrentArticle, which the
 * bookmark, audio, share and tracking code all read. Audio items arrive through
 * P4PAudioContentReceiver and media controller callbacks and decide whether the read button shows
 * and whether it plays or pauses. ArticleShareHandler either prints the article to a PDF or waits
 * for a share URL event and lets the user pick a target app, whose choice comes back in
 * onActivityResult. The inner loader turns article content into HTML with issue fields and a
 * font-size style, and caches one Article per content key.
 */
package com.obnomex.app.pdfreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.provider.Telephony;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.audio.FAZMediaBrowserService;
import com.obnomex.app.gui.ArticleViewPager;
import com.obnomex.app.model.ArticleHelper;
import com.obnomex.app.model.ShareHelper;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.settings.TextSizePopupFragment;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.AppsUtil;
import com.obnomex.util.DateUtils;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.File;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Implements the click, touch, audio content and audio controller callbacks itself, so all toolbar
 * and player events are handled in this one class.
 */
public class PdfArticleActivity extends PdfArticleViewActivity implements View.OnClickListener, View.OnTouchListener, P4PAudioContentReceiver.P4PAudioContentReceived, AudioActivityCompat.AudioActivityCompatListener {
    //------------------------------------------------------------------------------------------------------------------
    public static final String EXTRA_ARTICLE_ID = "articleId";
    /**
     * Boolean extra read by supportsDarkMode. When it is absent the value is false, so article web
     * views force dark off even in night mode. EXTRA_ARTICLE_ID is compared case-insensitively
     * with getArticleStringId in onNewIntent and decodeCustomArticleJsonList.
     */
    public static final String EXTRA_DARK_MODE_SUPPORTED = "darkMode";
    //------------------------------------------------------------------------------------------------------------------
    public static final int REQUEST_CODE_SHARE_ACTIVITY_PICK = 1;
    //------------------------------------------------------------------------------------------------------------------
    protected CallbackManager callbackManager;
    /**
     * callbackManager and shareDialog are created in onCreate only when FacebookSdk is
     * initialized, and stay null otherwise; onActivityResult forwards to callbackManager only when
     * it is non-null.
     */
    protected ShareDialog shareDialog;
    /**
     * A new receiver is created and registered in each onResume and unregistered in onPause, so at
     * most one is registered while the activity is resumed.
     */
    protected P4PAudioContentReceiver mAudioContentReceiver;
    //------------------------------------------------------------------------------------------------------------------
    protected FAZPdfArticleJsonHtmlLoader mArticleJsonHtmlLoader = null;
    //------------------------------------------------------------------------------------------------------------------
    private Issue mIssue;
    //------------------------------------------------------------------------------------------------------------------
    private GestureDetector mGestureDetector;
    private TextView mDateTextView;
    private View mBackButton;
    private View mShareButton;
    private View mBookmarkButton;
    private View mSearchButton;
    private View mTextSizeButton;
    private View mTTSButton;
    /**
     * onPageSelected shows the category text or exactly one of these two logos, never more than
     * one at a time.
     */
    private View mLogoView, mLogoWocheView;
    /**
     * Shown in place of the share button while a share URL is being requested;
     * ArticleShareHandler.uiEvent swaps them back.
     */
    private View mShareProgressBar;
    //------------------------------------------------------------------------------------------------------------------
    private ArticleShareHandler mShareHelper;
    //------------------------------------------------------------------------------------------------------------------
    private PdfMedia.PdfArticleJson mCurrentArticle = null;
    //------------------------------------------------------------------------------------------------------------------    
    private List<P4PAudioItem> mAudioItems = null;
    /**
     * The item the player reports as current, refreshed from onMetadataChanged; updateAudioButton
     * compares it with the current article's audio item.
     */
    private PlayableItem mCurrentAudioItem = null;
    /**
     * Last known playback state. Only STATE_PLAYING makes the read button active and turns its
     * click into a pause.
     */
    private int mCurrentAudioPlaybackState = PlaybackStateCompat.STATE_NONE;
    //------------------------------------------------------------------------------------------------------------------
    // article that has been tracked
    private PdfMedia.PdfArticleJson mTrackedArticle = null;
    //------------------------------------------------------------------------------------------------------------------
    private File mAvHtmlTemplateDir;
    /**
     * Comes from the intent extra "pdfAVCustomTemplatePath". getArticleViewHtmlTemplateDir uses it
     * only when the directory exists and otherwise falls back to the PdfReader default.
     */
    private String mCustomAvTemplatePath;
    //------------------------------------------------------------------------------------------------------------------
    private MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {
        // Refreshes the read button only when the state value actually changes; a null state
        // counts as STATE_NONE, so repeated null callbacks do not redraw.
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state != null) {
                if (mCurrentAudioPlaybackState != state.getState()) {
                    mCurrentAudioPlaybackState = state.getState();
                    updateAudioButton();
                }
            } else {
                if (mCurrentAudioPlaybackState != PlaybackStateCompat.STATE_NONE) {
                    mCurrentAudioPlaybackState = PlaybackStateCompat.STATE_NONE;
                    updateAudioButton();
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata only clears the current item. Otherwise the current item is read from
            // the player held by BaseMediaBrowserService and the read button is refreshed.
            if (metadata == null) {
                mCurrentAudioItem = null;
            } else {
                mCurrentAudioItem = BaseMediaBrowserService.getPlayer().getCurrentItem();
                updateAudioButton();
            }
        }
    };
    //------------------------------------------------------------------------------------------------------------------
    private ArticleTimeTracker articleTimeTracker = null;
    //------------------------------------------------------------------------------------------------------------------

    public boolean supportsDarkMode() {
        // Defaults to false when the activity was started without the extra.
        return getIntent().getBooleanExtra(EXTRA_DARK_MODE_SUPPORTED, false);
    }

    //------------------------------------------------------------------------------------------------------------------
    //--- INTERFACE OnClickListener + OnTouchListener -----------------------
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Dispatches by identity against the stored toolbar views. Back finishes first, then
        // closes article time tracking and triggers the in-app message.
        if (v == mBackButton) {
            finish();
            // close article and send time tracking
            FAZTrackingManager.get().trackCloseArticle();
            // trigger in-app message
            FAZTrackingManager.get().triggerInAppMessage("Article read");
        } else if (v == mShareButton) {
            // Sharing needs both a current article and a resolved issue; if either is null the
            // click does nothing.
            if (mCurrentArticle != null) {
                if (this.mIssue != null) {
                    // show share dialog here
                    if (ShareHelper.sharePlusUrlEnabled(mIssue.getGroup()) && mCurrentArticle.getContent("hermesId") != null && mCurrentArticle.getContent("hermesId").length() > 0) {
                        // This branch runs only when ShareHelper.sharePlusUrlEnabled is true for
                        // the issue group and the article's "hermesId" content is non-empty.
                        // getShareUrl returns a URL cached by an earlier
                        // EV_ARTICLE_SHARE_URL_READY event, keyed by the article string id.
                        String shareUrl = mShareHelper.getShareUrl(mCurrentArticle);
                        if (shareUrl == null || shareUrl.length() == 0) {
                            // we need to get some id
                            mShareProgressBar.setVisibility(View.VISIBLE);
                            mShareButton.setVisibility(View.INVISIBLE);
                            // Must be set before the token request, because
                            // ArticleShareHandler.uiEvent acts only on a URL event whose article
                            // id equals this pending article's id.
                            mShareHelper.pendingShareArticle = mCurrentArticle;
                            ShareHelper.getSharePlusUrlToken(mCurrentArticle, this.mIssue);
                        } else {
                            // we already got something
                            mShareHelper.performSharePick();
                        }
                    } else {
                        // PDF path: resets the progress and button visibility, then prints the
                        // current web view; performSharePdf returns without sharing when no
                        // article fragment supplies a web view.
                        mShareProgressBar.setVisibility(View.INVISIBLE);
                        mShareButton.setVisibility(View.VISIBLE);
                        mShareHelper.performSharePdf(mCurrentArticle, this.mIssue, getCurrentWebView());
                    }
                }
            }
        } else if (v == mBookmarkButton) {
            if (mCurrentArticle != null) {
                // The bookmark is keyed by group id, issue id and article string id. The button's
                // activated state and the tracking call both mirror the new bookmark state after
                // the toggle.
                if (App.get().getBookmarksPolicy().hasAvBookmark(getGroupId(), getIssueId(), mCurrentArticle.getArticleStringId())) {
                    App.get().getBookmarksPolicy().unsetAvBookmark(getGroupId(), getIssueId(), mCurrentArticle.getArticleStringId());
                    mBookmarkButton.setActivated(false);
                    FAZTrackingManager.get().trackBookmarkArticle(mCurrentArticle, false);
                } else {
                    App.get().getBookmarksPolicy().setAvBookmark(getGroupId(), getIssueId(), mCurrentArticle.getArticleStringId());
                    mBookmarkButton.setActivated(true);
                    FAZTrackingManager.get().trackBookmarkArticle(mCurrentArticle, true);
                }
            }
        } else if (v == mSearchButton) {
            // Opens search with this issue's id as the document id and a flag telling it that it
            // was opened from the reader.
            Intent intent = new Intent(this, ReaderSearchActivity.class);
            intent.putExtra("ARG_DOCUMENT_ID", getIssueId());
            intent.putExtra("ARG_OPENED_FROM_READER", true);

            startActivity(intent);
            FAZTrackingManager.get().trackOpenSearchFromReader();
        } else if (v == mTextSizeButton) {
            TextSizePopupFragment popup = new TextSizePopupFragment();
            popup.setAnchorView(this.mTextSizeButton);
            popup.show(getSupportFragmentManager(), "TextSizePopup");
            FAZTrackingManager.get().trackTextSizePopup();
        } else if (v == mTTSButton) {
            // updateAudioButton stores a P4PAudioItem in the tag only when the current article has
            // audio that is not playing right now; any other tag makes the click pause. Playing
            // passes the whole mAudioItems list as the playback bundle with autoplay on, then
            // starts the item by its guid.
            if (mTTSButton.getTag() instanceof P4PAudioItem) {
                P4PAudioItem audioItem = (P4PAudioItem) mTTSButton.getTag();
                Bundle args = BaseMediaBrowserService.createPlaybackBundle(mAudioItems, -2L);
                args.putBoolean("playback_autoplay", true);

                getMediaController().getTransportControls().playFromMediaId(audioItem.getGuid(), args);
            } else {
                getMediaController().getTransportControls().pause();
            }

            FAZTrackingManager.get().trackTTSAction();
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // All pager touches forwarded by ArticleViewPager go to the gesture detector, and its
        // result decides whether the touch counts as consumed.
        return mGestureDetector.onTouchEvent(event);
    }

    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void onContentReceived(List<P4PAudioItem> items) {
        // Locks on the activity, the same lock the synchronized updateAudioButton takes, so the
        // list swap and the button refresh do not interleave with another refresh.
        synchronized (this) {
            mAudioItems = items;
            updateAudioButton();
        }
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        // Replays the controller's current state and metadata into mPlaybackCallback, so the read
        // button reflects playback that was already running before this activity attached.
        mPlaybackCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
        mPlaybackCallback.onMetadataChanged(mediaController.getMetadata());
        updateAudioButton();
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
    }
    //------------------------------------------------------------------------------------------------------------------
    //------------- LIFECYCLE-METHODS ---------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // add flag for article view init
        if (getIntent() != null) {
            // Set before super.onCreate, so the flag is already on the intent while the base class
            // initializes.
            getIntent().putExtra("CustomSetOfArticles", true);
        }

        super.onCreate(savedInstanceState);

        if (FacebookSdk.isInitialized()) {
            callbackManager = CallbackManager.Factory.create();
            shareDialog = new ShareDialog(this);
        }

        // getArticleViewHtmlTemplateDir caches its first result, so this path only has an effect
        // if it is set before that first call.
        mCustomAvTemplatePath = getIntent().getStringExtra("pdfAVCustomTemplatePath");

        //------------------------------------------------------
        //-- init audio-player
        AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, FAZMediaBrowserService.class, this, mPlaybackCallback);
        //------------------------------------------------------
    }

    @Override
    protected void onCreateSpec(Bundle savedInstanceState) {
        // Returns without inflating the layout when the activity is already finishing.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_pdf_article);

        mLogoView = findViewById(R.id.logo);
        mLogoWocheView = findViewById(R.id.logoWoche);
        // mPageNoText is inherited and is reused by onPageSelected for the category text.
        mPageNoText = (TextView) findViewById(R.id.textPageNumber);
        mDateTextView = (TextView) findViewById(R.id.textIssueDate);

        mBackButton = findViewById(R.id.buttonBack);
        mBackButton.setOnClickListener(this);

        mShareButton = findViewById(R.id.buttonShare);
        mShareButton.setOnClickListener(this);

        mBookmarkButton = findViewById(R.id.buttonBookmark);
        mBookmarkButton.setOnClickListener(this);

        mSearchButton = findViewById(R.id.buttonSearch);
        mSearchButton.setOnClickListener(this);

        mTextSizeButton = findViewById(R.id.buttonTextSize);
        mTextSizeButton.setOnClickListener(this);

        mTTSButton = findViewById(R.id.readButton);
        mTTSButton.setOnClickListener(this);

        mShareProgressBar = findViewById(R.id.shareProgressBar);

        // The pager does not save or restore its own state; the shown article comes from
        // mSelectedArticleIdx and the intent instead.
        mAdapter = createArticlePagerAdapter();
        mPager = (ViewPager) findViewById(R.id.articlePager);
        mPager.setSaveEnabled(false);
        mPager.setAdapter(mAdapter);
        // With the activity as page change listener, onPageSelected runs on every swipe and
        // updates mCurrentArticle and the toolbar.
        mPager.setOnPageChangeListener(this);
        // Only an ArticleViewPager forwards touches to onTouch; with a plain ViewPager the gesture
        // detector gets no events and double tap does nothing.
        if (mPager instanceof ArticleViewPager) {
            ((ArticleViewPager) mPager).setCustomOnTouchListener(this);
        }
        //------------------------------------------------------------------------------------------------------
        // gesture to detect double clicks, etc.
        this.mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true makes onTouch report the down event as handled, which the
                // detector needs before it can recognize a second tap as a double tap.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // finish article view
                PdfArticleActivity.this.finish();
                return true;
            }
        });

    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        FAZTrackingManager.get().onNewIntent(this, intent);

        // The issue id comes from "PDF_ISSUE_ID"; -1 when the extra is missing, which will not
        // equal a real issue id.
        int newIssueId = intent.getIntExtra("PDF_ISSUE_ID", -1);

        // Same issue: jump to the article with the matching id inside the current list without
        // reloading, and return early. If no article matches, or the index is outside the adapter,
        // it falls through to a full reload.
        if (getIssueId() == newIssueId) {
            String artId = intent.getStringExtra(EXTRA_ARTICLE_ID);
            PdfMedia.PdfMediaItem selArticle = null;
            for (PdfMedia.PdfMediaItem articleJson : mArticles) {
                if (!(articleJson instanceof PdfMedia.PdfArticleJson)) {
                    continue;
                }
                PdfMedia.PdfArticleJson a = (PdfMedia.PdfArticleJson) articleJson;
                if (artId != null && artId.length() > 0 && artId.equalsIgnoreCase(a.getArticleStringId())) {
                    selArticle = articleJson;
                    break;
                }

            }

            if (selArticle != null) {
                mPageNo = selArticle.getPageNo();
                int newPageI = mArticles.indexOf(selArticle);
                if (newPageI > -1) {
                    // Writes the list index back into the intent so later reads of
                    // "pdfSelectedMediaIdx" see the position in mArticles.
                    intent.putExtra("pdfSelectedMediaIdx", newPageI);
                    if (mPager != null && mPager.getAdapter() != null && newPageI < mPager.getAdapter().getCount()) {
                        mPager.setCurrentItem(newPageI);
                    }
                    mSelectedArticleIdx = newPageI;
                    return;

                }

            }
        }
        // Full reload for a different issue, or when the article was not found: rereads the
        // properties, clears mArticles and rebuilds it from the media in "pdfMediaDirPath". A
        // missing dir path makes new File(null) throw, and that exception, like any other here,
        // finishes the activity.
        try {
            readPropertiesFromIntent(intent);
            // Cleared first because decodeCustomArticleJsonList only appends articles whose id is
            // not already in mArticles.
            mArticles.clear();
            String mediaDirPath = intent.getStringExtra("pdfMediaDirPath");
            this.mMediaDir = new File(mediaDirPath);
            this.mPdfMedia = PdfMediaManager.getMedia(mMediaDir);

            String mediaJson = intent.getStringExtra("pdfMediaJson");

            mRawPageIdx = intent.getIntExtra("pdfRawPageIdx", 0);

            // A missing "pdfMediaJson" gives an empty array instead of a parse error.
            this.mPageMedia = (mediaJson == null) ? new JSONArray() : new JSONArray(mediaJson);

            boolean ok = decodeCustomArticleJsonList(mArticles, intent);
            if (ok) {
                // Read after decoding, because decodeCustomArticleJsonList may have rewritten
                // "pdfSelectedMediaIdx" to the index in mArticles; the override shown returns true
                // on every path.
                mSelectedArticleIdx = intent.getIntExtra("pdfSelectedMediaIdx", 0);

                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        } catch (Throwable t) {
            finish();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    @SuppressLint("NewApi")
    @Override
    public void onActionModeStarted(ActionMode mode) {

        // Hides the system "share" and "copy" entries from the text selection menu. Their ids are
        // looked up by name in the android resources, and idCut holds the id of "copy".
        if (mode != null) {
            Menu menu = mode.getMenu();
            if (menu != null) {
                Resources res = Resources.getSystem();
                int idShare = res.getIdentifier("share", "id", "android");
                int idCut = res.getIdentifier("copy", "id", "android");

                for (int i = 0; i < menu.size(); ++i) {
                    MenuItem item = menu.getItem(i);
                    if (item != null) {
                        if (item.getItemId() == idShare || item.getItemId() == idCut) {
                            item.setVisible(false);
                        }
                    }
                }
            }
        }

        super.onActionModeStarted(mode);
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results are forwarded to the base class and, when present, to callbackManager before the
        // share-pick request is handled.
        super.onActivityResult(requestCode, resultCode, data);

        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // The result of performSharePick: the chosen app's package name selects the share branch,
        // but only when a non-empty share URL is already cached for the current article.
        if (requestCode == REQUEST_CODE_SHARE_ACTIVITY_PICK) {
            if (data != null && mCurrentArticle != null) {
                String shareUrl = this.mShareHelper.getShareUrl(this.mCurrentArticle);
                if (shareUrl != null && shareUrl.length() > 0) {
                    String packageName = data.getComponent().getPackageName();
                    this.mShareHelper.shareArticleUrl(packageName, this.mCurrentArticle, mIssue, shareUrl);
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------    
    private WebView getCurrentWebView() {
        // Null when no article fragment is current; performSharePdf treats a null web view as
        // nothing to share.
        if (mCurrArticleFragment != null) {
            return mCurrArticleFragment.getArticleWebView();
        }
        return null;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected PdfArticleJsonHtmlLoader getArticleJsonLoader() {
        // Created lazily on first use. If construction throws, the activity finishes without an
        // exit animation and null is returned, so callers must handle a null loader.
        if (mArticleJsonHtmlLoader == null) {
            try {
                mArticleJsonHtmlLoader = new FAZPdfArticleJsonHtmlLoader(getArticleViewHtmlTemplateDir(), getApplication().getExternalFilesDir(null));
            } catch (Throwable tr) {
                tr.printStackTrace();
                finish();
                overridePendingTransition(0, 0);
            }
        }
        return mArticleJsonHtmlLoader;
    }
    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // Reselects the current pager item to refresh mCurrentArticle, the header, the buttons and
        // time tracking. trackArticle then tracks the article, because onPause cleared
        // mTrackedArticle.
        onPageSelected(mPager.getCurrentItem());
        if (mCurrentArticle != null) {
            // trigger tracking
            trackArticle(mCurrentArticle);
        }

        AudioActivityCompat.onResumeAudioActivity(this);

        // A fresh receiver each resume, bound to this issue's media and id; it delivers items to
        // onContentReceived when the local broadcast arrives.
        mAudioContentReceiver = new P4PAudioContentReceiver(PdfArticleActivity.this, getPdfMedia(), getIssueId());
        LocalBroadcastManager.getInstance(PdfArticleActivity.this).registerReceiver(
                mAudioContentReceiver, new IntentFilter("net.faz.FAZAndroid.p4paudio.CONTENT_RECEIVED"));

        // tell service to notify about content
        final Intent queryIntent = new Intent(this, FAZMediaBrowserService.class);
        // Asks FAZMediaBrowserService with the GET_ITEMS action and this document id to announce
        // its items. Start and bind failures are ignored, leaving the read button hidden until
        // items arrive.
        queryIntent.setAction("net.faz.FAZAndroid.p4pmediabrowser.action.GET_ITEMS");
        queryIntent.putExtra("documentId", getIssueId());
        try {
            startService(queryIntent);
            bindService(queryIntent, new MediaItemsServiceConnection(), Context.BIND_AUTO_CREATE);
        } catch (Throwable ignore) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so that the next resume or visible fragment tracks the article again, even if it
        // is the same one.
        mTrackedArticle = null;
        if (mAudioContentReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAudioContentReceiver);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        AudioActivityCompat.onStartAudioActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        AudioActivityCompat.onStopAudioActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Resolves mIssue first from the PDF places and then from the user issues model. It can
        // remain null, and share, the logo choice and the loader's issue title all check for that.
        int issueId = getIssueId();

        if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
            this.mIssue = App.get().getState().getPdfPlaces().findDocumentById(issueId);
        }

        if (mIssue == null) {
            if (App.get().getUserIssuesPolicy() != null && App.get().getUserIssuesPolicy().getUserIssuesModel() != null) {
                mIssue = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(issueId);
            }
        }

        // Created here, after onCreate, so a share click relies on onPostCreate having run. Its
        // constructor registers it for EV_ARTICLE_SHARE_URL_READY.
        this.mShareHelper = new ArticleShareHandler();

        // Asks the media service to update this document, ignoring any start or bind failure.
        try {
            Intent queryIntent = new Intent(this, FAZMediaBrowserService.class);
            queryIntent.setAction("net.faz.FAZAndroid.p4pmediabrowser.action.UPDATE_DOCUMENT");
            queryIntent.putExtra("documentId", getIssueId());
            startService(queryIntent);
            bindService(queryIntent, new DocumentServiceConnection(), Context.BIND_AUTO_CREATE);
        } catch (Throwable ignore) {
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected void setFontSize(int fontSize) {
        // Stores the size as an app setting; loadFontSize reads it back, and
        // CustomArticleFragment.setup compares against it.
        FAZApp.get().setSettingTextSize(fontSize);
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public int loadFontSize() {
        // Also keeps the value in the inherited mSize field.
        mSize = FAZApp.get().getSettingTextSize();
        return mSize;
    }

    @Override
    public ArticleTimeTracker getTimeTracker() {
        if (articleTimeTracker == null) {
            // Created once, on first call, from mArticles and the issue id; onPageSelected calls
            // startReading on it with the selected index.
            articleTimeTracker = new ContentAwareTimeTracker(mArticles, getIssueId());
        }

        return articleTimeTracker;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void trackArticle(PdfMedia.PdfArticleJson article) {
        // Compares references, so the same article object is tracked only once until onPause
        // clears it. For example, swiping A, B, A tracks A, B and A again, while repeated
        // visibility calls for A alone track it once.
        if (mTrackedArticle != null && article == mTrackedArticle) {
            return;
        }
        mTrackedArticle = article;
        FAZTrackingManager.get().trackArticle(mIssue, article);
    }

    //------------------------------------------------------------------------------------------------------------------
    public class FAZPdfArticleJsonHtmlLoader extends PdfArticleJsonHtmlLoader {

        /**
         * Replaces the closing "</html>" with a style block followed by "</html>"; for size 20 the
         * body gets "font-size: 20px !important".
         */
        private static final String TEMPLATE_FONT_SIZE = "<style type='text/css'>body { font-size: %1$dpx !important; }</style></html>";

        public FAZPdfArticleJsonHtmlLoader(File fileHtmlTemplateDir, File fileCacheDir) {
            // The starting font size passed to the base loader is the stored setting times 5; for
            // example a stored 4 gives 20.
            super(fileHtmlTemplateDir, fileCacheDir, null, loadFontSize() * 5);
        }

        @Override
        public Article loadToWebView(final PdfArticleJsonHtmlContentProvider cp, WebView wv, int fontSizePx) {
            // Builds the custom tag map (issue title, page number, formatted release date), gets
            // or creates the cached Article, applies the size and loads it into the web view. Any
            // exception returns null instead of an article.
            try {
                //-----------------------------------
                HashMap<String, String> hm = new HashMap<>();
                if (mIssue != null) {
                    hm.put("issueTitle", mIssue.getName());
                }
                if (cp instanceof PdfMedia.PdfArticleJson) {
                    hm.put("pageNum", ((PdfMedia.PdfArticleJson) cp).getPageNo() + "");
                }

                try {
                    // Formats in GMT with German names: "'Heute', dd.MM.yyyy" when the release
                    // date is the same day as now, otherwise the weekday name. If formatting
                    // fails, only "issueReleaseDate" is left out of the map.
                    Date dateIssue = getPdfReleaseDate();
                    DateFormat sdfIssueDate = new SimpleGMTDateFormat(DateUtils.isSameDay(dateIssue, new Date()) ? "'Heute', dd.MM.yyyy" : "EEEE, dd.MM.yyyy", Locale.GERMAN);
                    hm.put("issueReleaseDate", sdfIssueDate.format(getPdfReleaseDate()));
                } catch (Throwable t) {
                }
                //.....................................................................................................
                setCustomTagHashMap(hm);
                //-----------------------------------

                Article html = this.mArticlesCache.get(cp.getUniqueKey());
                // One Article per cp.getUniqueKey(); the anonymous subclass decides how the font
                // size is written into the HTML.
                if (html == null) {
                    html = new Article(cp) {
                        @Override
                        public void setFontSize(int fontSize) {
                            // Skips the rebuild when the size is unchanged and the sized HTML
                            // already exists.
                            if (this.mFontSizeUsed == fontSize && mHtmlWithFontSize != null) {
                                return;
                            }

                            final String replaceWith = String.format(TEMPLATE_FONT_SIZE, fontSize);
                            // String.replace changes every "</html>", and if the HTML has none no
                            // style is added, so the size setting then has no visible effect.
                            mHtmlWithFontSize = mHtml.replace("</html>", replaceWith);
                            this.mFontSizeUsed = fontSize;
                            // Also records the size as the loader's current size.
                            FAZPdfArticleJsonHtmlLoader.this.mCurrFontSize = fontSize;
                        }
                    };
                    mArticlesCache.put(cp.getUniqueKey(), html);
                }

                html.setFontSize(fontSizePx);

                // USE_HTML_TEMPLATE_DIR_AS_BASE_URL chooses whether relative resources resolve
                // against the template dir or the PDF media dir.
                String basePath = USE_HTML_TEMPLATE_DIR_AS_BASE_URL ? mPathToTemplate : mPathToPdfMediaDir;
                if (wv != null) {
                    // With a null web view the HTML is still built, cached and returned.
                    wv.loadDataWithBaseURL(basePath, html.mHtmlWithFontSize, "text/html", "utf-8", null);
                }
                return html;
            } catch (Throwable e) {
                return null;
            }
        }

    }

    //------------------------------------------------------------------------------------------------------------------
    private static PdfArticleJson containsArticle(List<PdfMediaItem> articles, PdfArticleJson art) {
        // Returns the first PdfArticleJson in the list whose string id equals art's id ignoring
        // case; items with a null id never match. For example "A1" finds "a1", so the same article
        // on two pages maps to one list entry.
        if (art != null && articles != null) {
            for (PdfMediaItem a : articles) {
                if (!(a instanceof PdfArticleJson)) {
                    continue;
                }
                PdfArticleJson a2 = (PdfArticleJson) a;
                if (a2.getArticleStringId() != null && art.getArticleStringId() != null) {
                    if (a2.getArticleStringId().equalsIgnoreCase(art.getArticleStringId())) {
                        return a2;
                    }
                }
            }
        }
        return null;
    }
    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected boolean decodeCustomArticleJsonList(List<PdfMediaItem> outArticleList, Intent in) {
        // Scans every page's media in page order and appends each article not yet in mArticles.
        // The selected article is the first one matching the EXTRA_ARTICLE_ID id, or whose raw
        // page index and index both equal the "pdfRawPageIdx" and "pdfSelectedMediaIdx" extras.
        String artId = in.getStringExtra(EXTRA_ARTICLE_ID);
        int pageIdx = in.getIntExtra("pdfSelectedMediaIdx", -1);
        int rawPageIdx = in.getIntExtra("pdfRawPageIdx", -1);

        PdfMedia.PdfMediaItem selArticle = null;

        // For example, with pdfRawPageIdx 2 and pdfSelectedMediaIdx 3, the first article with
        // getRawPageIdx() 2 and getIdx() 3 is selected.
        for (int i = 0; i < mPdfMedia.getPagesCount(); ++i) {
            List<PdfMedia.PdfMediaItem> pi = mPdfMedia.getMediaForPage(i);
            if (pi != null) {
                for (int k = 0; k < pi.size(); ++k) {
                    PdfMedia.PdfMediaItem articleJson = pi.get(k);
                    // Only article items with width and height both above 1 are used; smaller
                    // boxes are skipped.
                    if (!(articleJson instanceof PdfMedia.PdfArticleJson) || articleJson.getWidth() <= 1 || articleJson.getHeight() <= 1) {
                        continue;
                    }
                    PdfMedia.PdfArticleJson a = (PdfMedia.PdfArticleJson) articleJson;
                    PdfMedia.PdfMediaItem a2 = PdfArticleActivity.containsArticle(mArticles, a);
                    if (a2 == null) {
                        mArticles.add(a);
                        a2 = a;
                    }

                    // Stores the list instance a2 rather than a, so the indexOf call below finds
                    // the entry even when a duplicate from another page was merged.
                    if (selArticle == null) {
                        if (artId != null && artId.length() > 0 && artId.equalsIgnoreCase(a.getArticleStringId())) {
                            selArticle = a2;
                        }
                        if (rawPageIdx == a.getRawPageIdx() && pageIdx == a.getIdx()) {
                            selArticle = a2;
                        }
                    }
                }
            }
        }

        // Sets the page number and rewrites "pdfSelectedMediaIdx" to the index in mArticles; the
        // method returns true whether or not anything was selected.
        if (selArticle != null) {
            mPageNo = selArticle.getPageNo();
            int newPageI = mArticles.indexOf(selArticle);
            if (newPageI != -1) {
                in.putExtra("pdfSelectedMediaIdx", newPageI);
            }
        }
        return true;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void onPageSelected(int i) {

        // An index outside mArticles sets the selection to -1 and clears the current article, and
        // that -1 is still passed on to the time tracker.
        if (i >= 0 && i < mArticles.size()) {
            final Object page = mArticles.get(i);
            mSelectedArticleIdx = i;

            if (page instanceof PdfArticleJson) {
                PdfArticleJson article = (PdfArticleJson) page;

                mCurrentArticle = article;
            } else {
                mCurrentArticle = null;
            }
        } else {
            mSelectedArticleIdx = -1;
            mCurrentArticle = null;
        }
        // The header date uses "dd.MM.yy" on the smartphone UI and the full weekday form
        // otherwise, German names, GMT.
        DateFormat sdfIssueDate = new SimpleGMTDateFormat((isSmartphoneUi() ? "dd.MM.yy" : "EEEE, dd.MM.yyyy"), Locale.GERMAN);
        mDateTextView.setText(sdfIssueDate.format(getPdfReleaseDate()));
        // An article on page 2 or later shows its category as HTML text and hides both logos. Page
        // 1, or no article, shows the WOCHE logo for a WOCHE group and the normal logo otherwise;
        // for example page 1 of a non-WOCHE issue shows mLogoView.
        if (mCurrentArticle != null && mCurrentArticle.getPageNo() > 1) {
            String text = ArticleHelper.getCategory(mCurrentArticle);
            mPageNoText.setText(Html.fromHtml(text));
            mPageNoText.setVisibility(View.VISIBLE);
            mLogoView.setVisibility(View.GONE);
            mLogoWocheView.setVisibility(View.GONE);
        } else {
            if (mIssue != null && FAZUserIssuesPolicy.isWOCHE(mIssue.getGroup())) {
                mPageNoText.setText(null);
                mPageNoText.setVisibility(View.GONE);
                mLogoView.setVisibility(View.GONE);
                mLogoWocheView.setVisibility(View.VISIBLE);
            } else {
                mPageNoText.setText(null);
                mPageNoText.setVisibility(View.GONE);
                mLogoView.setVisibility(View.VISIBLE);
                mLogoWocheView.setVisibility(View.GONE);
            }
        }
        // Refreshes bookmark and read buttons for the new article, fires the in-app message, then
        // starts reading-time tracking for the selected index.
        updateBookmarkBtn();
        updateAudioButton();

        // trigger in-app message
        FAZTrackingManager.get().triggerInAppMessage("Article read");

        // trigger reading time measurement
        getTimeTracker().startReading(mSelectedArticleIdx);
    }

    //------------------------------------------------------------------------------------------------------------------
    private void updateBookmarkBtn() {
        // Leaves the button state as it was when there is no current article.
        if (mCurrentArticle != null) {
            if (App.get().getBookmarksPolicy().hasAvBookmark(getGroupId(), getIssueId(), mCurrentArticle.getArticleStringId())) {
                mBookmarkButton.setActivated(true);
            } else {
                mBookmarkButton.setActivated(false);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    synchronized private void updateAudioButton() {
        // The first audio item listing the current article's string id; null when there are no
        // items, no article or no article id.
        final P4PAudioItem foundAudioItem;

        if (mAudioItems == null || mAudioItems.size() <= 0 || mCurrentArticle == null || mCurrentArticle.getArticleStringId() == null) {
            foundAudioItem = null;
        } else {
            P4PAudioItem found = null;
            for (P4PAudioItem ai : mAudioItems) {
                if (ai.hasArticleId(mCurrentArticle.getArticleStringId())) {
                    found = ai;
                    break;
                }
            }
            foundAudioItem = found;
        }

        if (foundAudioItem != null) {
            this.mTTSButton.setVisibility(View.VISIBLE);
            // Active only when the player's current item is a P4PAudioItem whose guid this audio
            // item has as an article id, and the state is STATE_PLAYING. The tag is then null so a
            // click pauses; otherwise the tag holds the item so a click plays it.
            if (mCurrentAudioItem != null &&
                    mCurrentAudioItem instanceof P4PAudioItem &&
                    foundAudioItem.hasArticleId(((P4PAudioItem) mCurrentAudioItem).getGuid())
                    && this.mCurrentAudioPlaybackState == PlaybackStateCompat.STATE_PLAYING) {
                this.mTTSButton.setActivated(true);
                this.mTTSButton.setTag(null);
            } else {
                this.mTTSButton.setActivated(false);
                this.mTTSButton.setTag(foundAudioItem);
            }
        } else {
            // Without audio for the article the button is hidden and its tag cleared, so a stray
            // click would only pause.
            this.mTTSButton.setVisibility(View.GONE);
            this.mTTSButton.setActivated(false);
            this.mTTSButton.setTag(null);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //------------- ARTICLE FRAGMENT ----------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------

    public static class CustomArticleFragment extends ArticleFragment implements EvReceiver {

        /**
         * Null while the fragment is not attached; setup and setUserVisibleHint check for that.
         */
        private PdfArticleActivity getPdfArticleActivity() {
            return (PdfArticleActivity) getActivity();
        }

        //------------------------------------------------------------------------------------------------------------------
        private WebViewClient mWebViewClient = new AuthIdWebViewClient();

        @Override
        @SuppressLint("RestrictedApi")
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // mIdx is the index into the activity's mArticles, taken from saved state first and
            // the "fragmentIdxARG" argument second.
            if (savedInstanceState != null) {
                mIdx = savedInstanceState.getInt("fragmentIdxARG");
            } else if (getArguments() != null) {
                mIdx = getArguments().getInt("fragmentIdxARG");
            }

            View v = inflater.inflate(R.layout.fragment_article_view, container, false);

            mWebView = (WebView) v.findViewById(R.id.web);

            // Each fragment has its own AuthIdWebViewClient, so the auth id is applied before
            // every page this web view loads.
            mWebView.setWebViewClient(mWebViewClient);

            // JavaScript and file access are on, universal access from file URLs is off.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            // dark where the issue supports it (avDarkMode) and the device is in night mode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The night check reads the fragment's current configuration, so a configuration
                // change that recreates the view picks the new mode.
                boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                mWebView.getSettings().setForceDark(night && getPdfArticleActivity().supportsDarkMode()
                        ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
            }

            // Loads the article only if the font size in use differs from the stored setting.
            setup();

            return v;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered on each resume; uiEvent ignores events while the fragment is not resumed
            // or is being removed.
            EV.register("evTextSizeChanged", this);
        }

        //------------------------------------------------------------------------------------------------------------------
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // When the page becomes visible, tracks its article through the activity. An
            // out-of-range mIdx or any other error is swallowed.
            if (isVisibleToUser && getPdfArticleActivity() != null && getPdfArticleActivity().mArticles != null) {
                try {
                    PdfMedia.PdfMediaItem item = getPdfArticleActivity().mArticles.get(mIdx);
                    if (item instanceof PdfMedia.PdfArticleJson) {
                        getPdfArticleActivity().trackArticle((PdfArticleJson) item);
                    }
                } catch (Throwable t) {
                }
            }
        }

        //------------------------------------------------------------------------------------------------------------------
        @Override
        protected void setup() {

            final PdfArticleActivity pa = getPdfArticleActivity();
            if (pa == null) {
                return;
            }

            // fontSizeUsed is compared with the stored setting, not with an event value, so setup
            // also reloads after the setting changed elsewhere.
            if (this.fontSizeUsed != pa.loadFontSize()) {
                reloadArticle(mIdx);
            }

        }

        //------------------------------------------------------------------------------------------------------------------
        @Override
        public boolean uiEvent(String event, Object data) {

            // Returns false while paused or being removed; otherwise returns true for any event,
            // handled or not.
            if (!isResumed() || isRemoving()) {
                return false;
            }

            if (event.equals("evTextSizeChanged")) {
                // Only an Integer payload that differs from fontSizeUsed triggers setup, which
                // then rereads the setting itself.
                if (data instanceof Integer && ((Integer) data).intValue() != fontSizeUsed) {
                    setup();
                }
            }
            return true;
        }

    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public ArticlePagerAdapter createArticlePagerAdapter() {
        // Factories the base activity calls to build the pager adapter and each article page.
        return new ArticlePagerAdapter(getSupportFragmentManager());
    }
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public ArticleFragment createArticleFragment() {
        return new CustomArticleFragment();
    }

    @Override
    public File getArticleViewHtmlTemplateDir() {
        // Cached after the first call. The custom path is used only when the directory exists;
        // otherwise, or with no custom path, the PdfReader default is used.
        if (mAvHtmlTemplateDir == null) {
            if (mCustomAvTemplatePath == null) {
                mAvHtmlTemplateDir = PdfReader.getArticleViewHtmlTemplateDir();
            } else {
                mAvHtmlTemplateDir = new File(mCustomAvTemplatePath);
                if (!mAvHtmlTemplateDir.exists()) {
                    mAvHtmlTemplateDir = PdfReader.getArticleViewHtmlTemplateDir();
                }
            }
        }

        return mAvHtmlTemplateDir;
    }

//---------------------------------------------------------------------------------------------------------------

    private final class ArticleShareHandler implements EvReceiver {
        /**
         * The article waiting for its share URL; uiEvent clears it once the URL event for that
         * article has been handled.
         */
        private PdfArticleJson pendingShareArticle = null;
        /**
         * Maps article string id to a received share URL for the lifetime of the handler, so
         * sharing the same article again goes straight to the app picker.
         */
        private Map<String, String> parsedShareUrls = new HashMap<>();

        public ArticleShareHandler() {
            // Registers in the constructor, so events arrive only after onPostCreate has created
            // the handler.
            EV.register("EV_ARTICLE_SHARE_URL_READY", this);
        }

        /**
         * Prints the web view to an A4 PDF at 600 dpi with no margins in the shared files cache
         * dir, then sends it with ACTION_SEND. WOCHE groups use the _woche text and subject
         * strings.
         */
        private void performSharePdf(PdfArticleJson article, Issue issue, final WebView webView) {
            if (webView == null) {
                return;
            }
            // The release date goes into the file name as yyyyMMdd, next to the parent group name
            // and the article id.
            DateFormat sdfIssueDate = new SimpleGMTDateFormat("yyyyMMdd", Locale.getDefault());
            String releaseDate = sdfIssueDate.format(issue.getReleaseDateFull());
            // Formats the default share text with the title, an empty URL slot and the parent
            // group name.
            final String mailText = String.format(getString(FAZUserIssuesPolicy.isWOCHE(issue.getGroup()) ? R.string.share_default_text_woche : R.string.share_default_text), ArticleHelper.getTitle(article), "", issue.getGroup().getParentGroupOrSelf().getName());
            final String mailSubject = getString(FAZUserIssuesPolicy.isWOCHE(issue.getGroup()) ? R.string.share_article_email_subject_woche : R.string.share_article_email_subject, ArticleHelper.getTitle(article), issue.getGroup().getParentGroupOrSelf().getName());
            final File path = App.get().getStoragePolicy().getSharedFilesCacheDir();
            // Printing can scroll the web view, so this position is restored after layout, success
            // and failure.
            final int savedScrollY = webView.getScrollY();
            String fileName = String.format(getString(R.string.share_pdf_article_filename), releaseDate, issue.getGroup().getParentGroupOrSelf().getName(), article.getArticleStringId());
            PdfPrint pdfPrint = new PdfPrint(new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build()) {
                @Override
                protected void onContentPrinted(File pdfFile) {

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/html");
                    intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
                    if (mailText != null) {
                        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailText));
                    }
                    // The file is exposed through FileProvider under the authority "<package
                    // name>.fileprovider" so the receiving app can read it.
                    Uri fileUri = FileProvider.getUriForFile(PdfArticleActivity.this.getApplicationContext(), PdfArticleActivity.this.getPackageName() + ".fileprovider", pdfFile);
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    PdfArticleActivity.this.startActivity(intent);

                    // on sent, restore the scroll position
                    if (webView != null) {
                        if (webView.getScrollY() != savedScrollY) {
                            webView.setScrollY(savedScrollY);
                        }
                    }
                }

                @Override
                protected void onContentPrintLayouted() {
                    // restore the scroll position
                    if (webView != null) {
                        if (webView.getScrollY() != savedScrollY) {
                            webView.setScrollY(savedScrollY);
                        }
                    }
                }

                @Override
                protected void onContentPrintFailed() {
                    // restore the scroll position
                    if (webView != null) {
                        if (webView.getScrollY() != savedScrollY) {
                            webView.setScrollY(savedScrollY);
                        }
                    }
                }
            };
            final String jobName = getString(R.string.share_pdf_article_prefix) + "_" + article.getArticleStringId();
            // Printing runs asynchronously; onContentPrinted sends the intent once the PDF file
            // exists.
            pdfPrint.print(webView.createPrintDocumentAdapter(jobName), path, fileName);
            // Tracking fires once printing has been started, before the send intent is shown.
            FAZTrackingManager.get().trackShareArticle(mCurrentArticle, ShareHelper.ShareTo.ShareToNative);
        }

        /**
         * Lets the user pick an app for a plain-text ACTION_SEND without sending anything yet; the
         * choice returns to onActivityResult under REQUEST_CODE_SHARE_ACTIVITY_PICK. Failures are
         * only printed.
         */
        private void performSharePick() {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                Intent pickIntent = new Intent();
                pickIntent.setAction(Intent.ACTION_PICK_ACTIVITY);
                pickIntent.putExtra(Intent.EXTRA_INTENT, intent);

                startActivityForResult(pickIntent, REQUEST_CODE_SHARE_ACTIVITY_PICK);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Null for a null article or id, or when no URL has been received yet for that id.
         */
        public String getShareUrl(PdfArticleJson article) {
            if (article == null || article.getArticleStringId() == null) {
                return null;
            }

            return parsedShareUrls.get(article.getArticleStringId());
        }

        /**
         * Chooses the share method from the picked package name and tracks the share only when
         * that method reports success. SMS and the fallback keep ShareToUnknown as the tracking
         * target.
         */
        private void shareArticleUrl(String packageName, PdfArticleJson article, Issue issue, String shareUrl) {
            if (article == null) {
                return;
            }
            if (issue == null) {
                return;
            }
            boolean success = false;
            // check if we were successfull
            ShareHelper.ShareTo shareTo = ShareHelper.ShareTo.ShareToUnknown;
            // Checked first, so any package whose name contains "mail" takes the mail branch
            // before the exact name checks.
            if (packageName.contains("mail") || packageName.equals("com.google.android.gm")) {
                success = shareToMail(article, issue, shareUrl, packageName);
                shareTo = ShareHelper.ShareTo.ShareToMail;
            } else if (packageName.equals("com.google.android.apps.plus")) {
                success = shareToGooglePlus(article, issue, shareUrl);
                shareTo = ShareHelper.ShareTo.ShareToGooglePlus;
            } else if (packageName.equals("com.facebook.katana")) {
                success = shareToFacebook(article, issue, shareUrl);
                shareTo = ShareHelper.ShareTo.ShareToFacebook;
            } else if (packageName.equals("com.facebook.orca")) {
                success = shareToFacebookMessenger(article, issue, shareUrl);
                shareTo = ShareHelper.ShareTo.ShareToFacebookMessenger;
            } else if (packageName.equals("com.twitter.android")) {
                success = shareToTwitter(article, issue, shareUrl);
                shareTo = ShareHelper.ShareTo.ShareToTwitter;
            } else if (packageName.equals("com.whatsapp")) {
                success = shareToWhatsApp(article, issue, shareUrl);
                shareTo = ShareHelper.ShareTo.ShareToWhatsApp;
            } else if (packageName.equals("com.xing.android")) {
                success = shareToXING(article, issue, shareUrl);
                shareTo = ShareHelper.ShareTo.ShareToXing;
            } else if (packageName.equals("com.linkedin.android")) {
                success = shareToLinkedIn(article, issue, shareUrl);
                shareTo = ShareHelper.ShareTo.ShareToLinkedIn;
            } else if (packageName.equals("com.ideashower.readitlater.pro")) {
                success = shareToPocket(article, issue, shareUrl);
                shareTo = ShareHelper.ShareTo.ShareToPocket;
            } else if (packageName.equals(Telephony.Sms.getDefaultSmsPackage(PdfArticleActivity.this.getApplicationContext()))) {
                success = shareToSMS(article, issue, shareUrl, packageName);
            } else {
                success = shareToDefault(article, issue, shareUrl, packageName);
            }

            if (success) {
                FAZTrackingManager.get().trackShareArticle(mCurrentArticle, shareTo);
            }
        }

        /**
         * Newlines become <br/> before Html.fromHtml, which would otherwise collapse them, so the
         * plain text sent keeps its line breaks.
         */
        private boolean shareToMail(PdfArticleJson article, Issue issue, String shareUrl, String packageName) {
            boolean success = false;
            try {
                final String text = getShareText(article, issue, shareUrl, "?GEPC=s5").replace("\n", "<br/>");
                final String subject = getString(FAZUserIssuesPolicy.isWOCHE(issue.getGroup()) ? R.string.share_article_email_subject_woche : R.string.share_article_email_subject, ArticleHelper.getTitle(article), issue.getGroup().getParentGroupOrSelf().getName());
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage(packageName);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text).toString());

                startActivity(intent);

                success = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return success;
        }

        /**
         * Shows the share dialog only when it can show link content; success is reported either
         * way unless an exception is thrown.
         */
        private boolean shareToFacebook(PdfArticleJson article, Issue issue, String shareUrl) {
            boolean success = false;
            try {
                String com = "?GEPC=s2";
                // With this suffix, the format yields shareUrl followed directly by "?GEPC=s2".
                final String url = String.format("%1$s" + com, shareUrl);

                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent content = new ShareLinkContent.Builder().setContentTitle(ArticleHelper.getTitle(article)).setContentUrl(Uri.parse(url)).build();
                    shareDialog.show(content);
                }

                success = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return success;
        }

        private boolean shareToFacebookMessenger(PdfArticleJson article, Issue issue, String shareUrl) {
            boolean success = false;
            try {
                String com = "?GEPC=s74";
                final String url = String.format("%1$s" + com, shareUrl);
                // WOCHE groups get the formatted text with title and URL; other groups send the
                // bare URL.
                final String text = (FAZUserIssuesPolicy.isWOCHE(issue.getGroup()) ? String.format(getString(R.string.share_default_text_woche), ArticleHelper.getTitle(article), url) : url);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType("text/plain");
                intent.setPackage("com.facebook.orca");
                startActivity(intent);

                success = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return success;
        }

        private boolean shareToGooglePlus(PdfArticleJson article, Issue issue, String shareUrl) {
            boolean success = false;
            try {
                String com = "?GEPC=s4";
                final String text = getShareText(article, issue, shareUrl, com);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType("text/plain");
                intent.setPackage("com.google.android.apps.plus");
                startActivity(intent);
                success = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return success;
        }

        private boolean shareToTwitter(PdfArticleJson article, Issue issue, String shareUrl) {
            boolean success = false;
            try {
                // Without the app installed, opens a web URL built from a string template with
                // URL-encoded title and link. Otherwise sends the formatted text straight to the
                // app.
                final boolean useWeb = !AppsUtil.isAppInstalled(PdfArticleActivity.this, "com.twitter.android");
                if (useWeb) {
                    String com = "?GEPC=s3";
                    final String url = String.format(getString(FAZUserIssuesPolicy.isWOCHE(issue.getGroup()) ? R.string.share_twitter_url_woche : R.string.share_twitter_url), URLEncoder.encode(ArticleHelper.getTitle(article), "utf-8"), URLEncoder.encode(shareUrl + com, "utf-8"));

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else {
                    String com = "?GEPC=s3";
                    final String text = String.format(getString(FAZUserIssuesPolicy.isWOCHE(issue.getGroup()) ? R.string.share_article_twitter_text_woche : R.string.share_article_twitter_text), ArticleHelper.getTitle(article), shareUrl + com);

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.setPackage("com.twitter.android");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                }
                success = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return success;
        }

        private boolean shareToWhatsApp(PdfArticleJson article, Issue issue, String shareUrl) {
            boolean success = false;
            try {
                String com = "?GEPC=s1";
                final String text = getShareText(article, issue, shareUrl, com);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType("text/plain");
                intent.setPackage("com.whatsapp");
                startActivity(intent);
                success = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return success;
        }

        private boolean shareToXING(PdfArticleJson article, Issue issue, String shareUrl) {
            boolean success = false;
            try {
                String com = "?GEPC=s81";
                final String text = getShareText(article, issue, shareUrl, com);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType("text/plain");
                intent.setPackage("com.xing.android");
                startActivity(intent);
                success = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return success;
        }

        private boolean shareToLinkedIn(PdfArticleJson article, Issue issue, String shareUrl) {
            boolean success = false;
            try {
                String com = "?GEPC=s10";
                final String text = getShareText(article, issue, shareUrl, com);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType("text/plain");
                intent.setPackage("com.linkedin.android");
                startActivity(intent);
                success = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return success;
        }

        private boolean shareToPocket(PdfArticleJson article, Issue issue, String shareUrl) {
            boolean success = false;
            try {
                String com = "?GEPC=s15";
                final String text = getShareText(article, issue, shareUrl, com);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType("text/plain");
                intent.setPackage("com.ideashower.readitlater.pro");
                startActivity(intent);
                success = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return success;
        }

        private boolean shareToSMS(PdfArticleJson article, Issue issue, String shareUrl, String packageName) {
            boolean success = false;
            try {
                String com = "?GEPC=Share_SMS";
                final String text = getShareText(article, issue, shareUrl, com);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType("text/plain");
                intent.setPackage(packageName);
                startActivity(intent);
                success = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return success;
        }

        /**
         * Any app without a dedicated branch gets the URL, wrapped in the WOCHE text for WOCHE
         * groups, sent to that exact package.
         */
        private boolean shareToDefault(PdfArticleJson article, Issue issue, String shareUrl, String packageName) {
            boolean success = false;
            try {
                String com = "?GEPC=s9";
                final String text = (FAZUserIssuesPolicy.isWOCHE(issue.getGroup()) ? String.format(getString(R.string.share_default_text_woche), ArticleHelper.getTitle(article), shareUrl + com) : shareUrl + com);
                Intent intent = new Intent();

                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType("text/plain");
                intent.setPackage(packageName);
                startActivity(intent);

                success = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return success;
        }

        /**
         * Fills the default or WOCHE share template with the title, the URL plus tracking code,
         * and the parent group name.
         */
        private String getShareText(PdfArticleJson article, Issue issue, String shareUrl, String trackingCode) {
            // The code is appended to the format string, and the codes passed here contain no
            // percent sign, so the result is shareUrl followed by the code.
            final String url = String.format("%1$s" + trackingCode, shareUrl);
            final String title = ArticleHelper.getTitle(article);
            final String issueName = issue.getGroup().getParentGroupOrSelf().getName();

            return String.format(getString(FAZUserIssuesPolicy.isWOCHE(issue.getGroup()) ? R.string.share_default_text_woche : R.string.share_default_text), title, url, issueName);
        }

        @Override
        public boolean uiEvent(String event, Object data) {
            // Expects data as an Object array of article, issue and URL with at least 3 entries,
            // and acts only when the article id matches pendingShareArticle. A non-empty URL is
            // cached and the app picker opens; an empty one falls back to the PDF share. Any
            // exception in the block is swallowed.
            if (canHandleUIEvent()) {

                if (data != null) {
                    Object dataArray[] = (Object[]) data;
                    if (dataArray.length >= 3) {

                        try {
                            PdfArticleJson articleJson = (PdfArticleJson) dataArray[0];
                            Issue issue = (Issue) dataArray[1];
                            String shareUrl = (String) dataArray[2];

                            if (articleJson.getArticleStringId().equals(this.pendingShareArticle.getArticleStringId())) {
                                if (shareUrl != null && shareUrl.length() > 0) {
                                    this.parsedShareUrls.put(articleJson.getArticleStringId(), shareUrl);
                                    this.performSharePick();
                                } else {
                                    this.performSharePdf(articleJson, issue, getCurrentWebView());
                                }
                                // Restores the share button and clears the pending article only on
                                // the matching path.
                                mShareProgressBar.setVisibility(View.INVISIBLE);
                                mShareButton.setVisibility(View.VISIBLE);
                                pendingShareArticle = null;
                            }

                        } catch (Throwable t) {
                        }

                    }
                }

                // Returns true whenever canHandleUIEvent allows handling, whether or not the event
                // matched the pending article.
                return true;
            }

            return false;
        }
    }
}
