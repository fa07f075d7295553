package com.obnomex.app.htmlreader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.gui.ArticleViewPager;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlInhaltItem;
import com.obnomex.app.htmlreader.model.FAZHtmlInterface;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.app.model.AdManager;
import com.obnomex.app.model.ShareHelper;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.util.print.PrintUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HtmlArticleAdapter extends BaseHtmlPagerAdapter {

    /**
     * Articles in pager order, so pager position i shows entry i. updateItems replaces this list
     * as a whole, and addAdverts inserts into it in place.
     */
    protected List<FAZHtmlArticle> mArticles;

    /**
     * Source pages in the order given. They are used for membership checks and to count the
     * articles that come before the selected page.
     */
    protected List<FAZHtmlPage> mAllHtmlPages;

    /**
     * Page the reader was opened on. getSelectedPageFirstArticleOffset compares it by reference
     * and containsPage compares it by unique id.
     */
    protected FAZHtmlPage mInitiallySelectedPage;

    public HtmlArticleAdapter(HtmlInterface htmlInterface,FAZHtmlPage selectedPage, List<FAZHtmlPage> htmlPages) {
        super(htmlInterface,false);

        mInitiallySelectedPage = selectedPage;
        mAllHtmlPages = htmlPages;

        mArticles = new ArrayList<FAZHtmlArticle>();

        // Articles are appended page by page. With pages of 3 and 2 articles, the second page's
        // articles land at indices 3 and 4.
        for (int i = 0; i < mAllHtmlPages.size(); i++) {
            mArticles.addAll(mAllHtmlPages.get(i).getArticles());
        }

        // Every WebView made in createAndConfigureView gets this one shared client instance.
        mWebViewClient = new ArticleWebViewClient();
    }

    //region private
    final class ArticleWebViewClient extends BaseWebViewClient {
        /**
         * Marks the view as loading, so that shouldOverrideUrlLoadingImpl can tell link taps apart
         * from navigations made while the page is still loading.
         */
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            view.setTag(R.id.view_tag_web_loading, Boolean.valueOf(true));
            EV.post("eventWebViewLoadingStarted", view);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // The loading flag is cleared first. The holder work is guarded, so the finished event
            // and the relayout still happen for a view whose tag is not a usable holder.
            view.setTag(R.id.view_tag_web_loading, Boolean.valueOf(false));
            try {
                ArticleViewHolder tag = (ArticleViewHolder) view.getTag();
                tag.loadingView.setVisibility(View.INVISIBLE);
                if (tag.article != null) {
                    setupArticleOnLoaded(view, tag.position, tag.article);

                    // Only when the finished URL is the article's own URI is the back/forward list
                    // dropped, so the article becomes the WebView's first history entry.
                    if (tag.article.getUri().equals(url)) {
                        view.clearHistory();
                    }
                }
            } catch (Throwable ignore) {}

            EV.post("eventWebViewLoadingFinished", view);

            view.requestLayout();
            super.onPageFinished(view, url);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On a load error the spinner is hidden. If an article is bound, its page is stored
            // under the missing-page tag, which is the same tag loadContentToView sets for pages
            // that are not ready.
            super.onReceivedError(view, errorCode, description, failingUrl);

            ArticleViewHolder tag = (ArticleViewHolder) view.getTag();
            tag.loadingView.setVisibility(View.INVISIBLE);

            if (tag.article != null) {
                view.setTag(R.id.view_tag_web_missing_page, tag.article.getPage());
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoadingImpl(WebView view, String url) {
            ArticleViewHolder tag = (ArticleViewHolder) view.getTag();
            FAZHtmlArticle article     = tag.article;
            FAZHtmlPage    page        = article != null ? article.getPage() : null;
            HtmlActivity   activity    = (HtmlActivity) getHtmlInterface().getHtmlReaderActivity();

            // The loading tag is unboxed as a Boolean, so it has to be set on this view before any
            // link is followed. onPageStarted and loadContentToView both set it.
            if(activity.handleUrl(url, page, article, !(Boolean) view.getTag(R.id.view_tag_web_loading))){
                return true;
            }

            if (url.startsWith("obnomex://article/")) {
                String dest = url.substring("obnomex://article/".length());
                if (dest.startsWith("bookmark")) {
                    // The tracked state is the inverse of the current bookmark, that is, the state
                    // the tap is about to produce. It is read for the current pager index, not for
                    // the holder's own position.
                    FAZTrackingManager.get().trackBookmarkArticlePage(article, !isBookmarked(getCurrPageIdx()), false);
                    EV.post("eventArticleActionBookmark", article);
                } else if (dest.startsWith("share/facebook")) {
                    FAZTrackingManager.get().trackShareArticlePage(article, ShareHelper.ShareTo.ShareToFacebook, false);

                    EV.post("eventArticleActionFacebook", article);
                } else if (dest.startsWith("share/twitter")) {
                    FAZTrackingManager.get().trackShareArticlePage(article, ShareHelper.ShareTo.ShareToTwitter, false);

                    EV.post("eventArticleActionTwitter", article);
                } else if (dest.startsWith("share/whatsapp")) {
                    FAZTrackingManager.get().trackShareArticlePage(article, ShareHelper.ShareTo.ShareToWhatsApp, false);

                    EV.post("eventArticleActionWhatsApp", article);
                } else if (dest.startsWith("share/mail")) {
                    FAZTrackingManager.get().trackShareArticlePage(article, ShareHelper.ShareTo.ShareToMail, false);

                    EV.post("eventArticleActionMail", article);
                }else if(dest.startsWith("share-native")){
                    // share-native passes false, which share turns into request code 2.
                    sharePage(getCurrPageIdx(),false);
                }
                return true;
            }
            if (url.startsWith("obnomex://author-follower/")) {
                try {
                    Uri fu = Uri.parse(url);
                    if (fu.getPathSegments().size() >= 2) {
                        String verb = fu.getPathSegments().get(1);
                        String authorId = fu.getPathSegments().get(0);
                        if (verb != null && verb.equalsIgnoreCase("toggle")
                                && authorId != null && authorId.length() > 0) {
                            String authorName = article.getAuthors().get(authorId);
                            // An existing author topic means the author is followed, so a toggle
                            // unfollows; otherwise it follows. In both cases the page's marker is
                            // then set to the new state.
                            if (FAZTMGSManager.get().authorTopicForAuthorId(authorId) != null) {
                                FAZTMGSManager.get().setAuthorSelected(authorId, authorName, false);
                                updateAuthorState(view, authorId, false);
                            } else {
                                FAZTMGSManager.get().setAuthorSelected(authorId, authorName, true);
                                updateAuthorState(view, authorId, true);
                            }
                        }
                    }
                } catch (Throwable ignore) {
                }
                // The link is consumed even if it is malformed or the toggle throws.
                return true;
            }

            return super.shouldOverrideUrlLoadingImpl(view, url);
        }
    }

    /**
     * Gathers all per-article state into one javascript: URL and loads it, then loads the font
     * size as a second URL. onPageFinished calls this for the holder's article and position.
     */
    private void setupArticleOnLoaded(WebView wv, int position, FAZHtmlArticle article) {
        StringBuilder js = new StringBuilder("javascript:");
        // The bookmark flag is looked up by position in mArticles, so it matches the article bound
        // to this view.
        js.append(String.format("EditionApp.sharer.setActiveState('%1$s', %2$s);\n", "bookmark", Boolean.toString(isBookmarked(position))));
        HtmlActivity ha = getHtmlActivity();
        // For each sharing service the activity reports as unavailable, the page removes that
        // service's button.
        if (!ha.isServiceAvailable("facebook")) {
            js.append(String.format("EditionApp.sharer.removeService('%1$s');\n", "facebook"));
        }
        if (!ha.isServiceAvailable("twitter")) {
            js.append(String.format("EditionApp.sharer.removeService('%1$s');\n", "twitter"));
        }
        if (!ha.isServiceAvailable("whatsapp")) {
            js.append(String.format("EditionApp.sharer.removeService('%1$s');\n", "whatsapp"));
        }
        
        // Only NONE counts as offline; every other network state reports online.
        if (mNetwork == NetworkPolicy.NETWORK.NONE) {
            js.append("EditionApp.setOnlineFlag(false);\n");
        } else {
            js.append("EditionApp.setOnlineFlag(true);\n");
        }

        if (getHtmlActivity().isSmartphoneUi()) {
            js.append(String.format("EditionApp.setDeviceType('smartphone');\n"));
        } else {
            js.append(String.format("EditionApp.setDeviceType('tablet');\n"));
        }

        // An uncaught JavaScript error would stop the statements after it in this script. The try
        // lets pages without a podcast player still run the remaining calls.
        js.append("try { EditionApp.podcastPlayer.appInit(); } catch (error) {}\n");
        js.append(updateAudioStateJS(mCurrentAudioItem));
        js.append(updateExternalStateJS());
        // updateAuthorsJS returns an empty string for items that are not FAZHtmlArticle, so it
        // adds nothing in that case.
        js.append(updateAuthorsJS(article));
        js.append("EditionApp.showRelatedArticles();\n");

        wv.loadUrl(js.toString());
        wv.loadUrl("javascript:EditionApp.setEditionFontSize("+FAZApp.get().getSettingTextSize()+")");

        if (AdManager.sharedManager().isJSDebugMode()) {
            Log.d("AUDIO_JS", "sent JS try { EditionApp.podcastPlayer.appInit(); } catch (error) {}\n");
        }

    }
    //endregion

    //region protected
    @Override
    protected List<? extends FAZHtmlInhaltItem> getItems() {
        return mArticles;
    }

    @Override
    protected void updateItems(@NonNull List<? extends FAZHtmlInhaltItem> items) {
        // Keeps only FAZHtmlArticle items, in their order, and swaps in a new list instead of
        // editing the old one.
        ArrayList<FAZHtmlArticle> articles = new ArrayList<>(items.size());
        for (FAZHtmlInhaltItem item : items) {
            if (item instanceof FAZHtmlArticle) {
                articles.add((FAZHtmlArticle) item);
            }
        }
        mArticles = articles;
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected View createAndConfigureView(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View articlePageView = inflater.inflate(R.layout.html_article_view, container, false);

        ArticleViewHolder holder = new ArticleViewHolder();

        holder.rootView = articlePageView;
        holder.loadingView = articlePageView.findViewById(R.id.html_article_loading_view);
        holder.webView = findWebView(articlePageView);

        holder.webView.setWebViewClient(mWebViewClient);
        holder.webView.getSettings().setJavaScriptEnabled(true);
        holder.webView.getSettings().setAllowFileAccess(true);
        getHtmlActivity().applyDarkMode(holder.webView, container.getResources().getConfiguration());
        holder.webView.addJavascriptInterface(this, "appInterface");


        View articleTopBarLayout = articlePageView.findViewById(R.id.html_article_header_layout);

        // Both views carry the same holder. loadContentToView reads it from the root view, and the
        // client callbacks read it from the WebView.
        articlePageView.setTag(holder);
        holder.webView.setTag(holder);

        new BaseWebChromeClient(getHtmlActivity(),holder.webView);

        ViewCompat.requestApplyInsets(holder.rootView);
        int bgColor = ContextCompat.getColor(container.getContext(),R.color.pager_ad_bg_color);
        // The layout may lack the header or the spinner, hence the null checks. The WebView and
        // the root view always get the colour.
        if(articleTopBarLayout != null) {
            articleTopBarLayout.setBackgroundColor(bgColor);
        }
        if(holder.loadingView!=null){
            holder.loadingView.setBackgroundColor(bgColor);
        }
        holder.webView.setBackgroundColor(bgColor);
        holder.rootView.setBackgroundColor(bgColor);
        getHtmlActivity().transformArticleTopBarMenu(holder.webView);
        return articlePageView;
    }

    @Override
    protected void loadContentToView(View htmlPageView, int position) {
        if (htmlPageView != null) {

            ArticleViewHolder holder = (ArticleViewHolder) htmlPageView.getTag();

            if (holder != null) {
                try {
                    // The spinner stays visible until onPageFinished or onReceivedError hides it.
                    // Failures here are ignored, so the binding still goes ahead.
                    holder.loadingView.setVisibility(View.VISIBLE);
                    holder.webView.onResume();
                } catch (Throwable ignore) {}

                //get the article (or an advert attached to an article)
                FAZHtmlArticle article = mArticles.get(position);
                FAZHtmlPage page = article.getPage();

                //load given article into the page view
                holder.article = article;
                holder.position = position;

                //load the article if its page is ready, otherwise remember the missing page
                try {
                    // If the page is not ready, or the readiness check throws, nothing is loaded.
                    // In that case the page is stored under the missing-page tag and the loading
                    // flag is set to false.
                    if (page.isReadyToLoad()) {
                        // The missing-page tag is cleared and loading is set to true before
                        // loadUrl, so a link tapped during the load reads a true loading flag.
                        holder.webView.setTag(R.id.view_tag_web_missing_page, null);
                        holder.webView.setTag(R.id.view_tag_web_loading, true);
                        holder.webView.loadUrl(article.getUri());
                    } else {
                        holder.webView.setTag(R.id.view_tag_web_missing_page, page);
                        holder.webView.setTag(R.id.view_tag_web_loading, false);
                    }
                } catch (Throwable ignore) {
                    holder.webView.setTag(R.id.view_tag_web_missing_page, page);
                    holder.webView.setTag(R.id.view_tag_web_loading, false);
                }
            }
        }
    }

    @Override
    protected WebView findWebView(VisibleView visibleView) {
        // Gives null for views whose tag is not an ArticleViewHolder, such as the advert-tagged
        // views that getItemPosition handles.
        if (visibleView.getView().getTag() instanceof ArticleViewHolder) {
            ArticleViewHolder holder = (ArticleViewHolder) visibleView.getView().getTag();
            return holder.webView;
        }
        return null;
    }
    //endregion

    //region public
    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        super.finishUpdate(container);
        // Insets are requested again after every pager update, so newly attached pages receive
        // them.
        ViewCompat.requestApplyInsets(container);
    }

    @Override
    public Object instantiateCustomItem(ViewGroup container, int position) {
        // pages far from the requested position are not created until that position was reached
        if (Math.abs(mAttachRequestedPosition - position) > 1 && !mAttachRequestedPositionAchieved) {
            return null;
        }
        return super.instantiateCustomItem(container, position);
    }

    public boolean containsPage(FAZHtmlPage page) {
        // Matches by unique id, checking the initially selected page first and then every source
        // page.
        if (mInitiallySelectedPage.getUniqueId() == page.getUniqueId()) {
            return true;
        }

        if (mAllHtmlPages != null) {
            for (int i = 0; i < mAllHtmlPages.size(); i++) {
                if (mAllHtmlPages.get(i).getUniqueId() == page.getUniqueId()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts the articles on pages before the initially selected one, found by reference. Two
     * earlier pages with 4 and 3 articles give 7. If the page is not in the list, the result is
     * the total of all articles.
     */
    public int getSelectedPageFirstArticleOffset() {
        int offset = 0;

        if (mAllHtmlPages == null) {
            return offset;
        }

        for (int i = 0; i < mAllHtmlPages.size(); i++) {
            FAZHtmlPage page = mAllHtmlPages.get(i);
            if (page == mInitiallySelectedPage) {
                break;
            }

            offset += page.getArticles().size();
        }

        return offset;
    }

    @Override
    public int getRawPageIndex(final int displayedPageIndex) {
        // Maps a pager position to its article's raw page index. Gives -1 for a position out of
        // range or a null entry.
        try {
            FAZHtmlArticle article = mArticles.get(displayedPageIndex);
            if (article != null) {
                return article.getRawPageIdx();
            }
        } catch (Throwable ignore) {
        }
        return -1;
    }

    @Override
    public boolean needsDownloadPage(int page) {
        // Needs a download only when the article names an HTML file that does not exist. Any
        // failure, including a bad index, means no download.
        try {
            FAZHtmlArticle article = mArticles.get(page);
            if (article.getHtmlFile() != null && !article.getHtmlFile().exists()) {
                return true;
            }
        } catch (Throwable ignore) {
        }
        return false;
    }

    @Override
    public void onLoopBack(boolean looped) {
        // Going past either end without looping closes the reader through the activity's back
        // handling.
        if (!looped) {
            getHtmlInterface().getHtmlReaderActivity().onBackPressed();
        }
    }

    @Override
    public void onLoopForward(boolean looped) {
        if (!looped) {
            getHtmlInterface().getHtmlReaderActivity().onBackPressed();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The unique id is taken from the current index read after the base call has run.
        super.onPageSelected(position);
        EV.post("htmlReaderItemSelected", mArticles.get(getCurrPageIdx()).getUniqueId());
    }

    @Override
    public void ppdPagePdfReady(int i, int rawpageIdx, boolean[] pages) {
        // A ready page triggers a reload of the visible pages only when it is the current
        // article's raw page.
        if (rawpageIdx == getCurrArticle().getRawPageIdx()) {
            requestReloadVisiblePages();
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // After the base call, the activity is told which WebView is now current. This is null
        // when the current view holds no article holder.
        super.setPrimaryItem(container, position, object);
        WebView wv = findWebView(getCurrentView());
        ((HtmlActivity) getHtmlInterface().getHtmlReaderActivity()).postWebViewChanged(wv);
    }


    /**
     * Per-page view state. On Android 10 and later it registers with the activity, so dark mode is
     * re-applied to its WebView on configuration changes. It unregisters when finalized.
     */
    public class ArticleViewHolder implements HtmlActivity.OnConfigurationChangedListener {
        protected WebView webView;
        protected View loadingView;
        protected View rootView;

        /**
         * Both fields are set by loadContentToView. The article stays null until the first bind,
         * and the client callbacks check for that.
         */
        protected FAZHtmlArticle article;
        protected int position;

        public ArticleViewHolder() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if(getHtmlActivity()!=null) {
                    getHtmlActivity().addOnConfigurationChangedListener(this);
                }
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (webView != null && getHtmlActivity() != null)
                getHtmlActivity().applyDarkMode(webView, newConfig);
        }

        @Override
        protected void finalize() throws Throwable {
            if(getHtmlActivity()!=null) {
                getHtmlActivity().removeOnConfigurationChangedListener(this);
            }
            super.finalize();
        }
    }

    @JavascriptInterface
    public void postMessage(String js){
        try {
            JSONObject obj = new JSONObject(js);
            String name = obj.getString("name");

            if(!name.equals("originalEvent")){
                return;
            }

            JSONObject dataObj = obj.getJSONObject("data");
            String type = dataObj.getString("type");
            // paging is disabled while a touch is going on inside the page
            boolean enabled = !type.equals("touchstart") && !type.equals("touchmove");

            // Only an ArticleViewPager can toggle input; other pagers leave swiping unchanged.
            if(mPager instanceof ArticleViewPager){
                ((ArticleViewPager) mPager).setUserInputEnabled(enabled);
            }
        }
        catch (Throwable ex){
            ex.printStackTrace();
        }
    }
    //endregion

    public boolean share(FAZHtmlArticle article,boolean native25) {
        // Starts a pick-activity chooser around a plain-text send intent, using request code 1
        // when native25 is true and 2 otherwise. Returns true once started, and false if any step
        // throws, such as when the activity is not a ComponentActivity.
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            Intent chooser = new Intent();
            chooser.setAction(Intent.ACTION_PICK_ACTIVITY);
            chooser.putExtra(Intent.EXTRA_INTENT, sendIntent);

            ComponentActivity ca = (ComponentActivity) getHtmlActivity();
            ca.startActivityForResult(chooser, native25 ? 1 : 2);
            return true;
        }
        catch (Throwable ex){
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    //single share action
    public boolean sharePage(int page) {
        // The one-argument form passes true, which becomes request code 1.
        return sharePage(page,true);
    }

    public boolean sharePage(int page,boolean twentyFive) {
        try{
            // An index out of range is caught and gives false.
            FAZHtmlArticle article = mArticles.get(page);
            return share(article, twentyFive);
        }
        catch (Throwable ex){
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean sharePageEnabled(int pageIdx) {
        return true;
    }

    @Override
    public void setBookmark(int page, boolean bookmark) {
        // The icon is updated in the current view, whatever page index is passed. After that, the
        // bookmark is stored or removed under the reader's group id, issue id and the article id.
        int issueId = getHtmlInterface().getHtmlReaderActivity().getIssueId();
        int groupId = getHtmlInterface().getHtmlReaderActivity().getGroupId();
        FAZHtmlArticle article = mArticles.get(page);
        article.getPage();

        WebView selPage = findWebView(mCurrView.getView());
        setupBookmarkIconState(selPage, bookmark);

        if (bookmark) {
            App.get().getBookmarksPolicy().setAvBookmark(groupId, issueId,article.getId());
        } else {
            App.get().getBookmarksPolicy().unsetAvBookmark(groupId, issueId,article.getId());
        }
    }

    @Override
    public boolean isBookmarked(int pageIdx) {
        // Looks up the bookmark by group, issue and article id. Any failure counts as not
        // bookmarked.
        try {
            FAZHtmlArticle article = mArticles.get(pageIdx);
            HtmlReaderActivity ha = (HtmlReaderActivity) getHtmlActivity();
            return App.get().getBookmarksPolicy()
                    .hasAvBookmark(ha.getGroupId(), ha.getIssueId(),article.getId());
        }
        catch (Throwable ex){
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean printPage(int page) {
        // Prints the current WebView under a title made from the headline: cut to 50 characters,
        // newlines removed, trimmed, spaces turned into underscores. "Der Tag \nim Bild" becomes
        // "Der_Tag_im_Bild", and a null or empty headline uses the fixed fallback. Any failure
        // gives false.
        try {
            FAZHtmlArticle article = mArticles.get(page);
            WebView wView = findWebView(getCurrentView());

            String title = article.getHeadline();

            if(title == null || title.length()==0){
                title = "FAZPLUS_article";
            }
            else{
                title = title.substring(0,Math.min(title.length(),50));
            }

            title = title.replace("\n","").trim().replace(" ","_").trim();

            PrintUtils.printHTMLContent(title, getHtmlInterface().getHtmlReaderActivity(), wView);

            return true;
        }
        catch (Throwable ex){
        }

        return false;
    }

    @Override
    public boolean printPageEnabled(int page) {
        return PrintUtils.isPrintingAvailable();
    }

    @Override
    public boolean incFontSize(){
        // Font size is not stepped through these calls. setupArticleOnLoaded sets it from the app
        // setting on every load.
        return false;
    }

    @Override
    public boolean decFontSize(){
        return false;
    }


    @Override
    public boolean bookmarksEnabled(int page){
        return true;
    }

    @Override
    public boolean speechEnabled(int page){
        return true;
    }

    @Override
    public String getSpeechTextData(int page) {
        // Speech text comes from the article at the given index in mArticles.
        return mArticles.get(page).getSpeechTextData();
    }

    @Override
    public boolean fontSizeAdjustEnabled(int pageIdx) {
        return false;
    }

    @Override
    public int getFontSizeAdjustCurrLvl() {
        return 0;
    }

    @Override
    public int getFontSizeAdjustLvlCount() {
        return 0;
    }

    public int addAdverts(int articleIndex) {
        // Inserts advert entries into mArticles and renumbers them, then returns the new index of
        // the article that was at articleIndex.
        FAZHtmlArticle currArticle = mArticles.get(articleIndex);
        FAZHtmlPage    currPage    = currArticle.getPage();

        //add an advert after the current article
        if (currPage.getArticleAd1PostionID() != null && currPage.getArticleAd1PostionID().length() > 0) {
            AdManager.GAdvert advert = AdManager.sharedManager().createAdvert(currPage.getArticleAd1PostionID(), ((FAZHtmlInterface) getHtmlInterface()).getIssue());

            FAZHtmlArticle aAdArticle = new FAZHtmlArticle(currPage, advert);
            // With fewer than two entries the advert is appended. Otherwise it goes after the
            // current article, unless that article is last: in a list of 5 with articleIndex 4,
            // the advert goes in at 4, so the article moves to 5.
            if (mArticles.size() < 2) {
                mArticles.add(aAdArticle);
            } else {
                if (articleIndex < mArticles.size() - 1) {
                    mArticles.add(articleIndex + 1, aAdArticle);
                } else {
                    mArticles.add(mArticles.size() - 1, aAdArticle);
                }
            }
        }

        FAZHtmlPage prevPage = null;

        //add an advert after the first article of every other page
        for (int i = 0; i < mArticles.size(); i++) {
            FAZHtmlArticle article = mArticles.get(i);
            FAZHtmlPage page = article.getPage();

            // A page other than the current one gets an advert after the first of its articles
            // reached in list order. prevPage holds only the page most recently handled.
            if (page != currPage && page != prevPage) {
                if (page.getArticleAd1PostionID() != null && page.getArticleAd1PostionID().length() != 0) {
                    AdManager.GAdvert advert = AdManager.sharedManager().createAdvert(page.getArticleAd1PostionID(), ((FAZHtmlInterface) getHtmlInterface()).getIssue());

                    FAZHtmlArticle aAdArticle = new FAZHtmlArticle(page, advert);

                    if (i < mArticles.size() - 1) {
                        mArticles.add(i + 1, aAdArticle);
                    } else {
                        // For the last entry, inserting at size - 1 places the advert before it.
                        mArticles.add(mArticles.size() - 1, aAdArticle);
                    }
                }

                prevPage = page;
            }
        }

        //update ids
        for (int i = 0; i < mArticles.size(); i++) {
            FAZHtmlArticle article = mArticles.get(i);
            article.mIdx = i;
        }

        return currArticle.mIdx;
    }

    /**
     * Gives null when the current index is out of range or the lookup fails.
     */
    public FAZHtmlArticle getCurrArticle() {
        try {
            return mArticles.get(getCurrPageIdx());
        }
        catch (Throwable ignore){}
        return null;
    }

    @Override
    public int getPageCount() {
        return mArticles.size();
    }

    @Override
    public int getItemPosition(Object object) {
        if (!(object instanceof View)) {
            return PagerAdapter.POSITION_NONE;
        }

        View pageView = (View) object;

        Object tag = pageView.getTag();
        if (tag instanceof ArticleViewHolder) {
            FAZHtmlArticle article = ((ArticleViewHolder) tag).article;
            if (article != null) {
                int pos = mArticles.indexOf(article);
                if (pos >= 0) {
                    return pos;
                }
            } else {
                return PagerAdapter.POSITION_NONE;
            }
        } else if (tag instanceof AdManager.GAdvert) {
            AdManager.GAdvert advert = (AdManager.GAdvert) tag;
            for (int i = 0; i < mArticles.size(); i++) {
                if (mArticles.get(i).getAdvert() == advert) {
                    return i;
                }
            }
        }

        return PagerAdapter.POSITION_NONE;
    }

    public FAZHtmlPage getPage() {
        return getCurrArticle().getPage();
    }

    @Override
    protected String updateAuthorsJS(FAZHtmlInhaltItem article) {
        if (!(article instanceof FAZHtmlArticle)) {
            return "";
        }
        FAZHtmlArticle harticle = (FAZHtmlArticle) article;
        StringBuilder script = new StringBuilder();
        if (harticle.getAuthors() != null) {
            ArrayList<String> followed = new ArrayList<>();
            ArrayList<String> unfollowed = new ArrayList<>();
            for (String aid : harticle.getAuthors().keySet()) {
                if (aid.length() > 0) {
                    if (FAZTMGSManager.get().authorTopicForAuthorId(aid) != null) {
                        followed.add(JSONObject.quote(aid));
                    } else {
                        unfollowed.add(JSONObject.quote(aid));
                    }
                }
            }
            if (followed.size() > 1) {
                script.append(String.format("EditionApp.authorFollower.markAsFollowed(%1$s);\n", "[" + TextUtils.join(",", followed) + "]"));
            } else if (followed.size() > 0) {
                script.append(String.format("EditionApp.authorFollower.markAsFollowed(%1$s);\n", followed.get(0)));
            }
            if (unfollowed.size() > 1) {
                script.append(String.format("EditionApp.authorFollower.markAsUnfollowed(%1$s);\n", "[" + TextUtils.join(",", unfollowed) + "]"));
            } else if (unfollowed.size() > 0) {
                script.append(String.format("EditionApp.authorFollower.markAsUnfollowed(%1$s);\n", unfollowed.get(0)));
            }
        }
        
        return script.toString();
    }

    private void setupBookmarkIconState(WebView wv, boolean active) {
        // Errors while injecting are ignored, so a missing or destroyed view leaves the icon
        // unchanged.
        try {
            wv.loadUrl("javascript:"
                    + String.format("EditionApp.sharer.setActiveState('%1$s', %2$s);\n", "bookmark", Boolean.toString(active)));

        } catch (Throwable ignore) {
        }
    }

    private void updateAuthorState(WebView view, String authorId, boolean state) {
        // Does nothing for a null view or an empty id. JSONObject.quote turns the id into a
        // quoted, escaped JavaScript string literal, and evaluateJavascript runs the call without
        // loading a URL.
        if (view == null) {
            return;
        }

        if (authorId == null || authorId.length() == 0) {
            return;
        }

        String quotedAuthorId = JSONObject.quote(authorId);
        if (state) {
            view.evaluateJavascript(
                    String.format("EditionApp.authorFollower.markAsFollowed(%1$s);\n", quotedAuthorId), null);
        } else {
            view.evaluateJavascript(
                    String.format("EditionApp.authorFollower.markAsUnfollowed(%1$s);\n", quotedAuthorId), null);
        }
    }
}
