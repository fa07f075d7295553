/*
 * Loads one HTML issue from its table-of-contents XML and exposes its pages, articles and
 * galleries to the reader and to audio playback. performLoadingHtmlIssue must run first: it parses
 * the file, builds the page list with advert pages inserted after marked pages, fills the article
 * and gallery lookups, creates the pager adapter and hands an audio content resolver to the media
 * browser service. registerReceiver and unregisterReceiver pair up around the audio broadcast
 * receiver and share a registered flag under the object lock, and release undoes both the
 * registration and the adapter cache.
 */
package com.obnomex.app.htmlreader.model;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnomex.app.audio.FAZMediaBrowserService;
import com.obnomex.app.audio.P4PHtmlAudioContentReceiver;
import com.obnomex.app.htmlreader.HtmlPageAdapter;
import com.obnomex.app.model.AdManager;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.P4PAudioItemContentResolver;
import com.obnomex.audio.content.P4PMediaBrowserService;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.HtmlPagerAdapter;
import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.html.search.HtmlSearchProvider;
import com.obnomex.p4p.model.Issue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FAZHtmlInterface extends HtmlInterface {

    /**
     * Filled while loading, like mAllGalleries; a later entry with the same id replaces the
     * earlier one.
     */
    protected HashMap<String, FAZHtmlArticle> mArticlesById = new HashMap<>();

    protected HashMap<String, FAZHtmlPictureGallery> mAllGalleries = new HashMap<>();

    public static final String EV_ITEM_SELECTED = "htmlReaderItemSelected";

    protected Issue mDoc = null;
    protected File mHtmlRootDirFile = null;
    protected File mTocXmlFile = null;

    //  html contents
    protected HtmlPagerAdapter mMainAdapter = null;
    /**
     * Null until performLoadingHtmlIssue runs; then holds content pages and advert pages in
     * display order.
     */
    protected List<FAZHtmlPage> mPages = null;
    protected String mVersion = null, mDate = null, mId = null;

    /**
     * Throws IllegalArgumentException when the root path is not a directory or the ToC file is
     * missing inside it. The audio receiver is created only if the activity implements
     * P4PAudioContentReceived; otherwise it stays null and registration is skipped.
     */
    public FAZHtmlInterface(Issue doc, HtmlReaderActivity activity, String htmlRootDirPath, String tocXmlFileName) {
        super(activity);
        mDoc = doc;
        mHtmlRootDirFile = new File(htmlRootDirPath);
        mTocXmlFile = new File(mHtmlRootDirFile, tocXmlFileName);
        if (!mHtmlRootDirFile.isDirectory()) {
            throw new IllegalArgumentException("Not valid path to HtmlRootDir("
                    + mHtmlRootDirFile.getAbsolutePath() + ")");
        }
        else if (!mTocXmlFile.exists()) {
            throw new IllegalArgumentException("tocXmlFile(" + mTocXmlFile.getAbsolutePath()
                    + ") does not exist");
        }
        // audio
        if (getHtmlReaderActivity() instanceof P4PAudioContentReceiver.P4PAudioContentReceived) {
            mAudioContentReceiver = new P4PHtmlAudioContentReceiver(
                    (P4PAudioContentReceiver.P4PAudioContentReceived) getHtmlReaderActivity(), this);
        }
    }

    public FAZHtmlArticle getArticle(String articleId) {
        return mArticlesById.get(articleId);
    }

    public P4PAudioItemContentResolver getAudioContentResolver() {
        // Built once on first use and reused; mPages must already be loaded, since it is iterated
        // without a null check. Each article contributes its id, headline, subtitle, teaser and
        // its page's title, and the resolver is keyed "html_" plus the issue id, e.g. "html_42"
        // for issue 42.
        if (mContentResolver == null) {
            List<P4PAudioItemContentResolver.P4PAudioItemContent> data = new ArrayList<>();
            for (FAZHtmlPage page : mPages) {
                for (FAZHtmlArticle hmlpArticle : page.getArticles()) {
                    data.add(new P4PAudioItemContentResolver.P4PAudioItemContent(hmlpArticle.getId(),
                            hmlpArticle.getHeadline(), hmlpArticle.getSubtitle(), hmlpArticle.getTeaser(),
                            page.getTitle(), null));
                }
            }
            mContentResolver = new P4PAudioItemContentResolver(data, "html_" + getIssueId());
        }

        return mContentResolver;
    }

    public FAZHtmlPictureGallery getGallery(String galleryId) {
        return mAllGalleries.get(galleryId);
    }

    @Override
    public HtmlSearchProvider getSearchProvider() {
        return null;
    }

    public Issue getIssue() {
        return mDoc;
    }

    public int getIssueId() {
        return mDoc.getId();
    }

    @Override
    public HtmlPagerAdapter getMainAdapter() {
        return mMainAdapter;
    }

    public List<FAZHtmlPage> getPages() {
        return mPages;
    }

    @Override
    public boolean performLoadingHtmlIssue() {
        boolean ok = false;
        try {
            // load ToC XML
            boolean isWoche = FAZUserIssuesPolicy.isWOCHE(mDoc.getGroup());
            boolean isFAS = FAZUserIssuesPolicy.isFAS(mDoc.getGroup());
            String issueTypeId = null;
            if (isWoche)
                issueTypeId = "woche";
            else if (isFAS)
                issueTypeId = "fas";

            String adPositionPrefix = AdManager.sharedManager().getAdPositionPrefix(issueTypeId);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = factory.newDocumentBuilder();
            FileInputStream fis = new FileInputStream(mTocXmlFile);
            Document contentNodesDocument;
            // The stream is closed in finally so a parse failure does not leave the file open; the
            // exception still reaches the outer catch.
            try {
                contentNodesDocument = dBuilder.parse(fis);
            } finally {
                fis.close();
            }
            Element contentNode = contentNodesDocument.getDocumentElement();
            // Get issue version/info attr
            mVersion = contentNode.getAttribute("version");
            mDate = contentNode.getAttribute("date");
            mId = contentNode.getAttribute("id");
            // Get all nodes for different pages in issue
            mPages = new ArrayList<FAZHtmlPage>();
            NodeList pageNodes = contentNode.getElementsByTagName("page");
            if (pageNodes.getLength() == 0) {
                return false;
            }
            // Counts the advert pages inserted so far; each content page gets its raw index i and
            // i plus this count as its display position.
            int advertIdxOffset = 0;
            for (int i = 0; i < pageNodes.getLength(); i++) {
                // New Page inicialisation
                Element pageEl = (Element) pageNodes.item(i);
                String nr = pageEl.getAttribute("nr");
                String title = pageEl.getAttribute("title");
                String type = pageEl.getAttribute("type");
                String path = pageEl.getAttribute("path");
                String previewArticleIds = pageEl.getAttribute("previewArticleIds");
                String previewImagePath = pageEl.getAttribute("previewImagePath");
                FAZHtmlPage page = new FAZHtmlPage(mDoc, mHtmlRootDirFile, i, i + advertIdxOffset, nr, title, type, path,
                        previewArticleIds, previewImagePath);
                mPages.add(page);
                // advert page after this page, if one is set
                String adId = pageEl.getAttribute("adPositionId");
                if (adId != null && adId.length() > 0) {
                    adId = adPositionPrefix + adId;
                    AdManager.GAdvert advert = AdManager.sharedManager().createAdvert(adId, mDoc);
                    // Pre-increment gives the advert the slot right after its page. With adverts
                    // after pages 0 and 1: page 0 gets (0,0), advert (0,1), page 1 (1,2), advert
                    // (1,3), page 2 (2,4).
                    FAZHtmlPage advertPage = new FAZHtmlPage(advert, i, i + ++advertIdxOffset);
                    mPages.add(advertPage);
                }
                // Articles for page
                NodeList articleNodes = pageEl.getElementsByTagName("article");
                // getElementsByTagName searches all descendants, so articles nested anywhere under
                // the page element are collected in document order.
                for (int j = 0; j < articleNodes.getLength(); j++) {
                    Element articleEl = (Element) articleNodes.item(j);
                    if (articleEl == null)
                        continue;
                    String skip = articleEl.getAttribute("skip");
                    // Articles marked skip="1" are left out of both the page and the id lookup.
                    if (skip != null && skip.equals("1"))
                        continue;
                    String artId = articleEl.getAttribute("id");
                    String artPdfId = articleEl.getAttribute("pdfArticleId");
                    String artKicker = articleEl.getAttribute("kicker");
                    String artPath = articleEl.getAttribute("path");
                    String shareId = articleEl.getAttribute("share");
                    // Headline, teaser and subtitle take the text of the first matching child
                    // element and default to an empty string.
                    String artHeadline = "";
                    NodeList headlineNodes = articleEl.getElementsByTagName("headline");
                    if (headlineNodes.getLength() > 0) {
                        artHeadline = headlineNodes.item(0).getTextContent();
                    }
                    String artTeaser = "";
                    NodeList teaserNodes = articleEl.getElementsByTagName("teaser");
                    if (teaserNodes.getLength() > 0) {
                        artTeaser = teaserNodes.item(0).getTextContent();
                    }
                    String artSubtitle = "";
                    NodeList subtitleNodes = articleEl.getElementsByTagName("subtitle");
                    if (subtitleNodes.getLength() > 0) {
                        artSubtitle = subtitleNodes.item(0).getTextContent();
                    }
                    // <authors> <author>
                    Map<String, String> artAuthors = new HashMap<String, String>();
                    // Authors are keyed by id: entries without an id are dropped, and a repeated
                    // id keeps the last name read.
                    NodeList authorsNodes = articleEl.getElementsByTagName("authors");
                    if (authorsNodes != null && authorsNodes.getLength() > 0) {
                        for (int k = 0; k < authorsNodes.getLength(); k++) {
                            Element authorNodeEl = (Element) authorsNodes.item(k);
                            NodeList theAuthorNodes = authorNodeEl.getElementsByTagName("author");
                            if (theAuthorNodes == null || theAuthorNodes.getLength() <= 0)
                                continue;
                            for (int l = 0; l < theAuthorNodes.getLength(); l++) {
                                Element theAuthorEl = (Element) theAuthorNodes.item(l);
                                String id = theAuthorEl.getAttribute("id");
                                String name = theAuthorEl.getTextContent();
                                if (id != null && id.length() > 0 && name != null) {
                                    artAuthors.put(id, name);
                                }
                            }
                        }
                    }
                    // page.addArticle creates the article and attaches it to the page; the same
                    // object goes into the id lookup.
                    FAZHtmlArticle article = page.addArticle(artId, artPdfId, artKicker, artHeadline, artPath,
                            artTeaser, artSubtitle, shareId, artAuthors);
                    mArticlesById.put(article.getId(), article);
                }// Articles for page-end
                // Article adverts of the page
                List<String> primaryArticleAdsId = new ArrayList<String>();
                // Each ad element's adPositionId gets the same issue-type prefix as page adverts;
                // the page receives the list only when at least one ad was found.
                NodeList adNodes = pageEl.getElementsByTagName("ad");
                if (adNodes != null && adNodes.getLength() > 0) {
                    for (int k = 0; k < adNodes.getLength(); k++) {
                        Element adNodeEl = (Element) adNodes.item(k);
                        String adPositionRef = adNodeEl.getAttribute("adPositionId");
                        adPositionRef = adPositionPrefix + adPositionRef;
                        primaryArticleAdsId.add(adPositionRef);
                    }
                }
                if (primaryArticleAdsId != null && primaryArticleAdsId.size() > 0) {
                    page.setArticleAdvertsIds(primaryArticleAdsId);
                }
                // Pictures are added in document order with their attributes as read; each gallery
                // is attached to its page and also stored in the issue-wide lookup by id.
                NodeList galleryNodes = pageEl.getElementsByTagName("gallery");
                for (int k = 0; k < galleryNodes.getLength(); k++) {
                    // get gallery
                    Element galleryNodeEl = (Element) galleryNodes.item(k);
                    String galleryId = galleryNodeEl.getAttribute("id");
                    String galleryName = "";
                    NodeList nameNodes = galleryNodeEl.getElementsByTagName("name");
                    if (nameNodes.getLength() > 0) {
                        galleryName = nameNodes.item(0).getTextContent();
                    }
                    // picture
                    FAZHtmlPictureGallery gallery = new FAZHtmlPictureGallery(galleryName, galleryId, page);
                    NodeList pictureNodes = galleryNodeEl.getElementsByTagName("picture");
                    for (int l = 0; l < pictureNodes.getLength(); l++) {
                        Element pictureNodeEl = (Element) pictureNodes.item(l);
                        String pictureId = pictureNodeEl.getAttribute("id");
                        String picturePositionIndex = pictureNodeEl.getAttribute("position");
                        String filename = pictureNodeEl.getAttribute("filename");
                        String picturePath = pictureNodeEl.getAttribute("path");
                        String author = "";
                        NodeList authorNodes = pictureNodeEl.getElementsByTagName("credit");
                        if (authorNodes.getLength() > 0) {
                            author = authorNodes.item(0).getTextContent();
                        }
                        String descr = "";
                        NodeList descrNodes = pictureNodeEl.getElementsByTagName("description");
                        if (descrNodes.getLength() > 0) {
                            descr = descrNodes.item(0).getTextContent();
                        }
                        gallery.addPicture(pictureId, picturePositionIndex, filename, picturePath, author, descr);
                    }
                    // add it to page
                    page.addGallery(gallery);
                    // add it to document collection
                    mAllGalleries.put(galleryId, gallery);
                }
            } // Pages for issue-end
            // The adapter receives the full list, advert pages included.
            mMainAdapter = new HtmlPageAdapter(this, mPages);
            // The resolver is registered with the media browser service, and the id it returns
            // travels in the UPDATE_DOCUMENT intent together with the document id.
            String resolverId = P4PMediaBrowserService.loadContentResolver(getAudioContentResolver());
            final Intent i = new Intent(getHtmlReaderActivity(), FAZMediaBrowserService.class);
            i.setAction("net.faz.FAZAndroid.p4pmediabrowser.action.UPDATE_DOCUMENT");
            i.putExtra("documentId", mDoc.getId());
            i.putExtra("contentResolverId", resolverId);
            // Loading counts as successful before the service is started, so a failure to start or
            // bind the service is swallowed and does not change the result.
            ok = true;
            try {
                ((Context) getHtmlReaderActivity()).startService(i);
                ((Context) getHtmlReaderActivity()).bindService(i, new IssueServiceConnection(), Context.BIND_AUTO_CREATE);
            } catch (Throwable t) {
            }
        } catch (Throwable t) {
            // Any failure while reading or parsing is printed and leaves the result false.
            t.printStackTrace();
        }
        return ok;
    }

    /**
     * Synchronized with unregisterReceiver so the flag and the registration change together;
     * nothing happens without an audio receiver or when already registered.
     */
    public synchronized void registerReceiver() {
        if (mAudioContentReceiver != null && !mContentReceiverRegistered) {
            try {
                IntentFilter intentFilter = new IntentFilter("net.faz.FAZAndroid.p4paudio.CONTENT_RECEIVED");
                LocalBroadcastManager.getInstance(getHtmlReaderActivity()).registerReceiver(
                        mAudioContentReceiver, intentFilter);
                // Set only after registration succeeds, so a failure leaves a later retry
                // possible.
                mContentReceiverRegistered = true;
                // Items are requested from the service only once the issue is loaded; the receiver
                // registered above listens for the CONTENT_RECEIVED action.
                if (mPages != null) {
                    final Intent i = new Intent(getHtmlReaderActivity(), FAZMediaBrowserService.class);
                    i.setAction("net.faz.FAZAndroid.p4pmediabrowser.action.GET_ITEMS");
                    i.putExtra("documentId", mDoc.getId());
                    ((Context) getHtmlReaderActivity()).startService(i);
                    ((Context) getHtmlReaderActivity()).bindService(i, new BrowseServiceConnection(), Context.BIND_AUTO_CREATE);
                }
            } catch (Throwable t) {
                Log.e(TAG, "registerReceiver | register receiver failure | " + t);
            }
        }
    }

    @Override
    public void release() {
        // Unregisters first; adapter cache errors are printed rather than thrown, so release does
        // not fail the caller.
        unregisterReceiver();
        try {
            if (mMainAdapter != null) {
                mMainAdapter.destroyCache();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public synchronized void unregisterReceiver() {
        if (mAudioContentReceiver != null && mContentReceiverRegistered) {
            try {
                LocalBroadcastManager.getInstance(getHtmlReaderActivity()).unregisterReceiver(
                        mAudioContentReceiver);
                // Cleared only after a successful unregister, so a failing call leaves the flag
                // set.
                mContentReceiverRegistered = false;
            } catch (Throwable t) {
                Log.e(TAG, "unregisterReceiver | unregister receiver failure | " + t);
            }
        }
    }

    private static final String TAG = "FAZHtmlInterface";

    public static final String EV_UNAVAILABLE_ADVERT_REMOVED = "eventUnavailableAdvertRemoved";

    /**
     * Read and written only inside the two synchronized methods.
     */
    private boolean mContentReceiverRegistered = false;

    private P4PAudioItemContentResolver mContentResolver = null;
    private P4PHtmlAudioContentReceiver mAudioContentReceiver;
}
