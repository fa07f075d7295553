/*
 * Pager adapter that shows each page of an issue in its own WebView and keeps per-page state in a
 * PageViewHolder. createAndConfigureView inflates the page layout and stores the holder as the tag
 * of both the root view and the WebView. loadContentToView binds a page to a holder and either
 * loads its URI or marks it for a later restore. PageWebViewClient reads the holder back from the
 * WebView tag to toggle the progress view, inject page-state JavaScript after loading, and open
 * links to the page's articles in a new article pager. The webview_tag_loading tag, set both here
 * and in the client, tells handleUrl whether a navigation happens during a load. Page JavaScript
 * calls postMessage through "appInterface" to switch pager swiping off while the page is being
 * touched.
 */
package com.obnomex.app.htmlreader;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.obnomex.app.R;
import com.obnomex.app.gui.ArticleViewPager;
import com.obnomex.app.gui.ObservableWebView;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlInhaltItem;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.app.model.AdManager;
import com.obnomex.events.EV;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.WebViewBasePagerAdapter;
import com.obnomex.p4p.policies.network.NetworkPolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class HtmlPageAdapter extends BaseHtmlPagerAdapter {
    /**
     * Delay after a page starts loading before its progress view is forced hidden, whether or not
     * loading has finished.
     */
    public static final int MAX_LOADING_TIME_IN_MS = 2000;
    /**
     * Holder reachable from both the page view and its WebView tag, so WebView callbacks can find
     * the page they belong to. On Android 10 and later it registers for configuration changes so
     * dark mode is reapplied to its WebView.
     */
    public class PageViewHolder implements HtmlActivity.OnConfigurationChangedListener {
        WebView webView;
        View progressView;
        View rootView;
        FAZHtmlPage page;
        /**
         * URL last requested through loadUrl; when that URL finishes loading, history is cleared
         * so Back cannot go past the page itself.
         */
        String loadedUrl;
        /**
         * Set by resetGoBack so the next finished page clears history even if a redirect makes its
         * final URL differ from loadedUrl.
         */
        boolean goBackReset = false;

        public PageViewHolder() {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getHtmlActivity() != null)
                getHtmlActivity().addOnConfigurationChangedListener(this);
        }

        public boolean canGoBack() {
            return webView.canGoBack();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (webView != null && getHtmlActivity() != null)
                getHtmlActivity().applyDarkMode(webView, newConfig);
        }

        /**
         * Removes the configuration listener added in the constructor once the holder is
         * finalized.
         */
        @Override
        protected void finalize() throws Throwable {
            if(getHtmlActivity() != null)
                getHtmlActivity().removeOnConfigurationChangedListener(this);
            super.finalize();
        }

        public void goBack() {
            if (canGoBack()) {
                webView.stopLoading();
                webView.goBack();

            }
        }

        public void loadUrl(String url) {
            loadedUrl = url;
            webView.loadUrl(url);
        }

        /**
         * Clears history once the page's own URL has loaded, leaving it as the oldest entry; e.g.
         * after loading the page URI, following a link adds one entry that goBack can return to.
         */
        public void onPageFinished(String originalUrl, String url) {
            if (goBackReset || url.equals(loadedUrl)) {
                goBackReset = false;
                webView.clearHistory();
            }
        }

        /**
         * History is cleared now and again when the next page finishes, because the load that
         * follows can still add entries.
         */
        public void resetGoBack() {
            goBackReset = true;
            webView.clearHistory();
        }
    }

    final class PageWebViewClient extends BaseWebViewClient {
        /**
         * Last URL sent to an article pager; if the same URL arrives again right away, it skips
         * the article search and goes to handleUrl instead.
         */
        protected String lastOverriddenUrl = null;


        @Override
        public final void onPageFinished(WebView view, String url) {
            // Marking the load as finished first makes later link requests reach handleUrl as user
            // navigation rather than part of loading.
            view.setTag(R.id.webview_tag_loading, Boolean.FALSE);
            PageViewHolder holder = (PageViewHolder) view.getTag();
            holder.onPageFinished(view.getOriginalUrl(), url);
            view.post(new PageFinishedHideRunnable(holder));
            EV.post("eventWebViewLoadingFinished", view);
            // The state script is injected only after the page has finished, so it runs against
            // the loaded document.
            setupPageOnLoaded(view, holder.page);
            super.onPageFinished(view, url);

        }



        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            view.setTag(R.id.webview_tag_loading, Boolean.TRUE);
            PageViewHolder holder = (PageViewHolder) view.getTag();

            // The timeout is not cancelled, so it also fires after a normal finish; it hides with
            // GONE instead of INVISIBLE.
            startForceShowTask(holder);
            view.post(new PageStartedShowRunnable(holder));
            EV.post("eventWebViewLoadingStarted", view);
        }


        @Override
        public final boolean shouldOverrideUrlLoadingImpl(WebView view, String url) {
            PageViewHolder holder = (PageViewHolder) view.getTag();

            // The index counts advert entries too; e.g. with articles [advert, B] and a URL ending
            // in B's path, i is 1 and the pager opens at the first-article offset plus 1.
            if (lastOverriddenUrl == null || !url.equals(lastOverriddenUrl)) {
                int i = -1;
                int b = 0;
                Iterator<? extends FAZHtmlArticle> iter = holder.page.getArticles().iterator();
                while (iter.hasNext()) {
                    FAZHtmlArticle a = iter.next();

                    if (!a.isAdvertPage() && url.endsWith(a.getPath())) {
                        i = b;
                        // Open the linked article in its own pager
                        HtmlArticleAdapter articlePager = new HtmlArticleAdapter(getHtmlInterface(), holder.page, mPages);
                        getHtmlInterface().getHtmlReaderActivity().pushPagerAdapter(articlePager, articlePager.getSelectedPageFirstArticleOffset() + i);
                        lastOverriddenUrl = url;
                        return true;
                    }
                    ++b;
                }
            }

            // The last argument is true only when the WebView is not loading, telling handleUrl
            // whether the request is user navigation.
            if (((HtmlActivity) getHtmlInterface().getHtmlReaderActivity()).handleUrl(url, holder.page, null, !(boolean) view.getTag(R.id.webview_tag_loading))) {
                return true;
            }
            return super.shouldOverrideUrlLoadingImpl(view, url);
        }


        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            PageViewHolder holder = (PageViewHolder) view.getTag();
            // Stores the page under the same restore tag that loadContentToView sets when a page
            // cannot load yet.
            view.setTag(R.id.html_reader_def_item_current_restore_page_position, holder.page);
        }

    }

    /**
     * Pages in pager order; updateItems replaces the whole list.
     */
    protected List<FAZHtmlPage> mPages;

    public HtmlPageAdapter(HtmlInterface hi, List<FAZHtmlPage> pages) {
        super(hi, false);
        mPages = pages;
        mWebViewClient = new PageWebViewClient();
    }

    // ViewPager callback
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        // Each selection of an advert page records another ad impression.
        EV.post("htmlReaderItemSelected", mPages.get(position).getUniqueId());
        AdManager.GAdvert adv = mPages.get(position).getAdvert();
        if(adv != null)
            adv.recordAdImpression();

    }
    @Override
    protected void loadContentToView(View newView, int position) {
        // A null view, or a view without a holder, is left unchanged.
        if (newView != null) {

            FAZHtmlPage p = mPages.get(position);
            PageViewHolder holder = (PageViewHolder) newView.getTag();
            if (holder != null) {
                holder.webView.post(new ShowLoadingRunnable(holder));

                holder.page = p;
                // Resumes a WebView that may have been paused and cancels any load left over from
                // the page this recycled view showed before.
                holder.webView.onResume();
                holder.webView.stopLoading();

                // Resetting before loadUrl drops the previous page's history from the reused
                // WebView.
                holder.resetGoBack();
                try {
                    // A page that is not ready, or any exception here, leaves the spinner visible
                    // and stores the page under the restore tag for a later load.
                    if (p.isReadyToLoad()) {
                        holder.webView.setTag(R.id.html_reader_def_item_current_restore_page_position, null);
                        holder.webView.setTag(R.id.webview_tag_loading, Boolean.TRUE);
                        holder.loadUrl(p.getUri());
                    } else {
                        holder.webView.setTag(R.id.html_reader_def_item_current_restore_page_position, p);
                        holder.webView.setTag(R.id.webview_tag_loading, Boolean.FALSE);
                        holder.progressView.setVisibility(View.VISIBLE);
                    }
                } catch (Throwable t) {
                    holder.webView.setTag(R.id.html_reader_def_item_current_restore_page_position, p);
                    holder.webView.setTag(R.id.webview_tag_loading, Boolean.FALSE);
                    holder.progressView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * Builds one javascript: URL in a fixed order: online flag, podcast player init, audio state,
     * external state, authors, then other issues.
     */
    private void setupPageOnLoaded(WebView view, FAZHtmlPage page) {
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        // Only NETWORK.NONE reports offline; every other policy value reports online.
        if (mNetwork == NetworkPolicy.NETWORK.NONE) {
            sb.append("EditionApp.setOnlineFlag(false);\n");
        } else {
            sb.append("EditionApp.setOnlineFlag(true);\n");
        }

        sb.append("try { EditionApp.podcastPlayer.appInit(); } catch (error) {}\n");
        sb.append(updateAudioStateJS(mCurrentAudioItem));
        sb.append(updateExternalStateJS());
        sb.append(updateAuthorsJS(page));
        sb.append(updateOtherIssuesJs());

        view.loadUrl(sb.toString());

    }

    private void startForceShowTask(PageViewHolder holder) {
        // The Handler uses the calling thread's looper, which is the UI thread when called from
        // onPageStarted.
        new Handler().postDelayed(new HideLoadingRunnable(holder), MAX_LOADING_TIME_IN_MS);
    }

    /**
     * Returns an empty string when the activity has no JSON, so nothing is appended; e.g. JSON
     * "[1]" becomes "EditionApp.otherEditions.render([1]);\n".
     */
    private String updateOtherIssuesJs() {
        String ret = "";
        String otherIssuesJsStart = getHtmlActivity().getOtherIssuesJson();
        String otherIssuesJsFinal = "EditionApp.otherEditions.render(%1$s);\n";
        if (otherIssuesJsStart != null && !otherIssuesJsStart.isEmpty())
            ret = String.format(otherIssuesJsFinal, otherIssuesJsStart);
        return ret;
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        super.finishUpdate(container);
        // Requests insets again after each pager update so newly added pages also get window
        // insets.
        ViewCompat.requestApplyInsets(container);
    }

    @Override
    protected List<? extends FAZHtmlInhaltItem> getItems() {
        return mPages;
    }

    /**
     * Returns null instead of throwing when the current index is outside the list.
     */
    public FAZHtmlPage getCurrPage() {
        try {
            return mPages.get(getCurrPageIdx());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns -1 for a position outside the list or a null page.
     */
    @Override
    public int getRawPageIndex(int position) {
        try {
            FAZHtmlPage p = mPages.get(position);
            if (p != null) {
                return p.getRawPageIdx();
            }
        } catch (Throwable t) {

        }
        return -1;
    }



    @Override
    protected WebView findWebView(VisibleView newView) {
        Object tag = newView.getView().getTag();
        if (tag instanceof PageViewHolder) {
            PageViewHolder holder = (PageViewHolder) tag;
            return holder.webView;

        }
        return null;
    }

    @Override
    public View getCurrentView() {
        if (mCurrView == null)
            return null;
        return super.getCurrentView();
    }

    // PagerAdapter
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager discard the view; page views are found by their holder's
        // page through indexOf, advert views by reference to their GAdvert.
        if (!(object instanceof View)) {
            return POSITION_NONE;
        }
        Object tag = ((View) object).getTag();
        if (tag instanceof PageViewHolder) {
            PageViewHolder holder = (PageViewHolder) tag;
            int i = mPages.indexOf(holder.page);
            if (i < 0) {
                return POSITION_NONE;
            } else {
                return i;
            }
        } else if (tag instanceof AdManager.GAdvert) {
            for (int i = 0; i < mPages.size(); i++) {
                AdManager.GAdvert a = mPages.get(i).getAdvert();
                if (a == tag) {
                    return i;
                }
            }
        }
        return POSITION_NONE;
    }

    @Override
    public int getPageCount() {
        return mPages.size();
    }

    @Override
    public boolean needsDownloadPage(int position) {
        try {
            FAZHtmlPage p = mPages.get(position);
            // A download is needed only when the page names an HTML file that does not exist yet;
            // no file or any exception means false.
            if (p.getHtmlFile() == null || p.getHtmlFile().exists()) {
                return false;
            } else {
                return true;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected View createAndConfigureView(ViewGroup parent) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());

        View v = inf.inflate(R.layout.html_reader_page, parent, false);

        PageViewHolder holder = new PageViewHolder();
        holder.rootView = v;
        holder.webView = v.findViewById(R.id.html_reader_article_webview);
        holder.webView.setWebViewClient(mWebViewClient);
        // JavaScript and file access are both enabled here, and "appInterface" exposes this
        // adapter's postMessage to the page.
        holder.webView.getSettings().setJavaScriptEnabled(true);
        holder.webView.getSettings().setAllowFileAccess(true);
        getHtmlActivity().applyDarkMode(holder.webView, parent.getResources().getConfiguration());
        holder.webView.addJavascriptInterface(this, "appInterface");
        holder.progressView = v.findViewById(R.id.html_reader_def_item_loading);

        View rl = v.findViewById(R.id.layout_page);
        ViewCompat.requestApplyInsets(holder.rootView);
        // The same background color on every layer keeps the page uniform before the content
        // draws.
        final int color = ContextCompat.getColor(parent.getContext(), R.color.html_reader_def_item_bkg);

        if(holder.progressView != null)
            holder.progressView.setBackgroundColor(color);
        holder.webView.setBackgroundColor(color);
        holder.rootView.setBackgroundColor(color);
        if(rl != null)
            rl.setBackgroundColor(color);
        if(holder.progressView != null)
            holder.progressView.setVisibility(View.VISIBLE);
        // Tagging both views lets the pager code and the WebView client each reach the holder.
        v.setTag(holder);
        holder.webView.setTag(holder);
        new BaseWebChromeClient(getHtmlActivity(), holder.webView);



        final PageViewHolder _holder = holder;
        holder.webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Acts only at the top or at 150 px and more; within 400 px of the maximum scroll
                // height it does nothing. E.g. scrolling from 300 to 320 passes false, from 80 to
                // 0 passes true, and from 90 to 100 is ignored.
                if(scrollY >= 150 || scrollY == 0) {

                    if(_holder.webView instanceof ObservableWebView && scrollY + 400 >= ((ObservableWebView) _holder.webView).getMaximumScrollHeight()) {
                        return;
                    }

                    if(scrollY >  oldScrollY) {
                        getHtmlActivity().transformTopBarMenu(_holder.webView, false, true) ;

                    }
                    else if(scrollY < oldScrollY) {
                        getHtmlActivity().transformTopBarMenu(_holder.webView, true, true) ;
                    }

                }

            }
        });

        return v;
    }

    @Override
    protected void updateItems(@NonNull List<? extends FAZHtmlInhaltItem> inhaltItems) {
        // Keeps only FAZHtmlPage items, in order, so pager positions count pages only.
        List<FAZHtmlPage> temp = new ArrayList<>(inhaltItems.size());
        for(FAZHtmlInhaltItem it : inhaltItems) {
            if(it instanceof FAZHtmlPage) {
                temp.add((FAZHtmlPage)it);
            }
        }
        mPages = temp;
    }

    @Override
    public void ppdPagePdfReady(int inhaltItemIdx, int pageIdx, boolean[] pageExactlyIdx) {
        // Only a page that is current when it becomes ready is reloaded; pageIdx is the raw page's index (the
        // pager's positions count the advert pages too).
        if (pageIdx == mPages.get(getCurrPageIdx()).getRawPageIdx()) {
            loadContentToView(getCurrentView(), getCurrPageIdx());
        }
    }

    //----JsInterface------------------------------------------------
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void postMessage(String msg) {
        // Expects {"name":"originalEvent","data":{"type":...}}; touchstart and touchmove turn
        // pager input off, and any other type, such as touchend, turns it back on.
        try {
            JSONObject data = new JSONObject(msg);
            if (!data.getString("name").equals("originalEvent"))
                return;

            data = data.getJSONObject("data");
            String type = data.getString("type");

            final boolean enable = !(type.equals("touchstart") || type.equals("touchmove"));

            if(mPager instanceof ArticleViewPager){
                ((ArticleViewPager)mPager).setUserInputEnabled(enable);
            }
        } catch (Throwable e) {
            // Malformed messages or missing keys are only logged.
            e.printStackTrace();
        }
    }
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // After the pager sets its primary item, the activity is told which WebView is now
        // current; that WebView can be null.
        super.setPrimaryItem(container, position, object);

        View v = getCurrentView();
        WebView webView = WebViewBasePagerAdapter.findWebView(v);

        ((HtmlActivity) getHtmlInterface().getHtmlReaderActivity()).postWebViewChanged(webView);

    }

}
