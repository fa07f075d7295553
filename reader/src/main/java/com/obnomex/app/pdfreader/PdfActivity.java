/*
 * Runs the reader screen on top of the base reader activity. It wires a top bar with back, search,
 * share, thumbnail and bookmark buttons, a sliding thumbnail overlay, and immersive flags that
 * hide the bars while a custom ad page shows. Once the PDF loads it builds per-page ressort
 * titles, which thumbnails and share subjects read. The base class builds page lists for each
 * orientation, and processPagesForAds inserts ad pages into them from a JSON definition chosen by
 * issue group. Loaded adverts are cached by ad unit id, and failed units are recorded and their
 * pages removed.
 */
package com.obnomex.app.pdfreader;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.audio.FAZMediaBrowserService;
import com.obnomex.app.model.AdManager;
import com.obnomex.app.model.AdsDefJson;
import com.obnomex.app.model.ArticleHelper;
import com.obnomex.app.model.ShareHelper;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BackPressHandler;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.tracking.PdfMediaGestureTracker;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.components.PPDProgressController;
import com.obnomex.pdf.components.PdfBookmarkController;
import com.obnomex.pdf.components.PdfShareController;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.gui.PdfPageThumbAdapter;
import com.obnomex.pdf.gui.PdfPageThumbViewHolder;
import com.obnomex.util.SimpleGMTDateFormat;
import com.obnomex.util.TextUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PdfActivity extends PdfReaderActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, AdManager.GAdvertCallback {

    /**
     * Intent extra; when false the search button is hidden. Defaults to true.
     */
    public static final String EXTRA_SEARCH_SUPPORTED = "EXTRA_SEARCH_SUPPORTED";
    /**
     * Intent extra; on tablets, true labels the back button with the app name instead of the
     * overview string.
     */
    public static final String EXTRA_FROM_KIOSK = "EXTRA_FROM_KIOSK";
    /**
     * Tag looked up on back press so a search popup fragment can consume it.
     */
    public static final String SEARCH_POPUP_FRAGMENT_TAG = "search";
    private ViewGroup mTopBarContainer;
    private View mBackBtn;
    private View mSearchBtn;
    private View mShareBtn;
    private View mThumbsBtn;
    private View mBookmarkBtn;
    protected View mMainView;
    private View mLoadingView;

    private RecyclerView mThumbRecyclerView;
    private View mThumbsOverlayLayout;
    private View mThumbsRecyclerLayout;

    private ThumbAdapter mThumbAdapter;
    private TextView mTitleTextView;
    private Issue mIssue;

    /**
     * Set by onPdfLoadingFinished. It gates showOverlay and the enabled state of the toolbar
     * buttons rebuilt in onConfigurationChanged.
     */
    private boolean mIsPdfLoaded = false;

    /**
     * Keyed by logical page index, filled by loadPageTitles. Only the first page of each run of
     * equal ressorts has an entry.
     */
    private SparseArray<String> mPageTitles = new SparseArray<>();
    /**
     * True while an ad page is selected; it makes hideOverlay hide the top bar as well.
     */
    private boolean mCustomPageShowed = false;
    /**
     * Makes the in-app message trigger in sendPageEvents fire at most once per activity instance.
     */
    private boolean mSentInAppMessage = false;
    /**
     * Logical pages tracked last. Null forces the next sendPageEvents call to track again, which
     * onPause relies on.
     */
    private int[] lastShowedPages = null;

    /* Ressort names */
    public static final String MAGAZIN_RESSORT = "MAGAZIN";
    public static final String FAQ_RESSORT = "FAQ";
    public static final String RHEIN_MAIN_RESSORT = "RHEIN-MAIN ZEITUNG";
    public static final String METROPOL_RESSORT = "METROPOL";
    public static final String WOCHE_RESSORT = "WOCHE";

    /* Asset file names of the ad configurations per group */
    public static final String FAS_AD_DEF_FILE_PLIST = "FAS-PageAds.json";
    public static final String FAZ_AD_DEF_FILE_PLIST = "FAZ-PageAds.json";
    public static final String MAGAZIN_AD_DEF_FILE_PLIST = "MAGAZIN-PageAds.json";
    public static final String FAQ_AD_DEF_FILE_PLIST = "FAQ-PageAds.json";
    public static final String METROPOL_AD_DEF_FILE_PLIST = "METROPOL-PageAds.json";
    public static final String WOCHE_AD_DEF_FILE_PLIST = "WOCHE-PageAds.json";

    // Maximum number of loaded ads kept in the cache
    public static final int MAX_LOADED_PAGE_ADS = 6;
    /**
     * Parsed ad definition for the current issue group; while null, processPagesForAds inserts no
     * ad pages.
     */
    protected AdsDefJson mAds;
    /**
     * Loaded adverts by ad unit id. Removal or eviction releases the advert's resources through
     * AdvertCache.entryRemoved.
     */
    LruCache<String, AdManager.GAdvert> mLoadedAdsCache = new AdvertCache();
    /**
     * Ad unit ids that failed to load; processPagesForAds skips them. Only onNewIntent clears the
     * list.
     */
    List<String> mMissingAds = new ArrayList<>();
    /**
     * Ad page per ad unit id, recorded when its fragment is created, so the page of a failed unit
     * can be removed.
     */
    Map<String, PdfViewPage> mAdPages = new HashMap<>();

    /**
     * Returns an upper-case {main, sub} ressort pair for a raw page, or null. Fixed groups always
     * get their own name twice. Otherwise the first article whose main ressort, or failing that
     * its sub ressort, is in possibleRessorts wins, and the missing part becomes "". If no article
     * matches, the previous page is tried, down to page 0. Example: page 7 has no match and page 6
     * has main "Sport", sub "Fussball" with "SPORT" listed → {"SPORT", "FUSSBALL"}.
     */
    private String[] getRessort(PdfMedia pdf, int pageIdx, List<String> possibleRessorts) {
        if (FAZUserIssuesPolicy.isMagazin(mIssue.getGroup())) {
            return new String[]{MAGAZIN_RESSORT, MAGAZIN_RESSORT};
        } else if (FAZUserIssuesPolicy.isWOCHE(mIssue.getGroup())) {
            return new String[]{WOCHE_RESSORT, WOCHE_RESSORT};
        } else if (FAZUserIssuesPolicy.isFAQ(mIssue.getGroup())) {
            return new String[]{FAQ_RESSORT, FAQ_RESSORT};
        } else if (FAZUserIssuesPolicy.isMetropol(mIssue.getGroup())) {
            return new String[]{METROPOL_RESSORT, METROPOL_RESSORT};
        } else if (pdf == null) {
            return null;
        } else {
            List<PdfMedia.PdfMediaItem> items = pdf.getMediaForPage(pageIdx);

            if (items != null) {
                for (PdfMedia.PdfMediaItem item : items) {
                    if (item instanceof PdfMedia.PdfArticleJson) {
                        PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) item;

                        String mainRessort = ArticleHelper.getMainCategory(article);
                        String ressort = ArticleHelper.getCategory(article);

                        // An article in this main ressort uses that name as its sub ressort too,
                        // so its ads are looked up under it.
                        if (mainRessort != null && mainRessort.equalsIgnoreCase(RHEIN_MAIN_RESSORT)) {
                            ressort = RHEIN_MAIN_RESSORT;
                        }

                        // The main ressort takes priority; the sub ressort only counts when the
                        // main one is not listed.
                        if (mainRessort != null && mainRessort.length() > 0 && possibleRessorts != null && possibleRessorts.contains(mainRessort.toUpperCase(Locale.GERMAN))) {
                            return new String[]{mainRessort.toUpperCase(Locale.GERMAN), (ressort != null) ? ressort.toUpperCase(Locale.GERMAN) : ""};
                        } else if (ressort != null && ressort.length() > 0 && possibleRessorts != null && possibleRessorts.contains(ressort.toUpperCase(Locale.GERMAN))) {
                            return new String[]{(mainRessort != null) ? mainRessort.toUpperCase(Locale.GERMAN) : "", ressort.toUpperCase(Locale.GERMAN)};
                        }
                    }
                }
            }

            // Each call steps back one page, so the recursion depth is at most pageIdx.
            if (pageIdx >= 1) {
                return getRessort(pdf, pageIdx - 1, possibleRessorts);
            }

            return null;
        }
    }

    /**
     * Returns the first page index whose ressort matches any tag of an ad definition; that page
     * counts as page 1 for the tag's ad page numbers. It returns -1 when the tags are empty, pdf
     * is null or nothing matches. A fixed group starts at 0 when the first tag is its own name.
     * useFirstRessort compares main ressorts instead of sub ressorts, matching the part of
     * getRessort's pair that found the ads.
     */
    private int getStartingIndexForRessort(PdfMedia pdf, List<String> adsRessorts, boolean useFirstRessort, int pageCount) {
        if (adsRessorts != null && adsRessorts.size() != 0) {
            if (FAZUserIssuesPolicy.isMagazin(mIssue.getGroup()) && adsRessorts.get(0).equalsIgnoreCase(MAGAZIN_RESSORT)) {
                return 0;
            } else if (FAZUserIssuesPolicy.isWOCHE(mIssue.getGroup()) && adsRessorts.get(0).equalsIgnoreCase(WOCHE_RESSORT)) {
                return 0;
            } else if (FAZUserIssuesPolicy.isFAQ(mIssue.getGroup()) && adsRessorts.get(0).equalsIgnoreCase(FAQ_RESSORT)) {
                return 0;
            } else if (FAZUserIssuesPolicy.isMetropol(mIssue.getGroup()) && adsRessorts.get(0).equalsIgnoreCase(METROPOL_RESSORT)) {
                return 0;
            } else if (pdf == null) {
                return -1;
            } else {
                for (int i = 0; i < pageCount; ++i) {
                    List<PdfMedia.PdfMediaItem> items = pdf.getMediaForPage(i);

                    if (items != null) {
                        for (PdfMedia.PdfMediaItem item : items) {
                            if (item instanceof PdfMedia.PdfArticleJson) {
                                PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) item;

                                String ressort = useFirstRessort ? ArticleHelper.getMainCategory(article) : ArticleHelper.getCategory(article);
                                if (ressort != null && ressort.length() > 0) {
                                    for (String adRessort : adsRessorts) {
                                        if (ressort.equalsIgnoreCase(adRessort)) {
                                            return i;
                                        }
                                    }
                                    // Only the first article with a non-empty ressort decides for
                                    // a page; later articles on that page are not checked.
                                    break;
                                }
                            }
                        }
                    }
                }
                return -1;
            }
        } else {
            return -1;
        }
    }


    /**
     * Hides the bar but keeps its layout space, and adds the low-profile and sticky immersive
     * flags to the existing flags.
     */
    private void hideTopbar() {
        mTopBarContainer.setVisibility(View.INVISIBLE);
        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Reverses hideTopbar by clearing only those two flags, so the layout flags set in
     * setupLayoutOnCreate stay.
     */
    private void showTopbar() {
        mTopBarContainer.setVisibility(View.VISIBLE);
        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        uiOptions &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
        uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Picks the ad definition asset by issue group, with the first matching test winning, and
     * parses it into mAds. Smartphones use a variant, e.g. "MAGAZIN-PageAds.json" becomes
     * "MAGAZIN-PageAds-phone.json". With no issue, no matching group or an unreadable asset, mAds
     * is left as it was.
     */
    private void loadAds() {
        if (mIssue != null) {
            String assetFileName = null;
            if (FAZUserIssuesPolicy.isFAS(mIssue.getGroup())) {
                assetFileName = FAS_AD_DEF_FILE_PLIST;
            } else if (FAZUserIssuesPolicy.isFAZ(mIssue.getGroup())) {
                assetFileName = FAZ_AD_DEF_FILE_PLIST;
            } else if (FAZUserIssuesPolicy.isMagazin(mIssue.getGroup())) {
                assetFileName = MAGAZIN_AD_DEF_FILE_PLIST;
            } else if (FAZUserIssuesPolicy.isWOCHE(mIssue.getGroup())) {
                assetFileName = WOCHE_AD_DEF_FILE_PLIST;
            } else if (FAZUserIssuesPolicy.isFAQ(mIssue.getGroup())) {
                assetFileName = FAQ_AD_DEF_FILE_PLIST;
            } else if (FAZUserIssuesPolicy.isMetropol(mIssue.getGroup())) {
                assetFileName = METROPOL_AD_DEF_FILE_PLIST;
            }

            if (assetFileName != null && isSmartphoneUi()) {
                assetFileName = assetFileName.replace(".json", "-phone.json");
            }

            if (assetFileName != null) {
                String json = TextUtils.loadTextAsset(this, assetFileName);
                if (json != null) {
                    mAds = AdsDefJson.fromJsonString(json);
                }
            }
        }
    }

    @Override
    protected void setupLayoutOnCreate() {
        // Builds the layout and wires its listeners. Search, share, thumbnail and bookmark buttons
        // stay disabled until onPdfLoadingFinished reports success.
        this.setContentView(R.layout.pdf_layout);
        mMainView = findViewById(R.id.reader_main_layout);
        if (mMainView != null) {
            // Each child of the main layout receives the full insets; see ContentInsetsListener.
            mMainView.setOnApplyWindowInsetsListener(new ContentInsetsListener());
        }

        mPager = findViewById(R.id.viewpager);
        mPager.addOnPageChangeListener(this);
        mPager.setOnApplyWindowInsetsListener(new PagerInsetsListener());

        mTopBarContainer = findViewById(R.id.topbar_layout);

        mBackBtn = findViewById(R.id.btn_back);
        mBackBtn.setOnClickListener(this);

        mSearchBtn = findViewById(R.id.btn_search);
        mSearchBtn.setOnClickListener(this);
        mSearchBtn.setEnabled(false);

        mShareBtn = findViewById(R.id.btn_share);
        mShareBtn.setOnClickListener(this);
        mShareBtn.setEnabled(false);

        mThumbsBtn = findViewById(R.id.btn_thumbs);
        mThumbsBtn.setOnClickListener(this);
        mThumbsBtn.setEnabled(false);

        mBookmarkBtn = findViewById(R.id.btn_bookmark);
        mBookmarkBtn.setOnClickListener(this);
        mBookmarkBtn.setEnabled(false);

        mLoadingView = findViewById(R.id.loading_laout);

        mTitleTextView = findViewById(R.id.title_txt);

        mThumbsOverlayLayout = findViewById(R.id.thumbnails_overlay_layout);
        mThumbsOverlayLayout.setOnClickListener(this);

        mThumbsRecyclerLayout = findViewById(R.id.thumbnails_recycler_layout);

        mThumbRecyclerView = findViewById(R.id.thumbnails_recycler);

        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        // Lets content lay out behind the system bars, with insets that stay stable while the bars
        // hide and show.
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        // On tablets the back button shows the app name when the intent marks a kiosk launch, and
        // the overview string otherwise.
        if (this.mBackBtn != null && this.mBackBtn instanceof Button && this.isTabletUi()) {
            Button btn = (Button) this.mBackBtn;
            if (getIntent().getBooleanExtra(EXTRA_FROM_KIOSK, false)) {
                btn.setText(R.string.app_name);
            } else {
                btn.setText(R.string.uebersicht);
            }
        }

        if (mSearchBtn != null) {
            boolean searchSupported = getIntent().getBooleanExtra(EXTRA_SEARCH_SUPPORTED, true);
            mSearchBtn.setVisibility(searchSupported ? View.VISIBLE : View.GONE);
        }

        // Runs last; processPagesForAds inserts no ad pages while mAds is null.
        loadAds();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Connects the audio media browser service to this activity; the start, resume and stop
        // hooks below belong to it.
        AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, FAZMediaBrowserService.class);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Re-dispatches insets after resume so the pager's children receive the current bar state.
        ViewCompat.requestApplyInsets(mPager);
    }

    @Override
    public void onBackPressed() {
        // A search popup fragment that handles back presses gets the first chance to consume the
        // press.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SEARCH_POPUP_FRAGMENT_TAG);
        if (fragment instanceof BackPressHandler && ((BackPressHandler) fragment).handleBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            // Ignores further back taps while the reader is already closing.
            if (this.mIsClosing.get()) {
                return;
            }
            finish();
        } else if (v == mSearchBtn) {
            Intent intent = new Intent(this, ReaderSearchActivity.class);
            intent.putExtra("ARG_DOCUMENT_ID", getIssueId());
            intent.putExtra("ARG_OPENED_FROM_READER", true);
            startActivity(intent);

            FAZTrackingManager.get().trackOpenSearchFromReader();
        } else if (v == mBookmarkBtn) {
            PdfBookmarkController bookmarkController = getBookmarkController();
            if (bookmarkController != null) {
                // Bookmarks cover every visible raw page at once; tracking reports only the first
                // of them.
                int[] pages = getCurrRawPageIdx();

                if (bookmarkController.hasBookmark(pages)) {
                    bookmarkController.unsetBookmark(pages);

                    FAZTrackingManager.get().trackBookmarkPdf(mIssue, getPdfMedia(), pages[0], false);
                } else {
                    bookmarkController.setBookmark(pages);

                    FAZTrackingManager.get().trackBookmarkPdf(mIssue, getPdfMedia(), pages[0], true);
                }

                // Refreshes the thumbnails and the bookmark button's activated state.
                this.refreshOverlayState();
            }
        } else if (v == mThumbsBtn || v == mThumbsOverlayLayout) {
            if (this.isOverlayShown()) {
                hideOverlay(true);
            } else {
                showOverlay(true);

                FAZTrackingManager.get().trackPreviewOfIssue(mIssue);
            }
        } else if (v == mShareBtn) {
            if (getShareController() != null) {
                getShareController().sharePage(getCurrRawPageIdx());
            }

            FAZTrackingManager.get().trackSharePdf(mIssue, getPdfMedia(), getCurrRawPageIdx()[0], ShareHelper.ShareTo.ShareToNative);
        }
    }

    @Override
    public void notifyOverlayDataSetChanged() {
    }

    @Override
    public boolean isSmartphoneUi() {
        return getResources().getBoolean(R.bool.com_obnomex_plf_smartphone_ui);
    }

    @Override
    public boolean isTabletUi() {
        return !this.isSmartphoneUi();
    }

    /**
     * True when config_largeTablet2 is at least config_largeTablet. Both are resource integers, so
     * the result depends on which qualified resources match the device.
     */
    public boolean isLargeTabletUi() {
        int small = this.getResources().getInteger(R.integer.config_largeTablet);
        int large = this.getResources().getInteger(R.integer.config_largeTablet2);
        return large >= small;
    }

    @Override
    public boolean isOverlayShown() {
        // The overlay counts as shown until the end action of an animated hide sets it invisible.
        return mThumbsOverlayLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {}

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * While scrolling, the page more than half in view is checked; a custom page hides the top bar
     * and overlay, and any other page shows the bar. Example: position 3 with offset 0.7 → page 4
     * is checked.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int idx = position;

        if (positionOffset > 0.5f) {
            idx++;
        }

        boolean layoutChanged = false;

        // Past the last page idx can reach mPages.size(), which skips the check.
        if (mPages != null && mPages.size() > idx) {
            // Check if we have a custom page and hide the ui bars
            if (mPages.get(idx).isCustomPage()) {
                // layoutChanged is true only when the bar's visibility actually flips, so insets
                // are not re-requested on every scroll step.
                layoutChanged = mTopBarContainer.getVisibility() == View.VISIBLE;

                hideTopbar();
                hideOverlay(false);
            } else {
                layoutChanged = mTopBarContainer.getVisibility() == View.INVISIBLE;
                showTopbar();
            }
        }

        if (layoutChanged) {
            ViewCompat.requestApplyInsets(mPager);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    protected void onPdfPageSelected(PdfViewPageFragment pdfPage, int logicalPageIdx, int[] currentLogicalPageIdx, int[] currentRawPageIdx, int[] currentVisibleRawIdx) {
        this.refreshOverlayState();
        showTopbar();
        // Cleared so later hideOverlay calls leave the top bar visible on normal pages.
        mCustomPageShowed = false;

        ViewCompat.requestApplyInsets(mPager);

        // Tracks page views only when the visible logical pages differ from the last tracked ones.
        sendPageEvents(currentLogicalPageIdx);
    }

    @Override
    protected void onCustomPageSelected(PageFragment pageFragment, int pageIdx) {
        // An ad page records an impression each time it is selected.
        if (pageFragment instanceof GoogleAdPageFragment) {
            ((GoogleAdPageFragment) pageFragment).recordImpression();
        }

        // Set before hideOverlay so that call also hides the top bar.
        mCustomPageShowed = true;
        hideOverlay(true);

        ViewCompat.requestApplyInsets(mPager);
    }

    @Override
    protected void onPdfLoadingFinished(boolean success) {
        // On failure the reader finishes. On success the buttons are enabled and page titles are
        // built from the media data.
        super.onPdfLoadingFinished(success);
        mIsPdfLoaded = success;
        mLoadingView.setVisibility(View.INVISIBLE);

        if (mThumbAdapter != null) {
            mThumbAdapter.notifyDataSetChanged();
        }

        if (success) {
            mSearchBtn.setEnabled(true);
            mShareBtn.setEnabled(true);
            mBookmarkBtn.setEnabled(true);
            mThumbsBtn.setEnabled(true);

            loadPageTitles(getPdfMedia());
        } else {
            finish();
        }
    }

    /**
     * Fills mPageTitles from the raw pages. Page 0 gets the cover title, and every other page gets
     * the HTML-stripped main ressort of its first article that has one. A title is stored under
     * all logical indices of a raw page only when it differs, ignoring case, from the last one
     * stored. Example: raw pages 1–3 all "Sport" → only page 1 gets "Sport". Pages without a
     * ressort do not break a run.
     */
    private void loadPageTitles(PdfMedia pdf) {
        mPageTitles.clear();
        if (pdf
                != null) {
            String lastRessort = null;

            for (int i = 0; i < this.getAllPdfRawPages().length; ++i) {
                PdfRawPage page = this.getAllPdfRawPages()[i];
                String ressort = null;

                if (i == 0) { // Cover page
                    ressort = getString(R.string.titelseite);
                } else {
                    List<PdfMedia.PdfMediaItem> items = pdf.getMediaForPage(page.getIdx());

                    if (items != null && items.size() > 0) {
                        for (PdfMedia.PdfMediaItem item : items) {
                            if (item instanceof PdfMedia.PdfArticleJson) {
                                ressort = ArticleHelper.getMainCategory((PdfMedia.PdfArticleJson) item);
                                if (ressort != null && ressort.length() > 0) {
                                    ressort = Html.fromHtml(ressort).toString();
                                    break;
                                }

                            }
                        }
                    }

                }

                // Add ressort for current page if not empty and it is different than the ressort before
                if (ressort != null && !ressort.equalsIgnoreCase(lastRessort)) {
                    for (int logicalPageIdx : page.getLogicalPageIdx()) {
                        mPageTitles.put(logicalPageIdx, ressort);
                    }

                    lastRessort = ressort;
                }
            }
        }
    }

    /**
     * Creates the thumbnail adapter on the first call and schedules one extra refresh 3 seconds
     * later. That refresh is skipped when the activity is finishing or not resumed, and anything
     * it throws is caught and ignored. Later calls only refresh.
     */
    @Override
    protected void initOverlay() {
        if (this.mThumbAdapter == null) {
            this.mThumbAdapter = new ThumbAdapter(this);
            this.mThumbRecyclerView.setAdapter(this.mThumbAdapter);
            final Runnable run = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!PdfActivity.this.isFinishing() && PdfActivity.this.isResumedAux()) {
                            mThumbAdapter.notifyDataSetChanged();
                        }
                    } catch (Throwable e) {}
                }
            };
            mThumbRecyclerView.postDelayed(run, 3000);
        } else {
            mThumbAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshOverlayState() {
        if (this.mThumbAdapter != null) {
            this.mThumbAdapter.notifyDataSetChanged();
        }

        // If either the current pages or the controller is null, the bookmark button's state is
        // left unchanged.
        PdfBookmarkController bookmarkController = getBookmarkController();

        int[] pages = getCurrRawPageIdx();
        if (pages != null && bookmarkController != null) {
            if (bookmarkController.hasBookmark(pages)) {
                mBookmarkBtn.setActivated(true);
            } else {
                mBookmarkBtn.setActivated(false);
            }
        }
    }

    /**
     * Slides the thumbnail strip up by its measured height, then makes the overlay invisible. The
     * end action sets the final translation again, and the non-animated path sets it directly.
     * While an ad page is showing, the top bar is hidden too.
     */
    @Override
    public void hideOverlay(boolean animate) {
        if (mCustomPageShowed) {
            hideTopbar();
        }

        if (animate) {
            ViewCompat.animate(mThumbsRecyclerLayout).translationY(-mThumbsRecyclerLayout.getMeasuredHeight())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mThumbsRecyclerLayout.setTranslationY(-mThumbsRecyclerLayout.getMeasuredHeight());
                            mThumbsOverlayLayout.setVisibility(View.INVISIBLE);
                        }
                    });
        } else {
            mThumbsRecyclerLayout.setTranslationY(-mThumbsRecyclerLayout.getMeasuredHeight());
            mThumbsOverlayLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showOverlay(boolean animate) {
        // Does nothing until a PDF has loaded successfully.
        if (!mIsPdfLoaded) {
            return;
        }

        showTopbar();

        if (animate) {
            // The strip starts above its final place before it becomes visible, so it slides down
            // into view.
            mThumbsRecyclerLayout.setTranslationY(-mThumbsRecyclerLayout.getMeasuredHeight());
            mThumbsOverlayLayout.setVisibility(View.VISIBLE);
            ViewCompat.animate(mThumbsRecyclerLayout).translationY(0).withEndAction(new EmptyRunnable());
        } else {
            mThumbsOverlayLayout.setVisibility(View.VISIBLE);
            mThumbsRecyclerLayout.setTranslationY(0);
        }

        if (mThumbAdapter != null) {
            mThumbAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected PPDProgressController initPPDProgressController() {
        // The progress text passes the current index before the maximum: idx 3 of 12 fills
        // pages_number_of with 3, then 12.
        PPDProgressController ppdProgrssController = new PPDProgressController() {
            @Override
            protected String getProgressText(int maxIdx, int idx) {
                return getString(R.string.pages_number_of, idx, maxIdx);
            }
        };

        // Without the progress layout, the controller is returned with no views attached.
        View loadingLayout = findViewById(R.id.ppd_progress_layout);
        if (loadingLayout != null) {
            ppdProgrssController.addReaderLayout(loadingLayout, (ProgressBar) loadingLayout.findViewById(R.id.page_progressbar), (TextView) loadingLayout.findViewById(R.id.page_progress_txt));
        }
        return ppdProgrssController;
    }

    @Override
    protected PdfShareController initShareController(PdfLib pdfLib) {
        // Preview mode has no share controller. The subject joins the top-level group name, the
        // German-formatted release date and, when one is found, the current page's ressort,
        // searching back through earlier pages.
        if (!isPdfPreviewMode()) {
            return new PdfShareController(PdfActivity.this) {
                @Override
                protected String getSubject() {
                    if (mIssue == null) {
                        return null;
                    } else {
                        String titleGroupName = mIssue.getGroup().getParentGroupOrSelf().getName();

                        String dateFormatStr = "EEEE, dd. MMMM yyyy";
                        // The weekly group uses its own display name, and groups matching isFAS
                        // leave out the weekday.
                        if (FAZUserIssuesPolicy.isWOCHE(mIssue.getGroup())) {
                            titleGroupName = getString(R.string.die_woche_name);
                        }

                        if (FAZUserIssuesPolicy.isFAS(mIssue.getGroup())) {
                            dateFormatStr = "dd. MMMM yyyy";
                        }
                        DateFormat format = new SimpleGMTDateFormat(dateFormatStr, Locale.GERMAN);
                        String formattedDate = format.format(mIssue.getReleaseDateFull());

                        String ressort = formatThumbRessortText(getCurrLogicalPageIdx(), true);
                        if (ressort != null && ressort.length() > 0) {
                            return String.format(getString(R.string.share_group_issue_with_ressort), titleGroupName, formattedDate, ressort);
                        } else {
                            return String.format(getString(R.string.share_group_issue), titleGroupName, formattedDate);
                        }
                    }
                }
            };
        } else {
            return null;
        }
    }

    @Override
    protected List<PdfViewPage> pdfProcessPagesForLandscape(PdfLib pdfLib) {
        // Both orientations pass their base page list through processPagesForAds, so ad pages are
        // inserted again whenever the pages are rebuilt.
        return processPagesForAds(super.pdfProcessPagesForLandscape(pdfLib));
    }

    @Override
    protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfLib pdfLib) {
        return processPagesForAds(super.pdfProcessPagesForPortrait(pdfLib));
    }

    /**
     * Inserts ad pages into pages in place and returns that same list. For each raw page of each
     * view page it gets the ressort pair, looks up ads by the sub ressort and then the main one,
     * and finds where that ressort starts. An ad with 1-based page number n goes after the view
     * page that holds raw page start + n − 1. Example: the start is raw page 10 and the ad number
     * is 3 → the ad goes after the view page containing raw page 12. Ads of failed units are
     * skipped.
     */
    private List<PdfViewPage> processPagesForAds(List<PdfViewPage> pages) {
        PdfMedia pdf = this.getPdfMedia();
        if (pages != null && mAds != null) {
            // Loops over a copy because ad pages are inserted into pages during the loop.
            List<PdfViewPage> oPages = new ArrayList<PdfViewPage>(pages);
            int maxIdx = pages.size();

            // Ressorts that have ads
            List<String> possibleRessorts = mAds.getPossibleRessorts();

            // Running counter that gives each inserted ad page its own raw index.
            int customPageIdx = 0;
            for (PdfViewPage page : oPages) {
                int adCount = 0;

                // Look up the ressort of each raw page of this view page
                for (int i = 0; i < page.getRawPageIdx().length; ++i) {
                    int rawPage = page.getRawPageIdx()[i];
                    boolean firstRessortTag = false;
                    String[] ressorts = getRessort(pdf, rawPage, possibleRessorts);

                    if (ressorts != null) {
                        AdsDefJson.TagAds tagAds = mAds.getAdsForTag(ressorts[1]);
                        if (tagAds == null) {
                            tagAds = mAds.getAdsForTag(ressorts[0]);
                            // Records that ads were found by main ressort, so the start page is
                            // searched by main ressort too.
                            firstRessortTag = true;
                        }

                        if (tagAds != null) {
                            int startingIndex = getStartingIndexForRessort(pdf, tagAds.getTags(), firstRessortTag, maxIdx);
                            if (startingIndex > -1) {
                                for (AdsDefJson.AdData adData : tagAds.getAds()) {
                                    if ((adData.getPageNumber() - 1) + startingIndex == rawPage) {
                                        // The index is looked up again each time because earlier
                                        // insertions shift positions. adCount keeps several ads of
                                        // one view page in order after it, e.g. at idx+1 and
                                        // idx+2.
                                        int idx = pages.indexOf(page);
                                        if (idx > -1 && !mMissingAds.contains(adData.getAdUnitId())) {
                                            ++adCount;
                                            // The ad page takes the logical index that follows the
                                            // page it comes after.
                                            pages.add(idx + adCount, new PdfViewPage(page.getNextLogicalPageIdx(), new int[]{customPageIdx}, adData));
                                            customPageIdx++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

        return pages;
    }

    @Override
    public void onAdvertLoaded(final AdManager.GAdvert loadedAdvert) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.logAdEvent("AdManager", "AdListener onAdvertLoaded: " + loadedAdvert.getAdUnitId() + " add to cache");
                if (loadedAdvert != null && mLoadedAdsCache.get(loadedAdvert.getAdUnitId()) == null) {
                    mLoadedAdsCache.put(loadedAdvert.getAdUnitId(), loadedAdvert);
                }
            }
        });
    }

    @Override
    public void onAdvertNotAvailable(final AdManager.GAdvert unavailableAdvert) {
        AdManager.logAdEvent("AdManager", "AdListener onAdFailedToLoad: " + unavailableAdvert.getAdUnitId());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (unavailableAdvert != null) {
                    mMissingAds.add(unavailableAdvert.getAdUnitId());
                    mLoadedAdsCache.remove(unavailableAdvert.getAdUnitId());

                    PdfViewPage adPage = mAdPages.get(unavailableAdvert.getAdUnitId());
                    if (adPage != null) {
                        removePage(adPage);
                        notifyPagesDataChanged();
                    }
                }

                ViewCompat.requestApplyInsets(mPager);
            }
        });
    }

    /**
     * Returns the first stored title found for the given logical pages, checked in order. Without
     * goBack, each page is checked only by itself; with goBack, each page walks down to page 0
     * before the next page is tried. A negative index returns null. Example: titles at 0 and 4,
     * pages {6,7}: with goBack → the title of page 4; without → null.
     */
    public String formatThumbRessortText(int[] logicalPageIdx, final boolean goBackToFindRessort) {
        if (logicalPageIdx == null) {
            return null;
        }

        String ressort = null;

        outer_for:
        for (int idx : logicalPageIdx) {
            if (idx < 0) {
                return null;
            }

            while (idx >= 0) {
                String pageRessort = mPageTitles.get(idx);

                if (pageRessort != null && pageRessort.length() > 0) {
                    ressort = pageRessort;
                    break outer_for;
                }

                if (!goBackToFindRessort) {
                    break;
                } else {
                    idx--;
                }
            }
        }

        return ressort;
    }

    @Override
    protected PageFragment getCustomFragment(int pos, PdfViewPage customPage) {
        AdsDefJson.AdData data = (AdsDefJson.AdData) customPage.getCustomPageData();

        AdManager.GAdvert advert = mLoadedAdsCache.get(data.getAdUnitId());
        if (advert == null) {
            advert = AdManager.sharedManager().createAdvert(data.getAdUnitId(), mIssue);
        }

        // Remember the page of this ad unit
        mAdPages.put(data.getAdUnitId(), customPage);

        return new GoogleAdPageFragment(pos, customPage, advert);
    }

    /**
     * Supplies view holders that add a ressort title to each thumbnail.
     */
    private final class ThumbAdapter extends PdfPageThumbAdapter {

        ThumbAdapter(PdfReaderActivity activity) {
            super(activity);
        }

        @Override
        public PdfPageThumbViewHolder createPdfPageThumbViewHolder(View view) {
            return new ThumbViewHolder(view);
        }
    }

    private final class ThumbViewHolder extends PdfPageThumbViewHolder {

        TextView titleView;

        ThumbViewHolder(final View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.title);
            // Points the base class's current-page indicator at this layout's view.
            this.mCurrentIndicator = view.findViewById(R.id.thumb_current_indicator);
        }

        @Override
        public void setPage(final PdfRawPage page, PdfReaderActivity pdfActivity) {
            super.setPage(page, pdfActivity);
            // Without walking back, only pages that start a ressort run get a title; all other
            // thumbnails show empty text.
            final String ressort = formatThumbRessortText(page.getLogicalPageIdx(), false);

            titleView.setText(ressort);
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);

            // Tracks the tapped thumbnail with its shown title and its first logical page.
            FAZTrackingManager.get().trackPreviewClick(mIssue, titleView.getText().toString(), mPage.getLogicalPageIdx()[0]);
        }

    }

    /**
     * Reports one page view; callers pass 1-based page numbers.
     */
    private void sendPageEventForMedia(int page) {
        FAZTrackingManager.get().trackPdf(mIssue, getPdfMedia(), page);
    }

    /**
     * Tracks the first one or two pages, 1-based, only when the set of pages differs from the one
     * tracked last. Example: last {2,3} and now {2,3} → nothing; now {4,5} → pages 5 and 6 are
     * tracked. Once the first index is 1 or more, the in-app message fires a single time.
     */
    private void sendPageEvents(int[] pages) {
        if (pages == null) {
            return;
        }

        boolean differentPages = false;

        if (lastShowedPages == null || lastShowedPages.length != pages.length) {
            differentPages = true;
        } else {
            for (int i = 0; i < lastShowedPages.length; ++i) {
                if (pages[i] != lastShowedPages[i]) {
                    differentPages = true;
                    break;
                }
            }
        }

        if (differentPages) {
            sendPageEventForMedia(pages[0] + 1);
            if (pages.length > 1) {
                sendPageEventForMedia(pages[1] + 1);
            }

            lastShowedPages = Arrays.copyOf(pages, pages.length);
        }

        if (!mSentInAppMessage && pages.length > 0 && pages[0] >= 1) {
            FAZTrackingManager.get().triggerInAppMessage("secondimpression");
            mSentInAppMessage = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Evicting first releases every cached advert's resources before the base teardown runs.
        mLoadedAdsCache.evictAll();
        super.onDestroy();
        if (this.mThumbAdapter != null) {
            this.mThumbAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts with the thumbnails hidden, without animation.
        hideOverlay(false);

        if (mIssue != null) {
            if (isTabletUi()) {
                DateFormat format = new SimpleGMTDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN);
                mTitleTextView.setText(format.format(mIssue.getReleaseDateFull()));
            } else {
                DateFormat format = new SimpleGMTDateFormat("dd.MM.yyyy", Locale.GERMAN);
                mTitleTextView.setText(format.format(mIssue.getReleaseDateFull()));
            }
        } else {
            mTitleTextView.setText(null);
        }

        // onPause cleared lastShowedPages, so the current pages are tracked again.
        sendPageEvents(getCurrLogicalPageIdx());

        ViewCompat.requestApplyInsets(mMainView);
        AudioActivityCompat.onResumeAudioActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        lastShowedPages = null;
    }

    /**
     * Reloads only when the intent carries a different issue id, with -1 as the default. The old
     * library closes on a background executor, and the tile manager, library and media are
     * dropped. All ad state is reset before loadAds so the new issue's group picks the definition.
     * If loading cannot start, the reader finishes.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        FAZTrackingManager.get().onNewIntent(this, intent);

        // If new pdf is opened destroy old pdflib and load new one
        if (getIssueId() != intent.getIntExtra("PDF_ISSUE_ID", -1)) {
            // Reads the new issue first, because loadAds depends on mIssue.
            readPropertiesFromIntent(intent);

            if (mPdfLib != null) {
                PdfLibCloser libCloser = new PdfLibCloser(mPdfLib);
                App.get().getGeneralExecutor().execute(libCloser);
            }

            mTileManager.destroy();
            mTileManager = null;
            mPdfLib = null;
            mPdfMedia = null;

            if (mThumbAdapter != null) {
                mThumbAdapter.notifyDataSetChanged();
            }

            mMissingAds.clear();
            mAdPages.clear();
            // Releases the cached adverts of the previous issue.
            mLoadedAdsCache.evictAll();
            mAds = null;
            loadAds();

            mPPDProgressController = initPPDProgressController();
            if (!isPPDMode())
                mPPDProgressController.hideProgress();
            initOverlay();

            if (!firePdfLoadingStart()) {
                finish();
            }
        }
    }

    @Override
    protected void readPropertiesFromIntent(Intent intent) {
        super.readPropertiesFromIntent(intent);

        int issueId = getIssueId();
        if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
            mIssue = App.get().getState().getPdfPlaces().findDocumentById(issueId);
        }

        if (mIssue == null && App.get().getUserIssuesPolicy() != null && App.get().getUserIssuesPolicy().getUserIssuesModel() != null) {
            mIssue = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(issueId);
        }
    }

    @Override
    protected void writePropertiesToIntent(Intent intent) {
        super.writePropertiesToIntent(intent);

        // Passes the current intent's dark mode flag along, defaulting to false.
        intent.putExtra("darkMode", this.getIntent().getBooleanExtra("darkMode", false));
    }

    @Override
    protected void onUnload() {
        super.onUnload();
        if (mThumbAdapter != null) {
            mThumbAdapter.notifyDataSetChanged();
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
    public PdfMediaGestureTracker createPdfMediaGestureTracker() {
        return new PdfMediaArticleTracker(this);
    }

    @Override
    public boolean onPdfMediaClick(final List<PdfMedia.PdfMediaItem> pdfMediaItem) {
        // With AV articles disabled, the click is reported as handled without calling the base
        // handler.
        if (!FAZApp.get().getFAZUserIssuesPolicy().getAVArticlesEnabled()) {
            return true;
        }
        return super.onPdfMediaClick(pdfMediaItem);
    }

    /**
     * On a real orientation change with a loaded PDF, rebuilds the page list (ads included),
     * reattaches the adapter and restores the previous logical position, or the raw one if there
     * is none. The toolbar is then inflated again from R.layout.toolbar, and every button
     * reference, listener and enabled state is bound again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        if (mIsPortrait != portrait && mAdapter != null && mPages != null && mPages.size() > 0 && mPdfLib != null) {
            mIsPortrait = portrait;

            int[] logicalPageIdx = getCurrLogicalPageIdx();
            int[] rawPageIdx = getCurrRawPageIdx();

            if (mIsPortrait) {
                mPages = pdfProcessPagesForPortrait(mPdfLib);
            } else {
                mPages = pdfProcessPagesForLandscape(mPdfLib);
            }

            mPager.setAdapter(mAdapter);

            if (logicalPageIdx != null) {
                this.selectLogicalPageIdx(logicalPageIdx, false);
            } else if (rawPageIdx != null) {
                this.selectRawPageIdx(rawPageIdx, false);
            }
        }

        if (mTopBarContainer != null) {
            View viewToReplace = mTopBarContainer.findViewById(R.id.topbar_top);
            View newTopbar = LayoutInflater.from(this).inflate(R.layout.toolbar, mTopBarContainer, false);
            newTopbar.setId(R.id.topbar_top);
            // Inserting at the same child index keeps the new toolbar in the old one's place.
            int index =  mTopBarContainer.indexOfChild(viewToReplace);
            mTopBarContainer.removeView(viewToReplace);
            mTopBarContainer.addView(newTopbar, index);

            mBackBtn = findViewById(R.id.btn_back);
            mBackBtn.setOnClickListener(this);

            mSearchBtn = findViewById(R.id.btn_search);
            mSearchBtn.setOnClickListener(this);
            // Buttons stay disabled until a PDF has loaded, as in setupLayoutOnCreate.
            mSearchBtn.setEnabled(mIsPdfLoaded);

            mShareBtn = findViewById(R.id.btn_share);
            mShareBtn.setOnClickListener(this);
            mShareBtn.setEnabled(mIsPdfLoaded);

            mThumbsBtn = findViewById(R.id.btn_thumbs);
            mThumbsBtn.setOnClickListener(this);
            mThumbsBtn.setEnabled(mIsPdfLoaded);

            mBookmarkBtn = findViewById(R.id.btn_bookmark);
            mBookmarkBtn.setOnClickListener(this);
            mBookmarkBtn.setEnabled(mIsPdfLoaded);

            mTitleTextView = findViewById(R.id.title_txt);
            if (mIssue != null) {
                if (isTabletUi()) {
                    DateFormat format = new SimpleGMTDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN);
                    mTitleTextView.setText(format.format(mIssue.getReleaseDateFull()));
                } else {
                    DateFormat format = new SimpleGMTDateFormat("dd.MM.yyyy", Locale.GERMAN);
                    mTitleTextView.setText(format.format(mIssue.getReleaseDateFull()));
                }
            } else {
                mTitleTextView.setText(null);
            }

            if (this.mSearchBtn != null) {
                boolean searchSupported = getIntent().getBooleanExtra(EXTRA_SEARCH_SUPPORTED, true);
                mSearchBtn.setVisibility(searchSupported ? View.VISIBLE : View.GONE);
            }
        }

        ViewCompat.requestApplyInsets(mPager);
    }
}
