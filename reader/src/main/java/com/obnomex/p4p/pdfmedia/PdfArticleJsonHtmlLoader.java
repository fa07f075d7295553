package com.obnomex.p4p.pdfmedia;

import android.util.Log;
import android.webkit.WebView;

import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfArticleJsonHtmlLoader {
    /**
     * Used as the replacement for the closing html tag, so the style lands just before it and the
     * tag is written back; %1$s receives an entry of mFontSizes.
     */
    public static final String TEMPLATE_FONT_SIZE = "<style type='text/css'>html { font-size:%1$s; }</style></html>";
    /**
     * Matches a placeholder whose inner text holds no angle brackets or braces, so one match
     * cannot span tags or nest.
     */
    public static final String TEMPLATE_PARAM_REGEX = "\\{\\{[^<>{}]*\\}\\}";
    public static final String TEMPLATE_PARAM_BLOCK_REGEX = "\\{\\{%1$s\\}\\}";
    public static final String TEMPLATE_IMAGE = "{{image}}";
    /**
     * Matches a whole img element whose src is the image placeholder, with an optional closing
     * tag; it is used to drop the element when no image can be shown.
     */
    public static final String TEMPLATE_IMAGE_P_REGEX = "<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?";
    public static final String TEMPLATE_FILE_NAME = "template.html";
	public static final String TEMPLATE_FILE_NAME_INDEX = "index.html";

    /**
     * Supplies the values for one article: getUniqueKey is the cache key and getContent returns
     * the text for a placeholder name, or null when there is none.
     */
    public interface PdfArticleJsonHtmlContentProvider {

        public Object getUniqueKey();

        public String getContent(String blockKey);
    }

    private static final String LOG_TAG = PdfArticleJsonHtmlLoader.class
            .getSimpleName();

    protected File mPdfMediaDir;
    protected String mPathToPdfMediaDir;
    protected File mTemplateDir;
    protected String mPathToTemplate;
    protected File mTemplateFile;
    protected String[] mFontSizes;

    private HashMap<String, String> customTagHashMap = null;

    protected List<TemplateBlock> mTemplateHtmlBlocks;
    /**
     * One placeholder found in the template; for "{{title}}" htmlKey is "{{title}}", jsonKey is
     * "title" and htmlBlockRegex is the escaped-brace pattern that matches that placeholder.
     */
    final class TemplateBlock {

        final String jsonKey;
        final String htmlKey;
        final String htmlBlockRegex;

        TemplateBlock(Matcher m) {
            htmlKey = m.toMatchResult().group();
            jsonKey = htmlKey.substring(2, htmlKey.length() - 2);
			htmlBlockRegex = String.format(TEMPLATE_PARAM_BLOCK_REGEX,
                    jsonKey);
        }

        @Override
        public final String toString() {
            return "Block [jsonKey=" + jsonKey + ", htmlKey=" + htmlKey
                    + ", htmlBlockRegex=" + htmlBlockRegex + "]";
        }
    }

    protected Pattern mBlockPattern = null;

    protected String mTemplateHtml;
    protected int mCurrFontSize = 0;

    /**
     * Returns one block per occurrence in document order, so a repeated placeholder yields
     * duplicate blocks; the pattern is compiled lazily on first use and kept.
     */
    public List<TemplateBlock> extractBlocks(String html) {
        if (mBlockPattern == null)
            mBlockPattern = Pattern.compile(TEMPLATE_PARAM_REGEX);
        Matcher m = mBlockPattern.matcher(html);
        ArrayList<TemplateBlock> res = new ArrayList<TemplateBlock>();

        while (m.find()) {
            res.add(new TemplateBlock(m));
        }
        return res;
    }

    /**
     * Holds one article's filled HTML, both plain and with the font-size style, so that changing
     * the size does not refill the placeholders.
     */
    public class Article {
        protected int mFontSizeUsed = -1;
        public String mHtml;
        public String mHtmlWithFontSize;

        /**
         * Works on a copy of the current template text; replace and replaceAll change every
         * occurrence, so for a duplicated block the first pass already filled them all and later
         * passes find nothing.
         */
        public Article(PdfArticleJsonHtmlContentProvider contentProvider)     {
            mHtml = mTemplateHtml;
            for (int i = 0; i < mTemplateHtmlBlocks.size(); i++) {
                TemplateBlock block = mTemplateHtmlBlocks.get(i);
                String item = contentProvider.getContent(block.jsonKey);
                if (block.htmlKey.equals(TEMPLATE_IMAGE)) {
                    if (item != null && !item.isEmpty()) {
                        // Absolute http(s) URLs and inline data images are inserted as they are;
                        // any other value is treated as a file name inside the PDF media
                        // directory.
                        if (item.startsWith("http://")
                                || item.startsWith("https://")
                                || item.startsWith("data:image")) {
                            mHtml = mHtml.replace(block.htmlKey, item);
                        } else {
                            File f = new File(mPdfMediaDir, item);
                            if (f.exists()) {
                                String url = "file://" + f.getAbsolutePath();
                                mHtml = mHtml.replace(block.htmlKey, url);
                            } else {
                                // A referenced file that does not exist removes every img element
                                // that uses the image placeholder, instead of leaving a broken
                                // link.
                                mHtml = mHtml.replaceAll(
                                        TEMPLATE_IMAGE_P_REGEX, "");
                            }
                        }
                    } else {
                        mHtml = mHtml.replaceAll(TEMPLATE_IMAGE_P_REGEX, "");
                    }
                } else if (item == null) {
                    // A missing value can be covered by a custom tag; quoteReplacement keeps any $
                    // or backslash in that value literal, and a null custom value removes the
                    // placeholder.
                    if (customTagHashMap != null && customTagHashMap.containsKey(block.jsonKey)) {

                        mHtml = mHtml.replaceAll(String.format(TEMPLATE_PARAM_BLOCK_REGEX, block.jsonKey),
                                (customTagHashMap.get(block.jsonKey) != null) ? Matcher.quoteReplacement(customTagHashMap.get(block.jsonKey)) : "");

                    } else {
                        // With no value and no custom tag, the placeholder is removed so no raw
                        // {{name}} text is shown.
                        mHtml = mHtml.replaceAll(block.htmlBlockRegex, "");
                    }
                } else {
                    mHtml = mHtml.replace(block.htmlKey, item);
                }
            }
            // Builds mHtmlWithFontSize at once, using the size that was set last on this loader.
            setFontSize(mCurrFontSize);
        }

        /**
         * fontSize is an index into mFontSizes and must be in range. A repeated call with the same
         * index returns early once the styled HTML exists. It also updates the loader's
         * mCurrFontSize, which later Articles start from.
         */
        public void setFontSize(int fontSize) {
            if (mFontSizeUsed == fontSize && mHtmlWithFontSize != null) {
                return;
            }
            mHtmlWithFontSize = mHtml
                    .replace("</html>", String.format(TEMPLATE_FONT_SIZE,
                            mFontSizes[fontSize]));
            mFontSizeUsed = fontSize;
            mCurrFontSize = fontSize;
        }

        public String getHtml(boolean withFontSize) {
            if (withFontSize) {
                return mHtmlWithFontSize;
            }
            return mHtml;
        }
    }

    /**
     * Articles are kept by the provider's unique key, so loading the same article again skips the
     * template fill and only reapplies the font size.
     */
    protected HashMap<Object, Article> mArticlesCache = new HashMap<Object, Article>();

    protected String mImgTemplateHtml;

    /**
     * fontSizeIndeToUse is the starting index into fontSizes for articles built by this loader.
     */
    public PdfArticleJsonHtmlLoader(File templateDir, File pdfMediaDir,
                                    String[] fontSizes, int fontSizeIndeToUse) {

        mTemplateDir = templateDir;
        mPathToTemplate = "file://" + mTemplateDir.getAbsolutePath() + "/";
        // index.html is preferred, and template.html is used only when index.html is absent; the
        // fallback itself is not checked for existence.
        mTemplateFile = new File(mTemplateDir, TEMPLATE_FILE_NAME_INDEX);
		if (!mTemplateFile.exists()) {
			mTemplateFile = new File(mTemplateDir, TEMPLATE_FILE_NAME);
		}
        mPdfMediaDir = pdfMediaDir;
        mPathToPdfMediaDir = "file://" + mPdfMediaDir.getAbsolutePath() + "/";
        mFontSizes = fontSizes;
        mCurrFontSize = fontSizeIndeToUse;
        mTemplateHtml = TextUtils.loadTextFile(mTemplateFile);
        // add path to template (all those base urls with start of relative paths of the templates
        mTemplateHtml = mTemplateHtml.replace("{{AV_TEMPLATE_BASE_URL}}/", mPathToTemplate);
        // Runs after the base-URL replacement, so the base-URL token is never collected as a
        // content block.
        mTemplateHtmlBlocks = extractBlocks(mTemplateHtml);
        // The doubled percent signs are format escapes and come out as single percent signs after
        // String.format.
        mImgTemplateHtml = "<img style=\"width: 100%%;max-height: 100%%\" src=\"%1$s\"/>";
    }

    public String getTemplateHtml() {
        return mTemplateHtml;
    }

    /**
     * Only the template text changes; mTemplateHtmlBlocks is still the list extracted in the
     * constructor, and that list decides which placeholders later Articles fill.
     */
    public void setTemplateHtml(String templateHtml) {
        this.mTemplateHtml = templateHtml;
    }

    public void setCustomTagHashMap(HashMap<String, String> customTagHashMap) {
        this.customTagHashMap = customTagHashMap;
    }

    public File getPdfMediaDir() {
        return mPdfMediaDir;
    }

    public Article getCachedArticleByUniqueId(Object uniqueKey) {
        return mArticlesCache.get(uniqueKey);
    }

    public Article loadToWebView(
            PdfArticleJsonHtmlContentProvider contentProvider,
            WebView webView, int fontSizeIdxToUse) {

        try {
            // A cache miss builds a new Article and stores it; a hit reuses the filled HTML.
            Article art = mArticlesCache.get(contentProvider.getUniqueKey());
            if (art == null) {
                art = new Article(contentProvider);
                mArticlesCache.put(contentProvider.getUniqueKey(), art);
            }
            // Called on every load, because a cached Article may have been styled with a different
            // size.
            art.setFontSize(fontSizeIdxToUse);

            // The base URL decides how relative links in the HTML resolve: against the template
            // directory or against the PDF media directory, depending on the activity's static
            // flag.
            String path = PdfArticleViewActivity.USE_HTML_TEMPLATE_DIR_AS_BASE_URL ? mPathToTemplate : mPathToPdfMediaDir;

            // A null WebView still builds, caches and returns the Article, which allows the HTML
            // to be prepared ahead.
            if (webView != null) {
                webView.loadDataWithBaseURL(path,
                        art.getHtml(true), "text/html",
                        "utf-8", null);

            }
            return art;
        } catch (Throwable t) {
            Log.d(LOG_TAG, "loadToWebView ERROR", t);
            return null;
        }

    }

}
