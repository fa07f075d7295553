/*
 * Represents one playable audio track tied to a PDF issue and its articles. It is built from JSON
 * in one of three ways and written back with toJSONObject. Each constructor reads the same track
 * fields and collects article IDs. When the JSON carried no title, it copies display metadata from
 * a P4PAudioItemContentResolver entry whose ID matches an article ID. The owning Issue is passed
 * in, looked up eagerly by the resolver-less constructor, or looked up lazily by getParent, and
 * hasAccess depends on it being set. Identity for comparison and for getItemId comes from getGuid,
 * which prefers the first non-empty article ID.
 */
package com.obnomex.audio.content;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.audio.media.PlayableItem;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.util.CryptoUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P4PAudioItem implements PlayableItem {
    /**
     * -1 when the JSON has no "id"; getItemId then falls back to a hash of getGuid, and
     * toJSONObject leaves "id" out.
     */
    protected int mItemId;
    protected String mGuid;
    protected Uri mUri;
    protected String mUrl;

    /**
     * Filled in JSON order; getGuid, hasArticleId and P4PAudioItemContentResolver.sort all match
     * against it.
     */
    protected List<String> mArticleIds;

    protected int mPdfDocumentId;
    protected String mPdfDocumentName;
    protected Date mPdfDocumentReleaseDate;
    /**
     * Null until it is passed to the first constructor or found by the issue lookups; hasAccess
     * returns false while it is null.
     */
    protected Issue mPdfDocument;

    protected String mTitle;
    protected String mSubtitle;
    protected String mTeaser;
    protected String mRessort;
    protected String mArtworkUrl;
    protected long mDuration;

    /**
     * Kept as the raw JSON string so toJSONObject writes it back unchanged; getDateModified parses
     * it on every call.
     */
    private String mDateModified;

    /**
     * Shared by every instance; the hour and minute fields accept one or two digits, and a string
     * that fails to parse makes getDateModified return null.
     */
    public static final SimpleDateFormat dateModifiedFormat = new SimpleDateFormat("yyyy-MM-dd\'T\'H:m:ss", Locale.getDefault());


    /**
     * Takes the document ID, name and release date from the given Issue rather than from JSON.
     */
    public P4PAudioItem(@NonNull  JSONObject json, @NonNull Issue issue, @Nullable P4PAudioItemContentResolver resolver) {
        mItemId = json.optInt("id", -1);
        mGuid = json.optString("uuid", null);
        mUrl = json.optString("url");
        mUri = Uri.parse(mUrl);

        mPdfDocument = issue;
        mPdfDocumentId = issue.getId();
        mPdfDocumentName = issue.getName();
        mPdfDocumentReleaseDate = issue.getReleaseDateFull();

        mTitle = json.optString("title");
        mSubtitle = json.optString("subtitle");
        mTeaser = json.optString("teaser");
        mRessort = json.optString("ressort");
        mArtworkUrl = json.optString("artworkUrl");
        mDateModified = json.optString("dateModified");
        mDuration = json.optLong("duration", 0);

        mArticleIds = new ArrayList<>();

        // optString without a fallback yields an empty string for a missing key, so a missing or
        // empty title leaves this false and lets a resolver fill the metadata in.
        boolean metadataLoaded = (mTitle != null && mTitle.length() != 0);

        JSONArray identityCollectionJson = json.optJSONArray("identityCollection");
        JSONArray articleIdsJsonArray = json.optJSONArray("articleIds");

        // Article IDs come from exactly one source, in this priority: identityCollection objects,
        // then the articleIds array, then a single articleId field. An existing earlier source
        // blocks the later ones even if it held no usable ID.
        if(identityCollectionJson != null) {
            for(int i=0; i<identityCollectionJson.length(); i++) {
                JSONObject identityCollectionItem = identityCollectionJson.optJSONObject(i);
                if(identityCollectionItem != null) {
                    String articleId = identityCollectionItem.optString("articleId", null);
                    if(articleId != null && articleId.length() > 0) {
                        mArticleIds.add(articleId);

                        // Only the first ID that matches a resolver entry supplies metadata; once
                        // loadContent returns true, later IDs are still collected but no longer
                        // looked up.
                        if(metadataLoaded == false && resolver != null) {
                            metadataLoaded = loadContent(resolver, articleId);
                        }

                    }
                }
            }
        }
        else if(articleIdsJsonArray != null && articleIdsJsonArray.length() > 0) {
            for(int i=0; i<articleIdsJsonArray.length(); i++) {
                // This optString falls back to an empty string rather than null, so empty IDs can
                // be stored; getGuid skips them.
                String articleId = articleIdsJsonArray.optString(i);

                if(articleId != null) {
                    mArticleIds.add(articleId);

                    if(metadataLoaded == false && resolver != null) {
                        metadataLoaded = loadContent(resolver, articleId);
                    }
                }
            }
        }
        else {
            // With a null fallback, an absent key returns null and nothing is added.
            String articleId = json.optString("articleId", null);
            if(articleId != null) {
                mArticleIds.add(articleId);

                if(metadataLoaded == false && resolver != null) {
                    loadContent(resolver, articleId);
                }
            }
        }
    }

    /**
     * Restores an item from JSON shaped like toJSONObject output, where the document fields are
     * stored inline; the Issue stays null until getParent resolves it.
     */
    public P4PAudioItem(@NonNull JSONObject json, @Nullable P4PAudioItemContentResolver resolver)
    {
        mItemId = json.optInt("id", -1);
        mGuid = json.optString("uuid", null);
        mUrl = json.optString("url");
        mUri = Uri.parse(mUrl);

        mPdfDocument = null;
        // Reads docId first and falls back to documentId, so either key works; -1 means neither
        // was present.
        mPdfDocumentId = json.optInt("docId", -1);
        if(mPdfDocumentId == -1)
            mPdfDocumentId = json.optInt("documentId", -1);
        mPdfDocumentName = json.optString("docName");

        // docDate holds epoch milliseconds as toJSONObject writes them; 0 or an absent key leaves
        // the release date null.
        long docTime = json.optLong("docDate", 0);

        if(docTime != 0) {
            mPdfDocumentReleaseDate = new Date(docTime);
        }
        else {
            mPdfDocumentReleaseDate = null;
        }

        mTitle = json.optString("title");
        mSubtitle = json.optString("subtitle");
        mTeaser = json.optString("teaser");
        mRessort = json.optString("ressort");
        mArtworkUrl = json.optString("artworkUrl");
        mDateModified = json.optString("dateModified");
        mDuration = json.optLong("duration", 0);

        mArticleIds = new ArrayList<>();

        JSONArray articleIdsJsonArray = json.optJSONArray("articleIds");

        boolean metadataLoaded = (mTitle != null && mTitle.length() != 0);

        // Unlike the first constructor, this reads only the articleIds array; identityCollection
        // and a lone articleId are ignored.
        if(articleIdsJsonArray != null && articleIdsJsonArray.length() > 0) {
            for(int i=0; i<articleIdsJsonArray.length(); i++) {
                String articleId = articleIdsJsonArray.optString(i);

                if(articleId != null) {
                    mArticleIds.add(articleId);

                    if(metadataLoaded == false && resolver != null) {
                        metadataLoaded = loadContent(resolver, articleId);
                    }
                }
            }
        }
    }

    /**
     * Restores an item without a resolver. If the stored title is empty, it finds the Issue from
     * app state and builds a resolver from that issue's PDF media to fill in the metadata.
     */
    public P4PAudioItem(@NonNull JSONObject json) {
        mItemId = json.optInt("id", -1);
        mGuid = json.optString("uuid", null);
        mUrl = json.optString("url");
        mUri = Uri.parse(mUrl);

        mPdfDocument = null;
        mPdfDocumentId = json.optInt("docId", -1);
        if(mPdfDocumentId == -1)
            mPdfDocumentId = json.optInt("documentId", -1);
        mPdfDocumentName = json.optString("docName");

        long docTime = json.optLong("docDate", 0);

        if(docTime != 0) {
            mPdfDocumentReleaseDate = new Date(docTime);
        }
        else {
            mPdfDocumentReleaseDate = null;
        }

        mArticleIds = new ArrayList<>();

        mTitle = json.optString("title");
        mSubtitle = json.optString("subtitle");
        mTeaser = json.optString("teaser");
        mRessort = json.optString("ressort");
        mArtworkUrl = json.optString("artworkUrl");
        mDuration = json.optLong("duration", 0);
        // Here a missing key stays null, so toJSONObject later omits dateModified instead of
        // writing an empty string.
        mDateModified = json.optString("dateModified", null);

        boolean metadataLoaded = (mTitle != null && mTitle.length() != 0);

        JSONArray articleIdsJsonArray = json.optJSONArray("articleIds");

        if(articleIdsJsonArray != null && articleIdsJsonArray.length() > 0) {
            for(int i=0; i<articleIdsJsonArray.length(); i++) {
                String articleId = articleIdsJsonArray.optString(i);

                if(articleId != null) {
                    mArticleIds.add(articleId);

                }
            }
        }

        if(metadataLoaded == false) {
            // Looks in the PDF places state first and the user issues model second, the same order
            // getParent uses.
            if(App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
                mPdfDocument = App.get().getState().getPdfPlaces().findDocumentById(mPdfDocumentId);
            }

            if(mPdfDocument == null && App.get().getUserIssuesPolicy() != null &&
                    App.get().getUserIssuesPolicy().getUserIssuesModel() != null) {
                mPdfDocument = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(mPdfDocumentId);
            }

            if(mPdfDocument != null) {
                // get the PdfMedia
                PdfMediaManager mgr = PdfMediaManager.get();
                PdfMedia pdfMedia = mgr.getMedia(mPdfDocument);

                // Builds a fresh resolver over every article JSON item on every page of the
                // issue's media.
                P4PAudioItemContentResolver contentResolver = new P4PAudioItemContentResolver(pdfMedia, mPdfDocument.getId());

                // Matches by getGuid, which is the first non-empty article ID, else the uuid, else
                // an MD5 of the URL; the boolean result is not kept.
                loadContent(contentResolver, getGuid());
            }
        }
    }

    @Override
    public long getContentSize() {
        return -1;
    }

    /**
     * Scans the resolver's entries in order, comparing IDs case-insensitively. On the first match
     * it overwrites title, subtitle, teaser, ressort and artwork URL, but not duration or dates,
     * and returns true. Otherwise it leaves the fields untouched and returns false.
     */
    private boolean loadContent(@NonNull P4PAudioItemContentResolver resolver, String articleUuid) {
        List<P4PAudioItemContentResolver.P4PAudioItemContent> items = resolver.getItems();

        for(P4PAudioItemContentResolver.P4PAudioItemContent content : items) {
            if(content.getId().equalsIgnoreCase(articleUuid)) {
                mTitle = content.getTitle();
                mSubtitle = content.getSubtitle();
                mTeaser = content.getTeaser();
                mRessort = content.getRessort();
                mArtworkUrl = content.getArtworkUrl();

                return true;
            }
        }

        return false;
    }

    @Override
    public boolean equalsContent(PlayableItem o) {
        if(o instanceof P4PAudioItem) {
            P4PAudioItem e = (P4PAudioItem) o;

            // Two items are the same content when their guids match ignoring case, so "ABC" equals
            // "abc"; item ID and URL are not compared.
            return e.getGuid().equalsIgnoreCase(getGuid());
        }

        return false;
    }

    @Override
    public String getArtworkUrl() {
        return mArtworkUrl;
    }

    @Override
    public Uri getContentUrl() {
        return mUri;
    }

    @Override
    public @Nullable Date getDateModified() {
        if(mDateModified == null)
            return null;

        try {
            return dateModifiedFormat.parse(mDateModified);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public Uri getDownloadedUrl() {
        return null;
    }

    @Override
    public String getFilename() {
        // Last path segment of the stream URI, so a URL ending in /audio/track.mp3 gives
        // "track.mp3".
        return mUri.getLastPathSegment();
    }

    @Override
    public String getGuid() {
        // iterate the articleIds to get the main article ID
        for(String articleId : mArticleIds) {
            // Empty IDs, which the constructors can store, are skipped, so ["", "a1"] yields "a1".
            if(articleId.length() > 0)
                return articleId;
        }

        // Falls back to the uuid, then to CryptoUtil.calculateMD5 of the URL.
        if(mGuid != null)
            return mGuid;

        return CryptoUtil.calculateMD5(mUrl);
    }

    @Override
    public int getItemId() {
        // A stored id wins; otherwise the guid's String.hashCode is used, so an item restored
        // without an id still maps to the same integer on every call.
        if(mItemId != -1)
            return mItemId;

        if(getGuid() != null) {
            return getGuid().hashCode();
        }

        return -1;
    }

    @Override
    public long getLength() {
        return mDuration;
    }

    @Override
    public Object getParent() {
        // Resolves the Issue on first call and caches it in mPdfDocument, which also lets
        // hasAccess return true afterwards.
        if(mPdfDocument == null) {
            if(App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
                mPdfDocument = App.get().getState().getPdfPlaces().findDocumentById(mPdfDocumentId);
            }

            if(mPdfDocument == null && App.get().getUserIssuesPolicy() != null && App.get().getUserIssuesPolicy().getUserIssuesModel() != null) {
                mPdfDocument = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(mPdfDocumentId);
            }
        }

        return mPdfDocument;
    }

    @Override
    public CharSequence getParentName() {
        return mPdfDocumentName;
    }

    @Override
    public Date getReleaseDate() {
        return mPdfDocumentReleaseDate;
    }

    @Override
    public CharSequence getRessort() {
        return mRessort;
    }

    @Override
    public CharSequence getSubtitle() {
        return mSubtitle;
    }

    @Override
    public CharSequence getTeaser() {
        return mTeaser;
    }

    @Override
    public CharSequence getTitle() {
        return mTitle;
    }

    @Override
    public boolean hasAccess() {
        // For items built from JSON alone this stays false until getParent or the resolver-less
        // constructor has found the Issue.
        if(mPdfDocument != null && App.get().getAccessPolicy() != null) {
            return App.get().getAccessPolicy().hasDocAccess(mPdfDocument);
        }

        return false;
    }

    /**
     * Download state is reported as absent here: there is no local file, and the item is neither
     * downloading nor updated.
     */
    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public boolean isDownloading() {
        return false;
    }

    @Override
    public boolean isUpdated() {
        return false;
    }

    /**
     * Matches against the uuid as well as every stored article ID, ignoring case; the resolver
     * uses this to filter and order items.
     */
    public boolean hasArticleId(String articleId) {
        if(articleId == null)
            return false;

        // equalsIgnoreCase returns false for a null mGuid, so a missing uuid just falls through to
        // the list.
        if(articleId.equalsIgnoreCase(mGuid))
            return true;

        for(String item : mArticleIds) {
            if(item.equalsIgnoreCase(articleId))
                return true;
        }

        return false;
    }

    @NonNull
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();

        // Optional fields are written only when set, so re-reading through the JSON constructors
        // restores the same defaults; url, docId and duration are always written, and docId may be
        // -1.
        if(mItemId != -1) {
            json.put("id", mItemId);
        }

        if(mGuid != null) {
            json.put("uuid", mGuid);
        }

        json.put("url", mUrl);
        // Written under docId, the key the JSON constructors read first.
        json.put("docId", mPdfDocumentId);
        if(mPdfDocumentName != null)
            json.put("docName", mPdfDocumentName);

        if(mPdfDocumentReleaseDate != null)
            json.put("docDate", mPdfDocumentReleaseDate.getTime());

        JSONArray articleIdsJson = new JSONArray();
        for(String i : mArticleIds) {
            articleIdsJson.put(i);
        }
        if(articleIdsJson.length() > 0)
            json.put("articleIds", articleIdsJson);

        json.put("duration", mDuration);

        if(mTitle != null)
            json.put("title", mTitle);
        if(mSubtitle != null)
            json.put("subtitle", mSubtitle);
        if(mTeaser != null)
            json.put("teaser", mTeaser);
        if(mRessort != null)
            json.put("ressort", mRessort);
        if(mArtworkUrl != null)
            json.put("artworkUrl", mArtworkUrl);
        if(mDateModified != null)
            json.put("dateModified", mDateModified);

        return json;
    }
}
