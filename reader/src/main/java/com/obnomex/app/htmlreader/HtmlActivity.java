package com.obnomex.app.htmlreader;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookSdk;
import com.obnomex.app.AlertPopupFragment;
import com.obnomex.app.AlertWithLinksPopupFragment;
import com.obnomex.app.LoginFragment;
import com.obnomex.app.MissingIssueDownloadPopup;
import com.obnomex.app.R;
import com.obnomex.app.WebViewDialogFragment;
import com.obnomex.app.audio.FAZMediaBrowserService;
import com.obnomex.app.gui.BaseActivityPopupProvider;
import com.obnomex.app.gui.BaseDialogFragment;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlInterface;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.HtmlPagerAdapter;
import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.ui.P4PWebChromeClient;
import com.obnomex.util.AppsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The HTML issue reader (digital edition): the issue's pages in the pager, articles in a pager pushed
 * over them, a top bar with close, title, read-aloud, ressort picker and overview (the table of contents).
 * FAZIssueActionPolicy opens it for issues of file type "html" with the extras read here. The issue's audio
 * items come from the media service through FAZHtmlInterface's receiver; the article shown that one of them
 * names offers read-aloud, played through the media service as in PdfArticleActivity.
 */
public class HtmlActivity extends HtmlReaderActivity implements BaseActivityPopupProvider, EvReceiver,
        P4PWebChromeClient.ActivityCallback, P4PAudioContentReceiver.P4PAudioContentReceived,
        AudioActivityCompat.AudioActivityCompatListener {

    /** Name of the issue's ToC XML in the issue directory (as FAZHtmlPPDPagesMapFactory reads it). */
    public static final String TOC_XML_FILE_NAME = "content.xml";

    public static final String EXTRA_ARTICLE_PATH_TO_OPEN = "extraArticlePathToOpen";
    public static final String EXTRA_OTHER_ISSUES_JSON = "extraOtherIssuesJson";
    public static final String EXTRA_RELATED_ARTICLE = "extraRelatedArticle";

    private static final String MODAL_POPUP_FRAGMENT_TAG = "modal";
    private static final String RESSORTS_FRAGMENT_TAG = "ressorts";

    /**
     * Told of configuration changes (the page and article view holders). Held weakly: the holders
     * remove themselves only when they are finalized.
     */
    public interface OnConfigurationChangedListener {
        void onConfigurationChanged(Configuration newConfig);
    }

    /** One entry of the ressort picker: the first page of a ressort. */
    public static class RessortItem {
        public final FAZHtmlPage ressort;

        RessortItem(FAZHtmlPage ressort) {
            this.ressort = ressort;
        }
    }

    /**
     * The last page index handled by onPageSelected. A pager adapter that removes pages lowers it so
     * that the next onPageSelected is handled again for the same index.
     */
    public int mLastSelectedHpaIdx = -1;

    /** The reading time of the article shown: reported when another page or article is shown or the reader pauses. */
    private final HtmlArticleTimeTracker mTimeTracker = new HtmlArticleTimeTracker() {
        @Override
        public int getArticleDocId() {
            return getIssueId();
        }
    };

    private final Set<OnConfigurationChangedListener> mConfigurationListeners =
            Collections.newSetFromMap(new WeakHashMap<OnConfigurationChangedListener, Boolean>());

    private View mTopBar;
    private TextView mTitleView;
    private RecyclerView mOverview;
    private WebView mCurrentWebView;
    private HtmlShareHelper mShareHelper;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    private View mReadButton;
    private List<P4PAudioItem> mAudioItems = null;
    private PlayableItem mCurrentAudioItem = null;
    private int mCurrentAudioPlaybackState = PlaybackStateCompat.STATE_NONE;

    private final MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mCurrentAudioPlaybackState = state != null ? state.getState() : PlaybackStateCompat.STATE_NONE;
            updateReadButton();
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mCurrentAudioItem = metadata != null ? BaseMediaBrowserService.getPlayer().getCurrentItem() : null;
            updateReadButton();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, FAZMediaBrowserService.class, this, mPlaybackCallback);
        if (isFinishing())
            return;

        mShareHelper = new HtmlShareHelper(this) {
            @Override
            public FAZHtmlArticle getArticle() {
                return getCurrentArticle();
            }

            @Override
            public String getGroupName() {
                return mGroup != null ? mGroup.getName() : null;
            }

            @Override
            public boolean isWoche() {
                return HtmlActivity.this.isWoche();
            }
        };

        // the article pages post these when their bookmark and share links are tapped
        EV.register("eventArticleActionBookmark", this);
        EV.register("eventArticleActionFacebook", this);
        EV.register("eventArticleActionTwitter", this);
        EV.register("eventArticleActionWhatsApp", this);
        EV.register("eventArticleActionMail", this);
        // the pagers post the page or article selected
        EV.register(FAZHtmlInterface.EV_ITEM_SELECTED, this);
    }

    @Override
    protected ViewPager setupLayoutOnCreate() {
        setContentView(R.layout.comp_htmlreader_activity);

        mTopBar = findViewById(R.id.comp_htmlreader_top_bar);
        mTitleView = findViewById(R.id.comp_htmlreader_title);
        mTitleView.setText(getHtmlTitle().length() > 0 ? getHtmlTitle() : mDoc.getName());
        mOverview = findViewById(R.id.comp_htmlreader_overview);
        mReadButton = findViewById(R.id.comp_htmlreader_read);
        mReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readAloud(v);
            }
        });

        findViewById(R.id.comp_htmlreader_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutCloseReader(v);
            }
        });
        findViewById(R.id.comp_htmlreader_ressorts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRessorts(v);
            }
        });
        findViewById(R.id.comp_htmlreader_overview_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOverview.getVisibility() == View.VISIBLE)
                    hideMenu();
                else
                    showMenu();
            }
        });

        return (ViewPager) findViewById(R.id.htmlViewPager);
    }

    @Override
    protected HtmlInterface initHtmlInterface(Group group, Issue issue, String htmlPath) {
        return new FAZHtmlInterface(issue, this, htmlPath, TOC_XML_FILE_NAME);
    }

    /**
     * After loading, an article named by the opener (extraArticlePathToOpen: its id or path) is
     * opened over the pages.
     */
    @Override
    protected void onHtmlLoadingDone(boolean success) {
        super.onHtmlLoadingDone(success);
        if (!success) {
            finish();
            return;
        }
        String articleToOpen = getIntent().getStringExtra(EXTRA_ARTICLE_PATH_TO_OPEN);
        if (articleToOpen != null && articleToOpen.length() > 0) {
            FAZHtmlArticle article = findArticle(articleToOpen);
            if (article != null)
                gotoArticle(article);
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
    protected void onResume() {
        super.onResume();
        AudioActivityCompat.onResumeAudioActivity(this);
        if (getFAZHtmlInterface() != null)
            getFAZHtmlInterface().registerReceiver();
        mTimeTracker.startReading(getCurrentArticle());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getFAZHtmlInterface() != null)
            getFAZHtmlInterface().unregisterReceiver();
        mTimeTracker.stopReading();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        List<OnConfigurationChangedListener> listeners;
        synchronized (mConfigurationListeners) {
            listeners = new ArrayList<>(mConfigurationListeners);
        }
        for (OnConfigurationChangedListener l : listeners) {
            l.onConfigurationChanged(newConfig);
        }
    }

    public void addOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        synchronized (mConfigurationListeners) {
            mConfigurationListeners.add(listener);
        }
    }

    public void removeOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        synchronized (mConfigurationListeners) {
            mConfigurationListeners.remove(listener);
        }
    }

    /**
     * Darkens the web view where the issue supports dark mode (the "darkMode" extra that FAZIssueActionPolicy
     * sets) and the configuration is in night mode; from Q on, where web views take a force dark setting.
     */
    public void applyDarkMode(WebView webView, Configuration config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean night = (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            webView.getSettings().setForceDark(night && getIntent().getBooleanExtra("darkMode", false)
                    ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the article's native share picks an app (HtmlArticleAdapter.share)
        if (mShareHelper != null)
            mShareHelper.onActivityResult(requestCode, resultCode, data);
    }

    /****************************
     *
     * 	PAGES AND ARTICLES
     *
     ****************************/

    /**
     * The same index is handled once, unless mLastSelectedHpaIdx was lowered in between.
     */
    @Override
    public void onPageSelected(int pageIdx) {
        if (pageIdx == mLastSelectedHpaIdx)
            return;
        mLastSelectedHpaIdx = pageIdx;
        super.onPageSelected(pageIdx);
        transformTopBarMenu(mCurrentWebView, true, true);
    }

    /**
     * Links in pages and articles come here first. Once a view has loaded, links to the crossword
     * hosts open in the in-app web view, with the reader's sign-in added.
     *
     * @return true if the link was handled here.
     */
    public boolean handleUrl(String url, FAZHtmlPage page, FAZHtmlArticle article, boolean loaded) {
        if (url == null || !loaded)
            return false;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            FAZCrosswords crosswords = new FAZCrosswords();
            if (crosswords.isCrosswordUrl(url)) {
                showInappWebView(crosswords.crosswordsAuthenticatedUrl(url, mDoc), null, null, false);
                return true;
            }
        }
        return false;
    }

    /** The opener's JSON of the other issues of the same day, or null. */
    public String getOtherIssuesJson() {
        return getIntent().getStringExtra(EXTRA_OTHER_ISSUES_JSON);
    }

    /** True if this reader was opened from a related-article link of another HtmlActivity. */
    public boolean isRelatedArticleOpened(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_RELATED_ARTICLE, false);
    }

    public boolean isWoche() {
        return FAZUserIssuesPolicy.isWOCHE(mGroup);
    }

    /**
     * Whether an article's share link to the service can be offered: Facebook shares through its SDK,
     * Twitter through its app or the web, WhatsApp only through its app.
     */
    public boolean isServiceAvailable(String service) {
        if ("facebook".equals(service))
            return FacebookSdk.isInitialized();
        if ("twitter".equals(service))
            return true;
        if ("whatsapp".equals(service))
            return AppsUtil.isAppInstalled(this, "com.whatsapp");
        return false;
    }

    /** The pager shows another web view (its primary item). */
    public void postWebViewChanged(WebView webView) {
        mCurrentWebView = webView;
    }

    /**
     * Shows (scrolled up or at the top) or hides (scrolled down) the top bar; only the current web
     * view's scrolling counts.
     */
    public void transformTopBarMenu(WebView webView, boolean show, boolean animated) {
        if (mTopBar == null || (webView != null && mCurrentWebView != null && webView != mCurrentWebView))
            return;
        if (mOverview != null && mOverview.getVisibility() == View.VISIBLE)
            show = true;
        float y = show ? 0 : -mTopBar.getHeight();
        mTopBar.animate().cancel();
        if (animated) {
            mTopBar.animate().translationY(y).setDuration(ArticleTopBarTransitions.TOP_BAR_ANIM_TIME_IN_MS).start();
        } else {
            mTopBar.setTranslationY(y);
        }
    }

    /** A new article view starts with the top bar shown. */
    public void transformArticleTopBarMenu(WebView webView) {
        transformTopBarMenu(null, true, false);
    }

    /** Back to the issue's pages, at the given page. */
    public void gotoPage(FAZHtmlPage page) {
        if (page == null || mHtmlInterface == null || mHtmlInterface.getMainAdapter() == null)
            return;
        while (popPagerAdapter()) {
        }
        setPagerAdapter(mHtmlInterface.getMainAdapter(), page.getIdx());
    }

    /**
     * The pager set to its current index (an article pager pushed at 0, the pages popped back to 0) selects no
     * page: the reading time is handed the article shown whenever the pager's adapter changes.
     */
    @Override
    public void pushPagerAdapter(HtmlPagerAdapter adapter, int pageIndex) {
        super.pushPagerAdapter(adapter, pageIndex);
        onItemShown();
    }

    @Override
    public boolean popPagerAdapter(int pageIndex) {
        boolean popped = super.popPagerAdapter(pageIndex);
        onItemShown();
        return popped;
    }

    /** The page or article shown changed: its reading time starts, the read-aloud button follows it. */
    private void onItemShown() {
        mTimeTracker.startReading(getCurrentArticle());
        updateReadButton();
    }

    /** Opens the article in an article pager over the pages (back returns to them). */
    public void gotoArticle(FAZHtmlArticle article) {
        FAZHtmlInterface hi = getFAZHtmlInterface();
        if (article == null || hi == null || hi.getPages() == null)
            return;
        while (popPagerAdapter()) {
        }
        HtmlArticleAdapter adapter = new HtmlArticleAdapter(hi, article.getPage(), hi.getPages());
        int idx = adapter.getSelectedPageFirstArticleOffset() + article.getPage().getArticles().indexOf(article);
        pushPagerAdapter(adapter, Math.max(idx, 0));
    }

    /** Hides the overview. */
    public void hideMenu() {
        if (mOverview != null)
            mOverview.setVisibility(View.GONE);
    }

    private void showMenu() {
        FAZHtmlInterface hi = getFAZHtmlInterface();
        if (hi == null || hi.getPages() == null)
            return;
        if (mOverview.getAdapter() == null)
            mOverview.setAdapter(new HtmlOverviewAdapter(this, hi.getPages()));
        mOverview.setVisibility(View.VISIBLE);
        transformTopBarMenu(null, true, true);
    }

    /** The ressort picker: the first page of each page title, in page order. */
    private void showRessorts(View anchor) {
        FAZHtmlInterface hi = getFAZHtmlInterface();
        if (hi == null || hi.getPages() == null)
            return;
        List<RessortItem> ressorts = new ArrayList<>();
        Set<String> titles = new HashSet<>();
        for (FAZHtmlPage page : hi.getPages()) {
            if (page.isAdvertPage() || page.getTitle() == null || page.getTitle().length() == 0)
                continue;
            if (titles.add(page.getTitle()))
                ressorts.add(new RessortItem(page));
        }
        HtmlResortsListFragment picker = new HtmlResortsListFragment();
        picker.setRessorts(ressorts);
        picker.setClickListener(new HtmlResortsListFragment.ResortClickListener() {
            @Override
            public void onClick(RessortItem resort) {
                hideMenu();
                gotoPage(resort.ressort);
            }
        });
        picker.setAnchorView(anchor);
        picker.show(getSupportFragmentManager(), RESSORTS_FRAGMENT_TAG);
    }

    @Override
    public boolean overlayHandleBackPressed() {
        if (mCustomView != null) {
            onHideCustomView();
            return true;
        }
        if (mOverview != null && mOverview.getVisibility() == View.VISIBLE) {
            hideMenu();
            return true;
        }
        return false;
    }

    private FAZHtmlInterface getFAZHtmlInterface() {
        return (FAZHtmlInterface) mHtmlInterface;
    }

    /** The article shown by the current article pager, or null over the pages. */
    private FAZHtmlArticle getCurrentArticle() {
        HtmlPagerAdapter adapter = mPager != null ? getCurrentHtmlPagerAdapter() : null;
        if (adapter instanceof HtmlArticleAdapter)
            return ((HtmlArticleAdapter) adapter).getCurrArticle();
        return null;
    }

    private FAZHtmlArticle findArticle(String idOrPath) {
        FAZHtmlInterface hi = getFAZHtmlInterface();
        if (hi == null)
            return null;
        FAZHtmlArticle article = hi.getArticle(idOrPath);
        if (article != null || hi.getPages() == null)
            return article;
        for (FAZHtmlPage page : hi.getPages()) {
            for (FAZHtmlArticle a : page.getArticles()) {
                if (a.getPath() != null && a.getPath().length() > 0 && (a.getPath().equals(idOrPath) || idOrPath.endsWith(a.getPath())))
                    return a;
            }
        }
        return null;
    }

    /****************************
     *
     * 	READ ALOUD (P4PAudioContentReceived, AudioActivityCompatListener)
     *
     ****************************/

    /** The issue's audio items, as the media service lists them. */
    @Override
    public void onContentReceived(List<P4PAudioItem> items) {
        mAudioItems = items;
        updateReadButton();
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        mPlaybackCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
        mPlaybackCallback.onMetadataChanged(mediaController.getMetadata());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
    }

    /**
     * Shown for an article whose adapter enables speech and that an audio item names; while that item plays the
     * button is activated (a tap pauses), else it carries the item (a tap plays the issue's items from it).
     */
    private void updateReadButton() {
        if (mReadButton == null)
            return;
        FAZHtmlArticle article = getCurrentArticle();
        HtmlPagerAdapter adapter = article != null ? getCurrentHtmlPagerAdapter() : null;
        P4PAudioItem found = null;
        if (mAudioItems != null && adapter != null && adapter.speechEnabled(adapter.getCurrPageIdx())) {
            for (P4PAudioItem item : mAudioItems) {
                if (item.hasArticleId(article.getId())) {
                    found = item;
                    break;
                }
            }
        }
        boolean playing = found != null && mCurrentAudioItem instanceof P4PAudioItem
                && found.hasArticleId(((P4PAudioItem) mCurrentAudioItem).getGuid())
                && mCurrentAudioPlaybackState == PlaybackStateCompat.STATE_PLAYING;
        mReadButton.setVisibility(found != null ? View.VISIBLE : View.GONE);
        mReadButton.setActivated(playing);
        mReadButton.setTag(playing ? null : found);
    }

    private void readAloud(View button) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller == null)
            return;
        if (button.getTag() instanceof P4PAudioItem) {
            Bundle args = BaseMediaBrowserService.createPlaybackBundle(mAudioItems, -2L);
            args.putBoolean("playback_autoplay", true);
            controller.getTransportControls().playFromMediaId(((P4PAudioItem) button.getTag()).getGuid(), args);
        } else {
            controller.getTransportControls().pause();
        }
        FAZTrackingManager.get().trackTTSAction();
    }

    /****************************
     *
     * 	WEB VIEWS' CHROME (P4PWebChromeClient.ActivityCallback)
     *
     ****************************/

    /** A page opens a new window: handled as a link of a loaded view, else it goes to the browser. */
    @Override
    public boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView view, String url) {
        return handleUrl(url, null, null, true);
    }

    /** A page's video goes full screen: its view covers the window until hidden or back. */
    @Override
    public void onShowCustomView(View fullscreenView, WebChromeClient.CustomViewCallback callback) {
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = fullscreenView;
        mCustomViewCallback = callback;
        ((ViewGroup) getWindow().getDecorView()).addView(fullscreenView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null)
            return;
        ((ViewGroup) getWindow().getDecorView()).removeView(mCustomView);
        mCustomView = null;
        if (mCustomViewCallback != null)
            mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;
    }

    /****************************
     *
     * 	EVENTS
     *
     ****************************/

    /**
     * The article links' bookmark and share actions, for the article they were tapped in, and the item
     * selected (the reading time of the article). Stays registered while the activity lives.
     */
    @Override
    public boolean uiEvent(String pEvName, Object pData) {
        if (isDestroyed())
            return false;
        if (FAZHtmlInterface.EV_ITEM_SELECTED.equals(pEvName)) {
            onItemShown();
            return true;
        }
        if (!canHandleUIEvent() || !(pData instanceof FAZHtmlArticle))
            return true;
        FAZHtmlArticle article = (FAZHtmlArticle) pData;
        switch (pEvName) {
            case "eventArticleActionBookmark": {
                HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
                if (adapter instanceof HtmlArticleAdapter) {
                    int idx = adapter.getCurrPageIdx();
                    adapter.setBookmark(idx, !adapter.isBookmarked(idx));
                }
                break;
            }
            case "eventArticleActionFacebook":
                mShareHelper.shareToFacebook(article);
                break;
            case "eventArticleActionTwitter":
                mShareHelper.shareToTwitter(article);
                break;
            case "eventArticleActionWhatsApp":
                mShareHelper.shareToWhatsApp(article);
                break;
            case "eventArticleActionMail":
                mShareHelper.shareToMail(article);
                break;
        }
        return true;
    }

    /****************************
     *
     * 	POPUPS (BaseActivityPopupProvider, as BaseActivity shows them)
     *
     ****************************/

    @Override
    public void showInappWebView(String url, final String screenName, final String trackingScreenName, final boolean stylePopup) {
        if (url == null)
            return;

        WebViewDialogFragment dialog = new WebViewDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putString("argUrl", url);
        arguments.putBoolean(BaseDialogFragment.ARG_STYLE_POPUP, stylePopup);
        if (screenName != null)
            arguments.putString("argScreenName", screenName);
        if (trackingScreenName != null && trackingScreenName.length() > 0) {
            arguments.putString("argTrackingScreenName", trackingScreenName);
        } else {
            arguments.putString("argTrackingScreenName", "Webview");
        }
        dialog.setArguments(arguments);

        dialog.show(getSupportFragmentManager(), MODAL_POPUP_FRAGMENT_TAG);
    }

    @Override
    public void showAlertPopupFragment(String title, String subtitle) {
        Bundle args = new Bundle();
        if (title != null)
            args.putString("argTitle", title);
        if (subtitle != null)
            args.putString("argSubtitle", subtitle);
        AlertPopupFragment alert = new AlertPopupFragment();
        alert.setArguments(args);
        alert.show(getSupportFragmentManager(), MODAL_POPUP_FRAGMENT_TAG);
    }

    @Override
    public void showAlertPopupWithLinksFragment(String title, String subtitle) {
        Bundle args = new Bundle();
        if (title != null)
            args.putString("argTitle", title);
        if (subtitle != null)
            args.putString("argSubtitle", subtitle);
        AlertWithLinksPopupFragment alert = new AlertWithLinksPopupFragment();
        alert.setArguments(args);
        alert.show(getSupportFragmentManager(), MODAL_POPUP_FRAGMENT_TAG);
    }

    @Override
    public void showLoginFragment(boolean fromBuy) {
        LoginFragment fragment = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_FROM_BUY_SCREEN", fromBuy);
        fragment.setArguments(bundle);
        fragment.show(getSupportFragmentManager(), MODAL_POPUP_FRAGMENT_TAG);
    }

    @Override
    public void showMissingIssueDownloadPopupFragment(Issue issue, String articleId, int pageId, boolean autoOpen) {
        if (issue == null) return;
        MissingIssueDownloadPopup fragment = new MissingIssueDownloadPopup();
        Bundle args = new Bundle();
        args.putInt("documentId", issue.getId());
        if (articleId != null) args.putString("articleId", articleId);
        args.putInt("pageId", pageId);
        args.putBoolean("autoOpenIssue", autoOpen);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), MODAL_POPUP_FRAGMENT_TAG);
    }
}
