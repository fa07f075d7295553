/*
 * Builds requests to a search and topic-monitoring API, sends them on the manager's executor, and
 * turns the streamed JSON replies into lists of display rows. A Builder fills the query's fields,
 * and build() derives the request parameter map from the query type and filter. execute,
 * loadNextSubset and the other loaders then send that map through P4PHttp or P4PDataSource, with
 * every loader except loadFromCache adding the current page number. For the loaders that stream
 * through this processor, each reply reaches processJson, which parses it into a Response chosen
 * by type and merges it after the pages already held. A static per-type registry lets only the
 * most recently started query of each type send its request, and finalizeQueryRequest advances the
 * page index on success and posts EV_QUERY_RESULT_SET_UPDATED.
 */
package com.obnomex.p4p.tmgs;

import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4plib.R;
import com.obnomex.util.DateUtils;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Query against the TMGS API; builds the request parameters and parses the paged response.
 */

public class TMGSQuery extends P4PHttp.GSONStreamProcessor implements EvReceiver {

    /**
     * When false, errors caught during parsing or request building are swallowed without a stack
     * trace.
     */
    private static final boolean DBG = false;

    public static final String PARAM_APP_ID = "appId";
    public static final String PARAM_SSO_ID = "ssoId";

    public static final String PARAM_PHRASE = "phrase";
    public static final String PARAM_SECOND_SEARCH = "secondSearch";
    public static final String PARAM_PERSIST = "persist";
    public static final String PARAM_PERSIST_FILTERS = "persistFilters";
    public static final String PARAM_FOLDER_ID = "folderId";
    public static final String PARAM_DEACTIVATE_FOLDERS = "deactivateFolders";
    public static final String PARAM_BOOKMARKS = "bookmarks";
    public static final String PARAM_PAGE_IDX = "pageNum";
    public static final String PARAM_NUM_ITEMS_PER_PAGE = "numItemsPerPage";

    public static final String PARAM_DOWNLOADED_ISSUES_IDS = "downloadedDocumentsIds";
    public static final String PARAM_ACCESSIBLE_ISSUES_IDS = "boughtDocumentsIds";
    public static final String PARAM_RANGE = "range";

    /**
     * The same keys are written as filter parameters in build() and read back from the reply's
     * filters object in parseFilters, so a rename must stay in step on both sides.
     */
    public static final String K_ONLY_ACCESSIBLE = "onlyBought";
    public static final String K_ONLY_DOWNLOADED = "onlyDownloaded";
    public static final String K_CONTENT_TYPE = "docType";
    public static final String K_DATE_START = "dateStart";
    public static final String K_DATE_END = "dateEnd";
    public static final String K_GROUPS_IDS = "pdfPlacesIds";

    /**
     * Selects the parameters added in build(), the Response subclass made by createResponse, and
     * the slot in the latest-query registry, which is keyed by ordinal; reordering constants
     * changes those slots.
     */
    public static enum TYPE {
        SEARCH,
        TOPIC_MONITOR_GET,
        TOPIC_MONITOR_ADD,
        TOPIC_MONITOR_DELETE,
        TOPIC_MONITOR_LIST,
        TOPIC_MONITOR_NEW_HITS_COUNT,
        TOPIC_MONITOR_MERGE,
        BOOKMARKS_ORGANIZE,
        TOPIC_MONITOR_SUGGESTIONS,
        SEARCH_COUNT,
        SEARCH_COUNT_RESET
    }

    /**
     * Reads a reply whose data array maps folder ids to hit counts, filling mTopicResultsByGsId
     * instead of the folder list and items that the base Response builds.
     */
    final class TopicCountsResponse extends Response {

        /**
         * Only the data member is read; every other top-level member is skipped, so no items or
         * display rows are built for this reply.
         */
        @Override
        public final void parse(JsonReader r) throws IOException {
            r.beginObject();

            while (r.hasNext()) {
                String name = r.nextName();

                if (name.equals(K_DATA))
                    parseFolders(r);
                else
                    r.skipValue();
            }

            r.endObject();
        }

        /**
         * Overrides the base folder parser, so a data array is read as count entries rather than
         * folder objects.
         */
        @Override
        public final void parseFolders(JsonReader r) throws IOException {
            // array of {"folderId": ..., "count": ...} objects

            r.beginArray();
            while (r.hasNext()) {

                // The defaults mark an entry as incomplete, so an entry missing either member is
                // not stored.
                String folderId = null;
                int count = -1;

                r.beginObject();
                while (r.hasNext()) {

                    String name = r.nextName();

                    if (name.equals(K_FOLDER_ID))
                        folderId = r.nextString();
                    else if (name.equals(K_COUNT))
                        count = r.nextInt();
                    else
                        r.skipValue();
                }
                r.endObject();

                // Only positive counts are kept: for example, {"folderId":"a","count":0} is
                // dropped and {"folderId":"b","count":3} stores b to 3; a repeated folder id keeps
                // the last count.
                if (folderId != null && count > 0)
                    mTopicResultsByGsId.put(folderId, count);
            }
            r.endArray();
        }
    }

    /**
     * Used for add, delete, list and suggestion replies, whose body is a bare folder array at the
     * top level rather than an object, so it goes straight to parseFolders and no display rows are
     * generated.
     */
    final class TopicFoldersResponse extends Response {
        @Override
        public final void parse(JsonReader r) throws IOException {
            parseFolders(r);
        }
    }

    /**
     * Used for the new-hits reply; only numFound is read into mTotalResults, which stays -1 if the
     * member is absent.
     */
    final class NewHitsCountResponse extends Response {
        @Override
        public final void parse(JsonReader r) throws IOException {
            r.beginObject();

            while (r.hasNext()) {

                String name = r.nextName();

                if (name.equals(K_TOTAL_NUM_FOUND))
                    mTotalResults = r.nextInt();
                else
                    r.skipValue();
            }

            r.endObject();
        }
    }

    /**
     * Holds one parsed reply or the merge of several pages, and is also the P4PDataSource target
     * when loading from cache or server. As a non-static inner class it reads the owning query's
     * type, page size, bookmarks and date format while parsing.
     */
    public class Response extends P4PDataSource.DataSourceObject {

        private static final String EMPTY_STRING = "";

        /**
         * Null until parseFilters runs, which happens only when the reply has a filters object.
         */
        protected TMGSFilter mFilter;

        public final static String K_RESPONSE_HEADER = "responseHeader";
        public final static String K_RESPONSE = "response";
        public final static String K_FILTERS = "filters";
        public static final String K_HIGHLIGHTING = "highlighting";

        public static final String K_DOCS = "docs";
        public static final String K_GSID = "id";
        public static final String K_TITLE = "title";
        public static final String K_SUBTITLE = "subtitle";
        public static final String K_BODY = "body";

        public static final String K_START = "start";
        public static final String K_TITLE_HIGHLIGHT = "title_highlight";
        public static final String K_SUBTITLE_HIGHLIGHT = "subtitle_highlight";
        public static final String K_BODY_HIGHLIGHT = "body_highlight";
        public static final String K_SECOND_SEARCH_RESULTS = "secondSearch";

        public static final String K_TM_FOLDERS = "folders";
        public static final String K_FOLDER_ID = "folderId";


        public static final String K_DATA = "data";
        public static final String K_COUNT = "count";
        public static final String K_IMAGE_SRC = "image_src";
        public final static String K_TOTAL_NUM_FOUND = "numFound";

        /**
         * Rows handed to the list: the result items plus inserted date or section headers and
         * optional notice and load-more rows; rebuilt from mResultItems by generateDisplayedItems.
         */
        protected List<TMGSItem> mDisplayedItems = new ArrayList<>();

        /**
         * Result items in server order, each joined to its article; after a merge, earlier pages
         * come first.
         */
        protected List<TMGSItem> mResultItems = new ArrayList<>();
        /**
         * Highlight items keyed by result id, filled by parseHighlighting and used as the join
         * target when articles are matched after parsing.
         */
        protected Map<String, TMGSItem> mHighlightItemsById = new HashMap<>();

        protected List<TMGSTopicFolder> mTopicFolders = new ArrayList<>();

        /**
         * Keys are lowercased clean phrases, so lookups must lowercase too; two folders with the
         * same phrase leave only the later one here, while both stay in mTopicFolders.
         */
        protected Map<String, TMGSTopicFolder> mTopicFoldersByPhrase = new HashMap<>();

        protected Map<String, TMGSTopicFolder> mTopicFoldersByGsId = new HashMap<>();

        /**
         * Articles from docs in reply order; after parse() it holds only those that matched a
         * highlight item, and for bookmark replies a known bookmark too.
         */
        protected List<TMGSArticle> mArticlesSortedFromServer = new ArrayList<>();

        protected int mStartIdx; // 0
        /**
         * -1 means the reply carried no numFound; merge keeps the newer page's value unless it is
         * -1.
         */
        protected int mTotalResults = -1;

        protected Map<String, Integer> mTopicResultsByGsId = new HashMap<>();

        protected boolean mDisplayingSecondSearchResults; // false
        /**
         * Set by parse() when the page was full and by merge() when both sides were full; adds the
         * load-more row in generateDisplayedItems.
         */
        protected boolean mCanLoadMoreResults; // false

        public boolean canLoadMoreResults() {
            return mCanLoadMoreResults;
        }

        /**
         * Rebuilds the row list from scratch: an optional notice row, then each result item
         * preceded by a header whenever its section id, or its date, differs from the previous
         * item's. For example, items dated A, A, B give header A, item, item, header B, item.
         */
        protected void generateDisplayedItems() {

            mDisplayedItems.clear();

            if (mDisplayingSecondSearchResults) {
                mDisplayedItems
                        .add(new TMGSItem(R.layout.p4p_tmgs_item_displaying_other_results));
            }

            // The static switch picks section grouping over date grouping for every query.
            if (USES_SECTION_SEPARATOR) {
                String sectionId = "";
                TMGSItem item;
                for (int idx = 0; idx < mResultItems.size(); idx++) {
                    item = mResultItems.get(idx);
                    if (!sectionId.equals(item.getSectionId())) {
                        mDisplayedItems.add(new TMGSItem(item.getDate(), item.getSectionId()));
                        sectionId = item.getSectionId();
                    }
                    mDisplayedItems.add(item);
                }
            } else {
                // The epoch start value is a sentinel, so the first item gets a header unless its
                // date is exactly the epoch.
                Date date = new Date(0);
                TMGSItem item;
                for (int idx = 0; idx < mResultItems.size(); idx++) {
                    item = mResultItems.get(idx);
                    if (!date.equals(item.getDate())) {
                        mDisplayedItems.add(new TMGSItem(item.getDate()));
                        date = item.getDate();
                    }
                    mDisplayedItems.add(item);
                }
            }

            // The load-more row is always the last row, after all items.
            if (mCanLoadMoreResults)
                mDisplayedItems.add(new TMGSItem(R.layout.p4p_tmgs_item_load_more));
        }

        public List<TMGSItem> getArticleItems() {
            return mResultItems;
        }

        public List<TMGSItem> getDisplayedItems() {
            return mDisplayedItems;
        }

        public TMGSFilter getFilter() {
            return mFilter;
        }

        public int getStartIdx() {
            return mStartIdx;
        }

        public List<TMGSTopicFolder> getTopicFolders() {
            return mTopicFolders;
        }

        public Map<String, TMGSTopicFolder> getTopicFoldersByGsId() {
            return mTopicFoldersByGsId;
        }

        public Map<String, TMGSTopicFolder> getTopicFoldersByPhrase() {
            return mTopicFoldersByPhrase;
        }

        public int getTotalResults() {
            return mTotalResults;
        }

        public boolean isDisplayingSecondSearchResults() {
            return mDisplayingSecondSearchResults;
        }

        /**
         * Parses the cached or downloaded body as UTF-8 JSON; the timestamp is not used here.
         */
        @Override
        public void loadStateFromOriginalStream(long timestamp, InputStream is)
                throws IOException, ParseException {
            JsonReader reader = new JsonReader(new InputStreamReader(is, "utf-8"));
            parse(reader);
            reader.close();
        }

        /**
         * Called as newPage.merge(oldPage) from processJson, so o holds the earlier pages and
         * their items are put first. Folders, counts and the filter are taken from this page when
         * present, while the start index and the second-search flag come from the earlier pages.
         * The result is always a plain Response, whatever subclass the two inputs are.
         */
        public Response merge(Response o) {
            Response r = new Response();
            r.mResultItems.addAll(o.mResultItems);
            r.mResultItems.addAll(mResultItems);

            // The folder collections are shared with this page rather than copied.
            r.mTopicFolders = mTopicFolders;
            r.mTopicFoldersByPhrase = mTopicFoldersByPhrase;
            r.mTopicFoldersByGsId = mTopicFoldersByGsId;
            r.mTopicResultsByGsId = mTopicResultsByGsId;
            r.mFilter = (mFilter != null) ? mFilter : o.mFilter;
            r.mTotalResults = (mTotalResults != -1) ? mTotalResults : o.mTotalResults;
            r.mStartIdx = o.mStartIdx;
            r.mDisplayingSecondSearchResults = o.mDisplayingSecondSearchResults;

            // More can be loaded only when both sides reached the page size; with 20 per page, 40
            // older items plus a new page of 20 gives true, but a new page of 7 gives false and
            // drops the load-more row.
            if (mResultItems.size() >= mMaxItemsPerPage && o.mResultItems.size() >= mMaxItemsPerPage)
                r.mCanLoadMoreResults = true;
            else
                r.mCanLoadMoreResults = false;

            r.generateDisplayedItems();

            return r;
        }

        /**
         * Reads a full search or bookmarks reply, then joins each docs article to the highlight
         * item with the same id, keeping the docs order. The top level must be an object,
         * otherwise IllegalArgumentException is thrown before anything is read; member names are
         * matched ignoring case.
         */
        public void parse(JsonReader r)
                throws IOException, ParseException {

            if (r.peek() != JsonToken.BEGIN_OBJECT)
                throw new IllegalArgumentException();

            r.beginObject();

            while (r.hasNext()) {

                String name = r.nextName();
                // Members may come in any order, since the join below runs only after the whole
                // object has been read.
                if (name.equalsIgnoreCase(K_TM_FOLDERS)) {
                    parseFolders(r);
                } else if (name.equalsIgnoreCase(K_RESPONSE)) {
                    parseResponse(r);
                } else if (name.equalsIgnoreCase(K_RESPONSE_HEADER)) {
                    parseResponseHeader(r);
                } else if (name.equalsIgnoreCase(K_FILTERS)) {
                    parseFilters(r);
                } else if (name.equalsIgnoreCase(K_HIGHLIGHTING)) {
                    parseHighlighting(r);
                } else if (name.equalsIgnoreCase(K_SECOND_SEARCH_RESULTS)) {
                    mDisplayingSecondSearchResults = r.nextBoolean();
                } else
                    r.skipValue();
            }

            r.endObject();

            /* attach article data to the highlight items, in server order */

            if (getType() == TYPE.BOOKMARKS_ORGANIZE) {
                // For bookmark replies an article is kept only if it has a highlight item and its
                // bookmark id is a key in the query's bookmark map (keyed by decimal id in
                // Builder.setBookmarks); otherwise it is removed from the article list.
                String bookmarkId;
                TMGSBookmark bookmark;
                Iterator<TMGSArticle> itArt = mArticlesSortedFromServer.iterator();
                TMGSItem qrItem;
                TMGSArticle article;
                while (itArt.hasNext()) {
                    article = itArt.next();
                    qrItem = mHighlightItemsById.get(article.getGsId());
                    if (qrItem == null) {
                        itArt.remove();
                    } else {
                        bookmarkId = article.getBookmarkId();
                        bookmark = mBookmarks.get(bookmarkId);
                        if (bookmark == null) {
                            itArt.remove();
                        } else {
                            if (bookmark.getType() == TMGSBookmark.TYPE.ARTICLE)
                                bookmark.setArticle(article);

                            qrItem.setBookmark(bookmark);

                            mResultItems.add(qrItem); // parsing preserves the order of the JSON array
                        }
                    }
                }
                // Counted after removals: with 20 per page, 20 docs of which one lacks
                // highlighting leaves 19, so no more pages are offered.
                mCanLoadMoreResults = (mArticlesSortedFromServer.size() == mMaxItemsPerPage);
            } else {
                // Other replies join on the result id alone and attach the article to its
                // highlight item.
                TMGSItem qrItem;
                TMGSArticle article;
                Iterator<TMGSArticle> itArt = mArticlesSortedFromServer.iterator();
                while (itArt.hasNext()) {
                    article = itArt.next();
                    qrItem = mHighlightItemsById.get(article.getGsId());
                    if (qrItem == null) {
                        itArt.remove();
                    } else {
                        qrItem.setArticle(article);

                        mResultItems.add(qrItem); // parsing preserves the order of the JSON array
                    }
                }

                mCanLoadMoreResults = (mArticlesSortedFromServer.size() == mMaxItemsPerPage);
            }

            // Rows are rebuilt only after the join, since they depend on the final item list and
            // the load-more flag.
            generateDisplayedItems();
        }

        /**
         * Returns the first string of a highlight array, or an empty string if the array is empty
         * or its first entry is not a string; any further entries are skipped.
         */
        protected String parseContentArray(JsonReader r) throws IOException {
            String html = EMPTY_STRING;

            r.beginArray();

            // If nextString fails on a non-string first entry, it is not consumed, and the skip
            // loop below consumes it along with the rest.
            if (r.peek() != JsonToken.END_ARRAY) {
                try {

                    html = r.nextString();

                } catch (Throwable th) {

                    if (DBG)
                        th.printStackTrace();
                }
            }

            while (r.hasNext())
                r.skipValue();

            r.endArray();

            return html;
        }

        /**
         * One date format with GS_RESULT_DATE_FORMAT serves the whole array, and each TMGSArticle
         * is built from the reader at the current element; the loop moves forward only because
         * that constructor consumes one element per call.
         */
        protected void parseDocsArray(JsonReader r) throws IOException {

            r.beginArray();

            SimpleGMTDateFormat sdf = new SimpleGMTDateFormat(GS_RESULT_DATE_FORMAT, Locale.getDefault());
            TMGSArticle article;
            while (r.hasNext()) {

                article = new TMGSArticle(r, sdf);

                mArticlesSortedFromServer.add(article);
            }

            r.endArray();
        }

        /**
         * Rebuilds the filter the server applied, so the UI can show it. Bookmark queries start
         * from the app's default bookmarks filter, and others from an empty builder. Dates use the
         * owning query's yyyy-MM-dd format, and a date that does not parse throws ParseException
         * out of parse().
         */
        protected void parseFilters(JsonReader r)
                throws IOException, ParseException {

            r.beginObject();

            TMGSFilter.Builder builder = (getType() == TYPE.BOOKMARKS_ORGANIZE) ? new TMGSFilter.Builder(
                    TMGSManager.get().getAppCallback().getDefaultBookmarksFilter()) :
                    new TMGSFilter.Builder();

            while (r.hasNext()) {
                String name = r.nextName();

                if (name.equals(K_ONLY_ACCESSIBLE)) {
                    builder.setOnlyAccessible(r.nextBoolean());
                } else if (name.equals(K_ONLY_DOWNLOADED)) {
                    builder.setOnlyDownloaded(r.nextBoolean());
                } else if (name.equals(K_CONTENT_TYPE)) {
                    builder.setSelectedContentTypeOption(r.nextString());
                } else if (name.equals(K_DATE_START)) {
                    String val = r.nextString();

                    Date d = mSdf.parse(val);
                    builder.setStartDate(d);
                } else if (name.equals(K_DATE_END)) {
                    builder.setEndDate(mSdf.parse(r.nextString()));
                } else if (name.equals(K_GROUPS_IDS)) {
                    // Group ids come as one comma-separated string, and empty pieces are skipped:
                    // "3,,7" selects 3 and 7. A piece that is not a number ends the loop, so
                    // "3,x,7" selects only 3.
                    try {
                        String[] groupIds = r.nextString().split(",");
                        for (int idx = 0; idx < groupIds.length; idx++) {
                            if (groupIds[idx].length() > 0) {
                                builder.setGroupSelected(Integer.parseInt(groupIds[idx]), true);
                            }
                        }
                    } catch (Throwable th) {
                        if (DBG)
                            th.printStackTrace();
                    }
                } else
                    r.skipValue();
            }

            r.endObject();

            mFilter = builder.build();
        }

        /**
         * Each folder goes into the list and both lookup maps. A folder whose construction throws
         * is passed over with skipValue, and reading continues.
         */
        protected void parseFolders(JsonReader r) throws IOException {

            r.beginArray();

            TMGSTopicFolder tf;
            while (r.hasNext()) {
                try {

                    tf = new TMGSTopicFolder(r);
                    mTopicFolders.add(tf);
                    mTopicFoldersByPhrase.put(tf.getCleanPhrase().toLowerCase(), tf);
                    mTopicFoldersByGsId.put(tf.getGsFolderId(), tf);
                } catch (Throwable th) {
                    r.skipValue();
                }
            }

            r.endArray();
        }

        /**
         * Reads an object keyed by result id whose values hold title, subtitle and body highlight
         * arrays and image sources; each becomes a TMGSItem keyed by its id for the join in
         * parse().
         */
        protected void parseHighlighting(JsonReader r) throws IOException {

            List<String> imgSources;
            String titleHighlight;
            String subtitleHighlight;
            String bodyHighlight;
            TMGSItem item;

            r.beginObject();

            while (r.hasNext()) {

                String gsId = r.nextName(); // result item id
                r.beginObject();
                {
                    // Reset for each entry, so a missing field gives an empty string and no image
                    // sources rather than values left from the previous entry.
                    imgSources = null;
                    titleHighlight = EMPTY_STRING;
                    subtitleHighlight = EMPTY_STRING;
                    bodyHighlight = EMPTY_STRING;

                    while (r.hasNext()) {
                        String name = r.nextName();
                        if (name.equals(K_TITLE_HIGHLIGHT)) {
                            titleHighlight = parseContentArray(r);
                        } else if (name.equals(K_SUBTITLE_HIGHLIGHT)) {
                            subtitleHighlight = parseContentArray(r);
                        } else if (name.equals(K_BODY_HIGHLIGHT)) {
                            bodyHighlight = parseContentArray(r);
                        } else if (name.equals(K_IMAGE_SRC)) {
                            imgSources = parseImgSourcesArray(r);
                        } else
                            r.skipValue();
                    }
                    r.endObject();

                    item = new TMGSItem(gsId, titleHighlight, subtitleHighlight, bodyHighlight);
                    if (imgSources != null)
                        item.setImgSources(imgSources);
                    // A repeated id replaces the earlier item.
                    mHighlightItemsById.put(item.getGsId(), item);
                }
            }

            r.endObject();
        }

        /**
         * Collects the docs, numFound and start members; other members are skipped.
         */
        protected void parseResponse(JsonReader r) throws IOException {

            r.beginObject();

            while (r.hasNext()) {
                String name = r.nextName();
                if (name.equals(K_DOCS)) {
                    parseDocsArray(r);
                } else if (name.equals(K_TOTAL_NUM_FOUND)) {
                    mTotalResults = r.nextInt();
                } else if (name.equals(K_START)) {
                    mStartIdx = r.nextInt();
                } else
                    r.skipValue();
            }

            r.endObject();
        }

        /**
         * The header carries nothing used here, so the whole value is skipped.
         */
        protected void parseResponseHeader(JsonReader r) throws IOException {
            r.skipValue();
        }

        /**
         * Returns the string entries of an image array, or null when there are none, so callers
         * keep the item's own default in that case.
         */
        private List<String> parseImgSourcesArray(JsonReader r) throws IOException {

            r.beginArray();

            String html;
            List<String> imgSources = null;
            // A non-string entry makes nextString throw without consuming it; skipValue in the
            // catch moves past it so the loop can end.
            while (r.peek() != JsonToken.END_ARRAY) {
                try {
                    html = r.nextString();

                    if (imgSources == null)
                        imgSources = new ArrayList<>();

                    imgSources.add(html);

                } catch (Throwable th) {

                    if (DBG)
                        th.printStackTrace();

                    // skip the entry that is not a string
                    r.skipValue();
                }
            }

            r.endArray();

            return imgSources;
        }
    }

    /**
     * Each Builder makes one new query in its constructor, so the manager must already be set up;
     * every setter writes straight into that query, and build() returns the same instance.
     */
    public static class Builder {

        /**
         * GMT yyyy-MM-dd format for filter dates sent in build(); parseFilters reads replies with
         * the query's own format of the same pattern.
         */
        protected SimpleDateFormat mSdf = new SimpleGMTDateFormat("yyyy-MM-dd");

        protected TMGSQuery mReq;

        public Builder() {
            mReq = new TMGSQuery();
        }

        /**
         * Fills a new Response with placeholder items, replacing any earlier one. Dates start from
         * the current calendar time and move one day forward after each index divisible by 4 or 7;
         * for 9 items this gives days D, D+1 for items 1 to 4, D+2 for 5 to 7, and D+3 for item 8.
         */
        public Builder addDummyItems(int howMany) {

            Calendar c = DateUtils.getCalendar();
            mReq.mResp = mReq.new Response();
            if (mReq.mResp.mResultItems.size() > 0)
                c.setTime(mReq.mResp.mResultItems.get(mReq.mResp.mResultItems.size() - 1).getDate());

            String headline;
            String title;
            TMGSItem item;
            for (int idx = 0; idx < howMany; idx++) {
                headline = "Dummy item title " + idx;
                title = "Dummy item headline / subtitle for dummy item " + idx + " with longer extended text to test varying item height";
                // Every third item, from index 0, uses the long text as its headline to vary row
                // height.
                if ((idx % 3) == 0)
                    headline = title;

                item = new TMGSItem(
                        "dummyGsId-" + idx,
                        headline,
                        title,
                        "Dummy item intro text. Lorem ipsum dolor sit amet, consectetur adipiscing elit, " +
                                "sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad " +
                                "minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea " +
                                "commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit " +
                                "esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat " +
                                "non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.");

                item.setArticle(new TMGSArticle(c.getTime()));

                mReq.mResp.mResultItems.add(item);

                if (((idx % 4) == 0) || ((idx % 7) == 0))
                    c.add(Calendar.DAY_OF_YEAR, 1);
            }
            mReq.mResp.generateDisplayedItems();

            return this;
        }

        /**
         * Creates a new parameter map each call, holding app and session ids, accessible and
         * downloaded issue ids, page size and ranges, then filter values and type-specific values.
         * The page number is not set here; each loader except loadFromCache adds it at send time.
         */
        public TMGSQuery build() {
            mReq.mReqPostParams = new HashMap<>();
            mReq.mReqPostParams.put(PARAM_APP_ID, mReq.mAppId);
            if (mReq.mSsoId != null) {
                mReq.mReqPostParams.put(PARAM_SSO_ID, mReq.mSsoId);
            }
            mReq.mReqPostParams.put(PARAM_APP_ID, mReq.mAppId);
            mReq.mReqPostParams.put(PARAM_ACCESSIBLE_ISSUES_IDS, TMGSManager.get()
                    .getAccessibleIssuesIdsString());
            mReq.mReqPostParams.put(PARAM_DOWNLOADED_ISSUES_IDS, TMGSManager.get()
                    .getDownloadedIssuesIdsString());
            mReq.mReqPostParams.put(PARAM_NUM_ITEMS_PER_PAGE,
                    Integer.toString(TMGSManager.get().getAppCallback().getResultsPagingItemsCount()));

            mReq.mReqPostParams.put(PARAM_RANGE,
                    TMGSManager.get().getAppCallback().getPdfPlaceRanges(mReq.mType).toString());

            // Without a filter no filter keys are sent. With one, both dates must be non-null,
            // because SimpleDateFormat.format rejects null.
            if (mReq.mFilter != null) {
                mReq.mReqPostParams.put(K_ONLY_ACCESSIBLE,
                        Boolean.toString(mReq.mFilter.getFlagOnlyAccessibleIssues()));
                mReq.mReqPostParams.put(K_ONLY_DOWNLOADED,
                        Boolean.toString(mReq.mFilter.getFlagOnlyDownloadedIssues()));
                String od = mReq.mFilter.getSelectedContentTypeString();
                if (od != null)
                    mReq.mReqPostParams.put(K_CONTENT_TYPE, od);
                mReq.mReqPostParams.put(K_GROUPS_IDS, mReq.mFilter.getSelectedPdfGroupsIdsString());
                mReq.mReqPostParams.put(K_DATE_START, mSdf.format(mReq.mFilter.getStartDate()));
                mReq.mReqPostParams.put(K_DATE_END, mSdf.format(mReq.mFilter.getEndDate()));
            }

            // Types without a case here send only the common parameters.
            switch (mReq.mType) {
                case SEARCH:

                    mReq.mReqPostParams.put(PARAM_SECOND_SEARCH, Boolean.toString(mReq.mCanPerformSecondSearch));
                    mReq.mReqPostParams.put(PARAM_PERSIST, Boolean.toString(mReq.mPersist));
                    mReq.mReqPostParams.put(PARAM_PHRASE, mReq.mPhrase);

                    break;
                case TOPIC_MONITOR_GET:

                    if (mReq.mDeactivatedThemeFolderIds != null)
                        mReq.mReqPostParams.put(PARAM_DEACTIVATE_FOLDERS, mReq.mDeactivatedThemeFolderIds);

                    mReq.mReqPostParams.put(PARAM_PERSIST_FILTERS, Boolean.toString(mReq.mPersistFilters));

                    break;
                case TOPIC_MONITOR_ADD:

                    mReq.mReqPostParams.put(PARAM_PHRASE, mReq.mPhrase);

                    break;
                case TOPIC_MONITOR_DELETE:

                    mReq.mReqPostParams.put(PARAM_FOLDER_ID, mReq.mTopicFolder.getGsFolderId());

                    break;
                // Count requests remove the issue id lists added above.
                case SEARCH_COUNT:

                    mReq.mReqPostParams.remove(PARAM_ACCESSIBLE_ISSUES_IDS);
                    mReq.mReqPostParams.remove(PARAM_DOWNLOADED_ISSUES_IDS);

                    break;
                // The device id and folder id are sent only when present.
                case SEARCH_COUNT_RESET:

                    String udid = TMGSManager.get().getAppCallback().getUDID();
                    if (udid != null)
                        mReq.mReqPostParams.put("udid", udid);

                    if (mReq.mTopicFolder != null)
                        mReq.mReqPostParams.put(TMGSQuery.PARAM_FOLDER_ID, mReq.mTopicFolder.getGsFolderId());

                    mReq.mReqPostParams.remove(PARAM_ACCESSIBLE_ISSUES_IDS);
                    mReq.mReqPostParams.remove(PARAM_DOWNLOADED_ISSUES_IDS);

                    break;
                // Bookmarks go as one JSON array string; with no bookmarks set, the array is empty
                // and "[]" is still sent.
                case BOOKMARKS_ORGANIZE:
                    JSONArray bookmarks = new JSONArray();
                    JSONObject bookmark;
                    try {

                        TMGSBookmark b;
                        if (mReq.mBookmarks != null)
                            for (Map.Entry<String, TMGSBookmark> entry : mReq.mBookmarks.entrySet()) {
                                b = entry.getValue();
                                bookmark = new JSONObject();
                                bookmark.put("id", b.getId());
                                bookmark.put("documentId", b.getIssueId());
                                // A null article id is sent as an empty string.
                                bookmark.put("articleId", b.getArticleId() == null ? "" : b.getArticleId());
                                bookmark.put("createdAt", b.getCreatedAt());

                                bookmarks.put(bookmark);
                            }
                    } catch (Throwable th) {
                        if (DBG)
                            th.printStackTrace();
                    }

                    mReq.mReqPostParams.put(PARAM_BOOKMARKS, bookmarks.toString());

                    break;
            }

            return mReq;
        }

        public Builder setAppId(String appId) {
            mReq.mAppId = appId;
            return this;
        }

        /**
         * Bookmarks accumulate across calls and are keyed by decimal id, the key parse() looks up
         * for bookmark replies; a repeated id replaces the earlier bookmark.
         */
        public Builder setBookmarks(List<TMGSBookmark> bookmarks) {
            // index bookmarks by id for lookup while parsing the results
            if (mReq.mBookmarks == null)
                mReq.mBookmarks = new HashMap<>();
            TMGSBookmark b;
            for (int idx = 0; idx < bookmarks.size(); idx++) {
                b = bookmarks.get(idx);
                mReq.mBookmarks.put(Integer.toString(b.getId()), b);
            }
            return this;
        }

        public Builder setFilter(TMGSFilter filter) {
            mReq.mFilter = filter;
            return this;
        }

        public Builder setHttpMethod(String method) {
            mReq.mHttpMethod = method;
            return this;
        }

        public Builder setPersist(boolean persist) {
            mReq.mPersist = persist;
            return this;
        }

        public Builder setPersistFilters(boolean persist) {
            mReq.mPersistFilters = persist;
            return this;
        }

        public Builder setSearchPhrase(String phrase) {
            mReq.mPhrase = phrase;
            return this;
        }

        public Builder setSecondSearch(boolean secondSearch) {
            mReq.mCanPerformSecondSearch = secondSearch;
            return this;
        }

        public Builder setSsoId(String ssoId) {
            mReq.mSsoId = ssoId;
            return this;
        }

        /**
         * Needed for TOPIC_MONITOR_DELETE, where build() reads the folder id without a null check,
         * and optional for SEARCH_COUNT_RESET.
         */
        public Builder setTopicFolder(TMGSTopicFolder themeFolder) {
            mReq.mTopicFolder = themeFolder;
            return this;
        }

        /**
         * Derives a comma-separated list of inactive folder ids: folders 12 active, 15 and 19
         * inactive give "15,19". A list with no inactive folders gives an empty string, which is
         * still sent; a null list gives null, and nothing is sent.
         */
        public Builder setTopicFolders(List<TMGSTopicFolder> themeFRef) {
            mReq.mThemeFolders = themeFRef;
            if (mReq.mThemeFolders == null)
                mReq.mDeactivatedThemeFolderIds = null;
            else {

                StringBuilder sb = new StringBuilder();

                TMGSTopicFolder folder;
                for (Iterator<TMGSTopicFolder> iterator = mReq.mThemeFolders.iterator(); iterator.hasNext(); ) {

                    folder = iterator.next();

                    if (!folder.isActive())
                        sb.append(folder.getGsFolderId()).append(',');
                }

                // Removes the trailing comma left by the loop.
                if (sb.length() > 0)
                    sb.deleteCharAt(sb.length() - 1);

                mReq.mDeactivatedThemeFolderIds = sb.toString();
            }
            return this;
        }

        public Builder setType(TYPE type) {
            mReq.mType = type;
            return this;
        }
    }

    /**
     * When true, display rows are grouped by section id; otherwise by date.
     */
    public static boolean USES_SECTION_SEPARATOR;

    /**
     * Date pattern for article timestamps in docs.
     */
    private static final String GS_RESULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Most recently started query for each type, keyed by the type's ordinal and guarded by its
     * own monitor, because executor threads and callers read it concurrently.
     */
    private static SparseArray<TMGSQuery> mLatestQueryByType = new SparseArray<>();

    private static TMGSQuery getLatestQueryByType(TYPE type) {
        synchronized (mLatestQueryByType) {
            return mLatestQueryByType.get(type.ordinal());
        }
    }

    /* package */static boolean isLatestQueryForItsType(TMGSQuery q) {
        // Add and delete always count as latest, so a newer query of the same type never cancels
        // them.
        if (q.getType() == TYPE.TOPIC_MONITOR_ADD || q.getType() == TYPE.TOPIC_MONITOR_DELETE)
            return true;
        synchronized (mLatestQueryByType) {
            return mLatestQueryByType.get(q.getType().ordinal()) == q;
        }
    }

    private static void setLatestQueryByType(TMGSQuery query) {
        synchronized (mLatestQueryByType) {
            mLatestQueryByType.put(query.getType().ordinal(), query);
        }
    }

    /**
     * Sent with every request; set through the Builder before build().
     */
    protected String mAppId;
    protected String mSsoId;

    /**
     * Null until build() runs; the loaders write into it, so build() must come first, and the page
     * number and any overrides from loadNextSubsetSync stay in it for later requests.
     */
    protected Map<String, String> mReqPostParams;

    protected TYPE mType;
    protected HashMap<String, TMGSBookmark> mBookmarks;
    protected TMGSFilter mFilter;

    protected String mPhrase;
    protected boolean mPersist;
    protected boolean mPersistFilters;
    protected boolean mCanPerformSecondSearch;

    protected long mTimestampMillis;
    /**
     * Page size taken from the app callback; compared with page sizes to decide whether more
     * results can be loaded.
     */
    protected int mMaxItemsPerPage;

    /**
     * One-based page number sent with each request and advanced only after a successful load.
     */
    protected int mNextResultsPageIdx;

    protected TMGSTopicFolder mTopicFolder;

    protected List<TMGSTopicFolder> mThemeFolders;
    protected String mDeactivatedThemeFolderIds = null;

    /**
     * The current, possibly merged, reply; written on executor threads and read by the UI, hence
     * volatile.
     */
    protected volatile Response mResp;

    /**
     * Non-null while a streamed request is in flight; execute and loadNextSubset return early
     * while it is set, and finalizeQueryRequest clears it.
     */
    protected volatile P4PHttp.Request mHttpReq;

    /**
     * Covers the gap between queuing a next-page runnable and setting mHttpReq, so a second call
     * in that gap does not queue another page.
     */
    private volatile boolean mSubsetPending;

    protected boolean mSuccess = false;

    /**
     * Any value other than "GET" is sent as POST.
     */
    protected String mHttpMethod = "POST";

    protected SimpleDateFormat mSdf = new SimpleGMTDateFormat("yyyy-MM-dd");

    /**
     * Registers for request-completion and data-source events, so every query receives those
     * events and must filter them by identity. Timestamp and page size come from the manager, and
     * the page starts at 1.
     */
    protected TMGSQuery() {

        EV.register("P4PHttp_asyncReqDone", this);
        EV.register("evP4PDataSourceLoaded", this);

        mTimestampMillis = TMGSManager.get().getTimestampMillis();
        mCanPerformSecondSearch = false;

        mMaxItemsPerPage = TMGSManager.get().getAppCallback().getResultsPagingItemsCount();

        mNextResultsPageIdx = 1;

        mType = TYPE.SEARCH;
    }

    /**
     * Chooses how a reply is parsed: add, delete, list and suggestions read a bare folder array;
     * new-hits reads a total; count types read per-folder counts; search, get, merge and bookmarks
     * use the full parser.
     */
    protected Response createResponse() {
        Response resp;
        switch (mType) {
            case TOPIC_MONITOR_ADD:
            case TOPIC_MONITOR_DELETE:
            case TOPIC_MONITOR_LIST:
            case TOPIC_MONITOR_SUGGESTIONS:
                resp = new TopicFoldersResponse();
                break;
            case TOPIC_MONITOR_NEW_HITS_COUNT:
                resp = new NewHitsCountResponse();
                break;
            case SEARCH_COUNT:
            case SEARCH_COUNT_RESET:
                resp = new TopicCountsResponse();
                break;
            default:
                resp = new Response();
                break;
        }
        return resp;
    }

    /**
     * Sends the current page in the background: it does nothing while a request is in flight,
     * marks this as the latest query of its type, then on the executor resolves the URL and drops
     * the request if the URL is null or a newer query of the same type has started since.
     */
    public void execute() {
        if (mHttpReq != null)
            return;

        setLatestQueryByType(this);

        Runnable r = new Runnable() {

            @Override
            public final void run() {

                // add page index to the parameters, build the request with this GSONStreamProcessor
                // and process the result synchronously

                String url = TMGSManager.get().getApiUrl(mType);

                if (url != null && isLatestQueryForItsType(TMGSQuery.this)) {

                    P4PHttp.RequestBuilder builder;
                    if (getHttpMethod() != null && getHttpMethod().equals("GET"))
                        builder = App.get().p4pHttp().GET(url);
                    else
                        builder = App.get().p4pHttp().POST(url);

                    mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
                    // Registering this object as processor makes P4PHttp stream the reply body
                    // into processJson before execSync returns.
                    builder.postParams(mReqPostParams).processResponseWith(TMGSQuery.this);
                    mHttpReq = builder.build();
                    mHttpReq.execSync();
                    // Runs on the executor thread right after the synchronous call, updating the
                    // page index and clearing the in-flight request.
                    finalizeQueryRequest();
                }
            }
        };

        TMGSManager.get().getExecutor().execute(r);
    }

    /**
     * Handles a data-source load from cache or server; only the data source whose data is this
     * query's current reply counts, since every query receives the same event. Success advances
     * the page, and the update event is posted for any status.
     */
    protected void finalizeQueryRequest(P4PDataSource<Response> dataSource) {

        if (dataSource.getData() == mResp) {

            if (dataSource.getStatus() == P4PDataSource.STATUS.LOADED_CACHE
                    || dataSource.getStatus() == P4PDataSource.STATUS.LOADED_SERVER) {
                mSuccess = true;
                ++mNextResultsPageIdx;
            }

            EV.post("EV_QUERY_RESULT_SET_UPDATED", TMGSQuery.this);
        }
    }

    public TMGSFilter getFilter() {
        return mFilter;
    }

    public String getHttpMethod() {
        return mHttpMethod;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public Response getReponse() {
        return mResp;
    }

    public long getTimestampMillis() {
        return mTimestampMillis;
    }

    public TYPE getType() {
        return mType;
    }

    public boolean isPersistFilters() {
        return mPersistFilters;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * Loads a cached reply into a fresh Response; it uses the parameter map as it stands, adds no
     * page number and does not change the latest-query registry. Nothing starts while a streamed
     * request is in flight or the current reply is still loading.
     */
    public void loadFromCache(String key) {
        String url = TMGSManager.get().getApiUrl(mType);

        if (url != null) {

            if ((mHttpReq == null)
                    && ((mResp == null) || (mResp.getStatus() != P4PDataSource.STATUS.LOADING))) {
                mResp = createResponse();

                P4PHttp.RequestBuilder builder;
                if (getHttpMethod() != null && getHttpMethod().equals("GET"))
                    builder = App.get().p4pHttp().GET(url).postParams(mReqPostParams);
                else
                    builder = App.get().p4pHttp().POST(url).postParams(mReqPostParams);

                new P4PDataSource<>(key, builder, App.get().currDate())
                        .loadFromCache(mResp, TMGSManager.get().getExecutor());
            }
        }
    }

    /**
     * Fetches the current page through a data source that also caches it, replacing the held reply
     * instead of merging into it. The same in-flight and loading checks apply, and the
     * latest-query check runs again on the executor.
     */
    public void loadFromServerAndCache(final String key) {

        if ((mHttpReq == null)
                && ((mResp == null) || (mResp.getStatus() != P4PDataSource.STATUS.LOADING))) {

            setLatestQueryByType(this);

            Runnable r = new Runnable() {

                @Override
                public void run() {

                    String url = TMGSManager.get().getApiUrl(mType);

                    if (url != null && isLatestQueryForItsType(TMGSQuery.this)) {

                        mResp = createResponse();

                        // add page index to the parameters
                        mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));

                        P4PHttp.RequestBuilder builder;
                        if (getHttpMethod() != null && getHttpMethod().equals("GET"))
                            builder = App.get().p4pHttp().GET(url).postParams(mReqPostParams);
                        else
                            builder = App.get().p4pHttp().POST(url).postParams(mReqPostParams);

                        P4PDataSource<Response> ds = new P4PDataSource<>(key, builder, App.get().currDate());

                        // finalizeQueryRequest(ds) is called directly after this call returns on
                        // the same executor thread.
                        ds.loadFromServer(mResp, false);

                        finalizeQueryRequest(ds);
                    }
                }
            };
            TMGSManager.get().getExecutor().execute(r);
        }
    }

    /**
     * Like execute, but also guarded by mSubsetPending, which is cleared when the runnable ends,
     * whether or not a request was sent.
     */
    public void loadNextSubset() {

        if (mHttpReq != null || mSubsetPending)
            return;

        mSubsetPending = true;

        setLatestQueryByType(this);

        Runnable r = new Runnable() {
            @Override
            public void run() {

                // add page index to the parameters, build the request with this GSONStreamProcessor
                // and process the result synchronously

                String url = TMGSManager.get().getApiUrl(mType);

                if (url != null && isLatestQueryForItsType(TMGSQuery.this)) {

                    P4PHttp.RequestBuilder builder;
                    if (getHttpMethod() != null && getHttpMethod().equals("GET"))
                        builder = App.get().p4pHttp().GET(url);
                    else
                        builder = App.get().p4pHttp().POST(url);

                    mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
                    builder.postParams(mReqPostParams).processResponseWith(TMGSQuery.this);
                    mHttpReq = builder.build();
                    mHttpReq.execSync();
                    finalizeQueryRequest();
                }
                mSubsetPending = false;
            }
        };

        TMGSManager.get().getExecutor().execute(r);
    }

    /**
     * Sends the next page on the caller's thread, always by POST, with no in-flight check. The
     * page size and accessible issue id it sets stay in the parameter map for later requests of
     * this query.
     */
    public void loadNextSubsetSync(int numItemsPerPage, int boughtIssuesId) {
        String url = TMGSManager.get().getApiUrl(mType);

        setLatestQueryByType(this);

        if (url != null && isLatestQueryForItsType(this)) {

            P4PHttp.RequestBuilder builder = App.get().p4pHttp().POST(url);

            mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
            mReqPostParams.put(PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(numItemsPerPage));
            mReqPostParams.put(PARAM_ACCESSIBLE_ISSUES_IDS, Integer.toString(boughtIssuesId));

            builder.postParams(mReqPostParams).processResponseWith(this);
            mHttpReq = builder.build();
            mHttpReq.execSync();

            finalizeQueryRequest();
        }
    }


    /**
     * Called with the streamed reply body; parses it into a new Response of the type-specific
     * class. The first page becomes the reply; later pages are merged after the pages already
     * held. Any parse error is swallowed and the held reply stays unchanged, so a failed page adds
     * nothing.
     */
    @Override
    public void processJson(JsonReader reader) {

        Response resp = createResponse();

        try {

            resp.parse(reader);

            if (mResp == null)
                mResp = resp;
            else
                mResp = resp.merge(mResp);
        } catch (Throwable th) {
            if (DBG)
                th.printStackTrace();
        }
    }

    /**
     * Routes completion of this query's own HTTP request to finalizeQueryRequest(), and any
     * data-source load event to the data-source overload, which checks ownership itself; it
     * returns true for every event.
     */
    @Override
    public boolean uiEvent(String evName, Object data) {

        if (data == mHttpReq) {
            finalizeQueryRequest();

        } else if (evName.equals("evP4PDataSourceLoaded")) {
            finalizeQueryRequest((P4PDataSource<Response>) data);
        }

        return true;
    }

    /**
     * Requires mHttpReq to be set. Success advances the page; clearing the request afterwards
     * allows the next execute or loadNextSubset. The update event is posted whether the request
     * succeeded or not.
     */
    protected void finalizeQueryRequest() {
        if (mHttpReq.getLastResponse().success()) {
            mSuccess = true;
            ++mNextResultsPageIdx;
        }
        mHttpReq = null;

        EV.post("EV_QUERY_RESULT_SET_UPDATED", TMGSQuery.this);
    }
}
