/*
 * Shows the text articles of one PDF page, or a custom set, as swipeable WebView pages. onCreate
 * reads the launch Intent (media directory, page media JSON, selected index) and builds mArticles
 * with the selected item first. onCreateSpec then wires the ViewPager, its page dots and the
 * page-number label. Each ArticleFragment reads mArticles and mSize from its hosting activity and
 * loads either a size-specific HTML file or a JSON article rendered through a shared static
 * loader. The size index mSize is shared by all fragments and is kept in preferences and saved
 * state; a change reloads the current page at once and other pages when they become primary.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.p4p.tracking.DisabledArticleTimeTracker;
import com.obnomex.p4plib.R;
import com.obnomex.util.gui.PageControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PdfArticleViewActivity extends PdfReaderBaseActivity implements PageControl.PageControlDelegate, ViewPager.OnPageChangeListener {
    protected PageControl mPageCtrl;
    protected ViewGroup mPageCtrlContainer;
    protected TextView mPageNoText;
    protected String mPageTextTemplate;

    protected ViewPager mPager;
    protected PdfMedia mPdfMedia;
    protected ArticlePagerAdapter mAdapter;
    /**
     * Fragment that the adapter last made primary; the font-size buttons reload through it, so it
     * stays null until the pager has shown a page.
     */
    protected ArticleFragment mCurrArticleFragment;

    public static final String EXTRA_KILL_PROCESS_ON_EXIT = "killProcessOnExit";
    public static final String EXTRA_MEDIA_DIR_PATH = "pdfMediaDirPath";
    public static final String EXTRA_RAW_PAGE_IDX = "pdfRawPageIdx";
    public static final String EXTRA_PAGE_MEDIA_JSON = "pdfMediaJson";
    public static final String EXTRA_SELECTED_MEDIA_IDX = "pdfSelectedMediaIdx";
    public static final String EXTRA_CUSTOM_ARTICLE_JSON_LIST = "CustomSetOfArticles";
    public static final String EXTRA_CUSTOM_ARTICLE_LIST_FILE = "CustomSetOfArticlesFilePath";

    public static boolean USE_HTML_TEMPLATE_DIR_AS_BASE_URL;

    protected File mMediaDir;
    protected JSONArray mPageMedia;
    /**
     * Raw page index from the Intent, default 0, used to decode the page media JSON into items.
     */
    protected int mRawPageIdx;
    protected int mPageNo;
    protected List<PdfMedia.PdfMediaItem> mArticles;

    /**
     * Size indices into mArticleJsonHtmlTemplateFontSizes that also choose the HTML file variant
     * in getArticleFileUri.
     */
    public static final int SIZE_SMALL = 0;
    public static final int SIZE_MEDIUM = 1;
    public static final int SIZE_BIG = 2;
    protected int mSize = SIZE_MEDIUM;

    /**
     * Returns false when no article activity class is configured or anything throws. The new
     * activity gets the whole page's media JSON, the item's index within it and the media
     * directory, and inherits reader properties when it is launched from a PdfReaderBaseActivity.
     */
    public static boolean showArticle(Activity activity, PdfMedia.PdfMediaItem item, PdfMedia pdfMedia) {
        try {
            if (PdfReader.get().mArticleViewActivityClass == null) return false;
            Intent i = new Intent(activity, PdfReader.get().mArticleViewActivityClass);
            i.putExtra(EXTRA_PAGE_MEDIA_JSON, pdfMedia.getPageMediaJSON(item.getRawPageIdx()).toString());
            i.putExtra(EXTRA_SELECTED_MEDIA_IDX, item.getIdx());
            i.putExtra(EXTRA_MEDIA_DIR_PATH, pdfMedia.getMediaDir().getAbsolutePath());
            i.putExtra(EXTRA_RAW_PAGE_IDX, item.getRawPageIdx());
            if (activity instanceof PdfReaderBaseActivity) ((PdfReaderBaseActivity) activity).writePropertiesToIntent(i);
            activity.startActivity(i);
            return true;
        } catch (Throwable e) {
            Log.e("PDF", "Error launching article", e);
            return false;
        }
    }

    /**
     * CSS font size for each size index; the array length (3) is the upper bound used by
     * incFontSize and setFontSize.
     */
    protected String[] mArticleJsonHtmlTemplateFontSizes = new String[]{"100%", "130%", "160%"};

    // Json Object Parsing
    protected static PdfArticleJsonHtmlLoader mArticleJsonHtmlLoader = null;
    protected int mJsonArticleSize = SIZE_SMALL;

    protected PdfArticleJsonHtmlLoader getArticleJsonLoader() {
        // The loader is rebuilt only when none exists or both directories are known and their
        // absolute paths differ; if either directory is null, the existing loader is kept. If
        // creation throws, the activity is finished and the previous value is returned.
        if (mArticleJsonHtmlLoader == null || (mArticleJsonHtmlLoader.getPdfMediaDir() != null && this.getMediaDir() != null && !mArticleJsonHtmlLoader.getPdfMediaDir().getAbsolutePath().equals(this.getMediaDir().getAbsolutePath()))) {
            try {
                mArticleJsonHtmlLoader = this.createPdfArticleJsonHtmlLoader();
            } catch (Throwable e) {
                e.printStackTrace();
                this.finish();
            }
        }
        return mArticleJsonHtmlLoader;
    }

    protected PdfArticleJsonHtmlLoader createPdfArticleJsonHtmlLoader() {
        return new PdfArticleJsonHtmlLoader(this.getArticleViewHtmlTemplateDir(), mMediaDir, mArticleJsonHtmlTemplateFontSizes, mSize);
    }

    protected SparseArray<String> mModifiedArticles = new SparseArray<String>();

    protected boolean mShouldKillProcessOnExit = false;
    /**
     * Set only in onBackPressed, so the process exits in onDestroy only after a back press, and
     * only when the launch Intent asked for it.
     */
    protected boolean mKillProcessOnDestroy = false;
    protected int mSelectedArticleIdx = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShouldKillProcessOnExit = this.getIntent().getBooleanExtra(EXTRA_KILL_PROCESS_ON_EXIT, false);
        try {
            if (savedInstanceState != null) {
                mSize = savedInstanceState.getInt("mSize", SIZE_MEDIUM);
            } else {
                // On a fresh start the size comes from preferences, so the last size the user
                // chose is restored.
                mSize = this.loadFontSize();
            }
            mArticles = new ArrayList<PdfMedia.PdfMediaItem>();
            // A missing directory extra makes the File constructor throw, and the catch below then
            // finishes the activity.
            mMediaDir = new File(this.getIntent().getStringExtra(EXTRA_MEDIA_DIR_PATH));
            mPdfMedia = PdfMediaManager.getMedia(mMediaDir);
            String allMediaJson = this.getIntent().getStringExtra(EXTRA_PAGE_MEDIA_JSON);
            mRawPageIdx = this.getIntent().getIntExtra(EXTRA_RAW_PAGE_IDX, 0);
            // A missing page media extra gives an empty array, and therefore no page items.
            mPageMedia = allMediaJson == null ? new JSONArray() : new JSONArray(allMediaJson);
            List<PdfMedia.PdfMediaItem> pageMediaItems = mPdfMedia.decodeMediaFromJson(mPageMedia, mRawPageIdx);
            // check for custom parsing
            if (this.getIntent().hasExtra(EXTRA_CUSTOM_ARTICLE_JSON_LIST)
                    || this.getIntent().hasExtra(EXTRA_CUSTOM_ARTICLE_LIST_FILE)) {
                // custom!
                boolean customDecodeResult = this.decodeCustomArticleJsonList(mArticles, this.getIntent());
                // A custom list keeps the Intent's selected index, because the list order comes
                // from the subclass decoder.
                if (customDecodeResult) {
                    mSelectedArticleIdx = this.getIntent().getIntExtra(EXTRA_SELECTED_MEDIA_IDX, 0);
                } else {
                    // A failed custom decode goes through the back handler, so finish() runs and
                    // onCreateSpec returns early.
                    this.layoutOnBackBtn(null);
                }
            } else {
                // the selected one
                PdfMedia.PdfMediaItem selectedMediaItem = pageMediaItems.remove(this.getIntent().getIntExtra(EXTRA_SELECTED_MEDIA_IDX, 0));
                mPageNo = selectedMediaItem.getPageNo();
                mArticles.add(selectedMediaItem);
                // get others
                for (int i = 0; i < pageMediaItems.size(); i++) {
                    PdfMedia.PdfMediaItem item = pageMediaItems.get(i);
                    if (item instanceof PdfMedia.PdfArticleHtml || item instanceof PdfMedia.PdfArticleJson) {
                        mArticles.add(item);
                    }
                }
            }
            // After recreation, the saved pager position replaces either index chosen above.
            if (savedInstanceState != null) {
                mSelectedArticleIdx = savedInstanceState.getInt("artIdx", 0);
            }
            this.onCreateSpec(savedInstanceState);
        } catch (Throwable e) {
            Log.e("PDF", "Error launching article act", e);
            this.finish();
        }
    }

    protected void onCreateSpec(Bundle savedInstanceState) {
        // Skips building views when onCreate already failed or finished.
        if (this.isFinishing()) {
            return;
        }
        this.setContentView(R.layout.pdf_article_activity);
        mPageCtrlContainer = (ViewGroup) this.findViewById(R.id.pdfArticlePageCtrlContainer);
        // One page-control item per article, so it has to be created after mArticles is complete.
        mPageCtrl = new PageControl(mPageCtrlContainer, this, this.getArticleCount());
        if (savedInstanceState != null) {
            mPageCtrl.select(savedInstanceState.getInt("artIdx", 0), false);
        }
        // page
        mPageNoText = (TextView) this.findViewById(R.id.pdfArticlePageNoTextView);
        mPageTextTemplate = this.getString(R.string.pdf_singlePageFormat);
        if (mPageNoText != null) {
            // The template gets the page number of the selected item, which stays 0 for custom
            // lists.
            mPageNoText.setText(String.format(mPageTextTemplate, this.getPageNo()));
        }
        // VIEW PAGER
        mAdapter = this.createArticlePagerAdapter();
        mPager = (ViewPager) this.findViewById(R.id.pdfArticleViewPager);
        // The pager does not save its own state; the position is restored from "artIdx" in
        // onCreate and applied in onResume.
        mPager.setSaveEnabled(false);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);
    }

    public ArticlePagerAdapter createArticlePagerAdapter() {
        return new ArticlePagerAdapter(this.getSupportFragmentManager());
    }

    public class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        public ArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mArticles.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Calls setup on every page that becomes primary, so a page built at an older font
            // size reloads at mSize when it is swiped to.
            super.setPrimaryItem(container, position, object);
            if (object != null) {
                mCurrArticleFragment = (ArticleFragment) object;
                mCurrArticleFragment.setup();
            }

        }

        @Override
        public Fragment getItem(int i) {
            // Each page is a fresh fragment that only carries its index; its content is read back
            // from mArticles through the activity.
            return PdfArticleViewActivity.this.createArticleFragment(i);
        }


    }

    /**
     * The index goes into the arguments so that onCreateView can read it when there is no saved
     * state.
     */
    public ArticleFragment createArticleFragment(int idx) {
        ArticleFragment item = this.createArticleFragment();
        Bundle b = new Bundle();
        b.putInt(ArticleFragment.ARG_IDX, idx);
        item.setArguments(b);
        return item;
    }

    /**
     * Factory that subclasses can override to supply their own fragment type.
     */
    public ArticleFragment createArticleFragment() {
        return new ArticleFragment();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static class ArticleFragment extends Fragment {
        public static final String ARG_IDX = "fragmentIdxARG";
        protected WebView mWebView;
        /**
         * -1 matches no size index, so the first setup always triggers a load.
         */
        protected int fontSizeUsed = -1;
        protected int mIdx = 0;

        public WebView getArticleWebView() {
            return mWebView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The index from saved state takes priority over the arguments after the fragment is
            // recreated.
            if (savedInstanceState != null) {
                mIdx = savedInstanceState.getInt(ARG_IDX);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                mIdx = savedInstanceState.getInt(ARG_IDX);
            } else {
                mIdx = this.getArguments().getInt(ARG_IDX);
            }
            // A new WebView for each view creation; JavaScript and file access are on so local
            // article files and scripted templates can load, while file URLs get no universal
            // cross-origin access.
            mWebView = new WebView(this.getActivity());
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            this.setup();
            return mWebView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The WebView is destroyed and nulled here, which is why reloadArticle returns early
            // when mWebView is null.
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Keeps the article index across recreation, since onCreate and onCreateView read it
            // back.
            outState.putInt(ARG_IDX, mIdx);
        }

        /**
         * Loads article idx at the activity's current mSize. HTML articles load the file URI for
         * that size, and JSON articles are rendered by the shared loader with the size index. Any
         * other item type loads nothing, and all exceptions are swallowed.
         */
        public void reloadArticle(int idx) {
            try {
                PdfArticleViewActivity act = (PdfArticleViewActivity) this.getActivity();
                if (mWebView == null || act == null) return;
                PdfMedia.PdfMediaItem article = act.mArticles.get(idx);
                // Recorded before the load, so a failed load is not retried by setup until the
                // size changes.
                fontSizeUsed = act.mSize;
                if (article instanceof PdfMedia.PdfArticleHtml) {
                    String fileUri = act.getArticleFileUri(idx);
                    mWebView.loadUrl(fileUri);
                } else if (article instanceof PdfMedia.PdfArticleJson) {
                    act.getArticleJsonLoader().loadToWebView((PdfMedia.PdfArticleJson) article, mWebView, fontSizeUsed);
                }

            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }
        }

        /**
         * Reloads only when the fragment's recorded size differs from the activity's size; it is
         * called on view creation and whenever the page becomes primary.
         */
        protected void setup() {
            PdfArticleViewActivity act = (PdfArticleViewActivity) this.getActivity();
            if (act == null) return;
            if (fontSizeUsed != act.mSize) {
                this.reloadArticle(mIdx);
            }
        }
    }

    protected int getArticleCount() {
        return mArticles.size();
    }

    /**
     * Returns null for non-HTML items. Any size other than SIZE_SMALL or SIZE_MEDIUM falls through
     * to the big variant.
     */
    protected String getArticleFileUri(int idx) {
        if (mArticles.get(idx) instanceof PdfMedia.PdfArticleHtml) {
            switch (mSize) {
                case SIZE_MEDIUM:
                    return ((PdfMedia.PdfArticleHtml) mArticles.get(idx)).getFileUriMedium();
                case SIZE_SMALL:
                    return ((PdfMedia.PdfArticleHtml) mArticles.get(idx)).getFileUriSmall();
                default:
                    return ((PdfMedia.PdfArticleHtml) mArticles.get(idx)).getFileUriBig();

            }
        } else {
            return null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persisting on every stop keeps the size for the next launch, even when the activity is
        // later killed.
        this.saveFontSize(mSize);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the selected index, the page dots and the time tracker in step with swipes.
        mSelectedArticleIdx = position;
        mPageCtrl.select(position, false);
        this.getTimeTracker().startReading(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageControlPageSelect(int index) {
        // A tap on a page dot moves the pager, which in turn calls onPageSelected.
        mPager.setCurrentItem(index);
    }

    @Override
    public View onPageControlRequestItemView(int index) {
        // attachToRoot is false so that PageControl can add the view itself.
        return LayoutInflater.from(this).inflate(R.layout.pdf_article_page_ctrl_item, mPageCtrlContainer, false);
    }

    public List<PdfMedia.PdfMediaItem> getArticles() {
        return mArticles;
    }

    protected PdfMedia getPdfMedia() {
        return mPdfMedia;
    }

    protected File getMediaDir() {
        return mMediaDir;
    }

    protected JSONArray getPageMedia() {
        return mPageMedia;
    }

    protected int getPageNo() {
        return mPageNo;
    }

    /**
     * Returns true only when the size changed, so callers reload only then; the size never drops
     * below 0.
     */
    protected boolean decFontSize() {
        if (mSize > 0) {
            mSize--;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops at the last template size, index 2.
     */
    protected boolean incFontSize() {
        if (mSize < mArticleJsonHtmlTemplateFontSizes.length - 1) {
            mSize++;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Falls back to medium when preferences cannot be read.
     */
    protected int loadFontSize() {
        try {
            SharedPreferences pref = this.getSharedPreferences("pdfAV", MODE_PRIVATE);
            return pref.getInt("pdfAvFontSize", SIZE_MEDIUM);
        } catch (Throwable e) {
        }
        return SIZE_MEDIUM;
    }

    protected void saveFontSize(int fs) {
        try {
            SharedPreferences pref = this.getSharedPreferences("pdfAV", MODE_PRIVATE);
            SharedPreferences.Editor e = pref.edit();
            e.putInt("pdfAvFontSize", fs);
            // commit() writes synchronously, so the value is stored before onStop returns.
            e.commit();
        } catch (Throwable e) {
        }
    }

    protected void setFontSize(int fs) {
        try {
            // Out-of-range sizes are ignored. When no fragment is primary yet, the reload throws
            // and the exception is swallowed, with the new size already set.
            if (fs >= 0 && fs < mArticleJsonHtmlTemplateFontSizes.length) {
                mSize = fs;
                mCurrArticleFragment.reloadArticle(mPager.getCurrentItem());
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
        // Set after finish() is requested; onDestroy runs later, so it still sees the flag.
        mKillProcessOnDestroy = mShouldKillProcessOnExit;
    }

    /**
     * Takes a View so it can act as a click handler; onCreate calls it with null when the custom
     * decode fails.
     */
    public void layoutOnBackBtn(View d) {
        this.onBackPressed();
    }

    public void layoutOnDecFontSize(View d) {
        try {
            if (this.decFontSize()) {
                mCurrArticleFragment.reloadArticle(mPager.getCurrentItem());
            }
        } catch (Throwable e) {
        }
    }

    public void layoutOnIncFontSize(View d) {
        try {
            if (this.incFontSize()) {
                mCurrArticleFragment.reloadArticle(mPager.getCurrentItem());
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Returns a new DisabledArticleTimeTracker on each call; subclasses can override it, and the
     * lifecycle and page callbacks all go through it.
     */
    public ArticleTimeTracker getTimeTracker() {
        return new DisabledArticleTimeTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Index 0 is the pager's default, so only a later article needs an explicit jump, made
        // without animation.
        if (mSelectedArticleIdx > 0) {
            mPager.setCurrentItem(mSelectedArticleIdx, false);
        }
        // Reading starts on each resume and stops in onPause, so timing covers only foreground
        // time.
        this.getTimeTracker().startReading(mSelectedArticleIdx);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.getTimeTracker().stopReading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mKillProcessOnDestroy) {
            // Exits the whole process with status 0 after the activity is destroyed.
            System.exit(0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mSize", mSize);
        // Stores the pager's own position, which replaces the Intent's index when onCreate runs
        // again.
        outState.putInt("artIdx", mPager.getCurrentItem());
    }

    // more advanced decoding
    protected boolean decodeCustomArticleJsonList(List<PdfMedia.PdfMediaItem> articles, Intent intent) {
        // not implemented! to be extended in subactivity
        return false;
    }

}
