/*
 * Runs one topic search per topic folder and keeps a separate result per folder inside one
 * TopicQueryResponse. loadFromServerAndCache creates a new response and then loads page 1 of every
 * folder in turn on the shared executor, from cache and/or server. loadNextSubset(folder) fetches
 * that folder's next page and merges it into the folder's result. mNextResultsFolderPageIdx holds
 * the next page number per folder and moves up each time a folder page loads. Every search reuses
 * mReqPostParams, changing only its phrase and pageNum entries, and a finished full load or
 * next-page load posts EV_QUERY_RESULT_SET_UPDATED.
 */
package com.obnomex.app.tmgs;

import com.google.gson.stream.JsonReader;
import com.obnomex.app.R;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Object that encapsulates TM:GS topic folders.
 *
 * This class needs special handling in case there is more than one topic folder, since it fetches each folder with a separate
 * query + multiple "load next page" queries.
 *
 */
public class FAZTMGSTopicQuery extends TMGSQuery {

    /**
     * Maps a cache key (the queryId) to the query most recently started for it. All instances
     * share this map and touch it only inside blocks synchronized on the map, so a newer query for
     * the same key makes an older running load stop at its next folder.
     */
    private static HashMap<String, TMGSQuery> mLatestQueryByCache = new HashMap<>();

    /**
     * The value is the page the next loadNextSubset call requests: loading page 1 stores 2, and
     * each later page load adds one, so 2 becomes 3 once page 2 is merged.
     */
    protected HashMap<TMGSTopicFolder, Integer> mNextResultsFolderPageIdx = new HashMap<>(); // next page index per topic folder

    /**
     * mAuthors is only reported back by isAuthors. mloadCached makes the full load read each
     * folder's cache before the server.
     */
    private boolean mAuthors = false, mloadCached = false;

    private static TMGSQuery getLatestQueryByCacheKey(String cacheKey) {
        synchronized (mLatestQueryByCache) {
            return mLatestQueryByCache.get(cacheKey);
        }
    }

    private static boolean isLatestQueryForCacheKey(String cacheKey, TMGSQuery query) {
        synchronized (mLatestQueryByCache) {
            return mLatestQueryByCache.get(cacheKey) == query;
        }
    }

    private static void setLatestQueryByCacheKey(String cacheKey, TMGSQuery query) {
        synchronized (mLatestQueryByCache) {
            mLatestQueryByCache.put(cacheKey,query);
        }
    }

    public TopicQueryResponse getResponse() {
        return (TopicQueryResponse) mResp;
    }

    /**
     * Loading the whole query at once is not supported; loads go through loadFromServerAndCache or
     * loadFromCache.
     */
    @Override
    public void execute() {
        throw new UnsupportedOperationException();
    }

    public List<TMGSTopicFolder> getTopics() {
        return mThemeFolders;
    }

    /**
     * Advances the folder's page only when the data source ended at LOADED_CACHE or LOADED_SERVER.
     * With no stored index it stores pageIdx+1 (page 1 gives 2); otherwise it adds one to the
     * stored value and ignores pageIdx. Any other status leaves the map unchanged and returns
     * false.
     */
    protected boolean finalizeQueryRequest(TMGSTopicFolder q, P4PDataSource<TMGSQuery.Response> ds, int pageIdx) {
        if (ds.getStatus() == P4PDataSource.STATUS.LOADED_CACHE || ds.getStatus() == P4PDataSource.STATUS.LOADED_SERVER) {
            // update page idx
            Integer folderPageIdx = mNextResultsFolderPageIdx.get(q);
            folderPageIdx = (folderPageIdx == null) ? pageIdx+1 : folderPageIdx + 1;
            mNextResultsFolderPageIdx.put(q, folderPageIdx);
            return true;
        } else {
            return false;
        }
    }

    public static class Builder extends TMGSQuery.Builder {
        /**
         * Creates the query up front and fixes its type to TOPIC_MONITOR_GET; the setters below
         * write straight into that instance.
         */
        public Builder() {
            FAZTMGSTopicQuery query = new FAZTMGSTopicQuery();
            mReq = query;
            setType(TYPE.TOPIC_MONITOR_GET);
        }

        public Builder setAuthors(boolean b) {
            ((FAZTMGSTopicQuery) mReq).mAuthors = b;
            return this;
        }

        public Builder setLoadCached(boolean b) {
            ((FAZTMGSTopicQuery) mReq).mloadCached = b;
            return this;
        }

        @Override
        public FAZTMGSTopicQuery build() {
            // The cast relies on mReq being the FAZTMGSTopicQuery made in the constructor.
            FAZTMGSTopicQuery q = (FAZTMGSTopicQuery) super.build();
            // Drops any deactivateFolders entry from the post parameters, so none of this query's
            // folder searches sends it.
            q.mReqPostParams.remove("deactivateFolders");
            return q;
        }
    }

    public boolean isAuthors() {
        return mAuthors;
    }

    @Override
    public void loadFromCache(String queryId) {

        // do nothing unless this query has topic folders
        String url = TMGSManager.get().getApiUrl(TYPE.SEARCH);
        if (url == null) return;
        if (mThemeFolders == null) return;
        // A new TopicQueryResponse, so per-folder results from earlier loads are dropped before
        // the cache fills the new ones.
        mResp = createResponse();
        for (TMGSTopicFolder f : mThemeFolders) {
            mReqPostParams.put("phrase", f.getPhrase());
            P4PHttp.RequestBuilder b = App.get().p4pHttp().POST(url).postParams(mReqPostParams);
            // Each folder has its own cache entry, keyed queryId_folderId, the same key the server
            // load uses.
            P4PDataSource<TMGSQuery.Response> ds = new P4PDataSource<>(queryId + "_" + f.getGsFolderId(), b, App.get().currDate());
            ds.loadFromCache(getResponse().getResponse(f), TMGSManager.get().getExecutor());
        }
    }

    @Override
    public void loadFromServerAndCache(final String queryId) {
        if (mResp != null && mResp.getStatus() == P4PDataSource.STATUS.LOADING)
            return; // do nothing if a query is already scheduled
        if (mThemeFolders == null)
            return; // do nothing unless this query has topic folders

        final String url = TMGSManager.get().getApiUrl(TYPE.SEARCH);
        if (url == null) {
            return;
        }
        // Registered before the runnable is queued, so a later call with the same queryId replaces
        // this query and the loop below stops at its next check.
        setLatestQueryByCacheKey(queryId, this);

        Runnable r = new Runnable() {
            @Override
            public void run() {

                // Assigned on the worker thread, so a caller reading getResponse right after this
                // method returns may still see the previous response.
                mResp = createResponse();

                for (TMGSTopicFolder f : mThemeFolders) {
                    if (!isLatestQueryForCacheKey(queryId, FAZTMGSTopicQuery.this)) {
                        return; // latest scheduled query for this cache no longer matches this one, cancel
                    }
                    // Reset to page 1 because loadNextSubset leaves its last page number in the
                    // shared parameters.
                    mReqPostParams.put("pageNum", Integer.toString(1));
                    mReqPostParams.put("phrase", f.getPhrase());

                    P4PHttp.RequestBuilder b = App.get().p4pHttp().POST(url).postParams(mReqPostParams);
                    String folderQueryId = queryId + "_" + f.getGsFolderId();
                    P4PDataSource<TMGSQuery.Response> ds = new P4PDataSource<>(folderQueryId, b, App.get().currDate());
                    Response folderResp = getResponse().getResponse(f);
                    // With mloadCached the cache is read first, with no executor passed. The
                    // server is asked only when the folder did not end up at LOADED_CACHE.
                    if (FAZTMGSTopicQuery.this.mloadCached) {
                        ds.loadFromCache(folderResp, null);
                    }
                    if (folderResp.getStatus() != P4PDataSource.STATUS.LOADED_CACHE) {
                        ds.loadFromServer(folderResp, false);
                    }
                    // A loaded page 1 sets the folder's next page to 2. mSuccess is set once any
                    // folder has loaded.
                    if (finalizeQueryRequest(f, ds, 1)) {
                        mSuccess = true;
                    }
                }
                // One update event after all folders, skipped when the loop returned early because
                // a newer query took the key.
                finalizeQueryRequest();
            }
        };
        TMGSManager.get().getExecutor().execute(r);
    }

    @Override
    public void loadNextSubset() {
        // Paging is per folder; callers use loadNextSubset(TMGSTopicFolder).
        throw new UnsupportedOperationException();
    }

    @Override
    protected TopicQueryResponse createResponse() {
        return new TopicQueryResponse();
    }

    public void loadNextSubset(final TMGSTopicFolder f) {
        if (f == null)
            return;
        // Read on the caller's thread. Only values above 1, which are stored once page 1 has
        // loaded, allow a fetch.
        final Integer pageIdx = mNextResultsFolderPageIdx.get(f);
        if (pageIdx.intValue() <= 1) {
            return;
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = TMGSManager.get().getApiUrl(TYPE.SEARCH);
                if (null == url) {
                    return;
                }
                P4PHttp.RequestBuilder builder = App.get().p4pHttp().POST(url);

                // The folder's current result is what the merger adds the new page to.
                Response currentResp = getResponse().getResponse(f);

                // Requests page pageIdx for this folder's phrase.
                mReqPostParams.put("pageNum", Integer.toString(pageIdx.intValue()));
                mReqPostParams.put("phrase", f.getPhrase());

                ResponseMerger m = new ResponseMerger(currentResp);
                builder.postParams(mReqPostParams).processResponseWith(m);
                // execSync blocks the worker until the response has been streamed through the
                // merger.
                builder.build().execSync();
                Response mergedResp = m.getMergedResponse();
                // Replaces the folder's entry with the merged object, so getTopicForResponse,
                // which matches by identity, finds it afterwards.
                getResponse().updateResponse(mergedResp, f);
                // The Response overload always returns true, so the index moves up by one (2 to 3,
                // say) and the update event is posted.
                if (finalizeQueryRequest(f, mergedResp, pageIdx.intValue())) {
                    finalizeQueryRequest();
                }
            }
        };
        TMGSManager.get().getExecutor().execute(r);
    }

    /**
     * Parses one page of JSON into a new Response and folds it into the response it was created
     * with; getMergedResponse returns the result.
     */
    private final class ResponseMerger extends P4PHttp.GSONStreamProcessor {

        private Response mResp;

        public ResponseMerger(Response response) {
            mResp = response;
        }

        public final Response getMergedResponse() {
            return mResp;
        }

        @Override
        public final void processJson(JsonReader jr) {
            Response pageResp = new Response();
            try {
                pageResp.parse(jr);
                // With no starting response, the page becomes the result; otherwise the page's
                // merge is called with the earlier result. If parsing throws, the exception is
                // dropped and the previous result stays.
                if (mResp == null) {
                    mResp = pageResp;
                } else {
                    mResp = pageResp.merge(mResp);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * A non-static inner class, so the item lists walk the enclosing query's mThemeFolders and
     * keep folders in that order.
     */
    public class TopicQueryResponse extends Response {

        private HashMap<TMGSTopicFolder, Response> mResponses = new HashMap<TMGSTopicFolder, Response>();

        public TopicQueryResponse() {
            super();
        }

        /**
         * Synchronized lazy creation gives each folder one Response even when loaders and readers
         * ask at the same time. A null folder gives null.
         */
        public synchronized Response getResponse(TMGSTopicFolder topicFolder) {
            if (topicFolder == null) {
                return null;
            }
            Response r = mResponses.get(topicFolder);
            if (r == null) {
                r = new Response();
                mResponses.put(topicFolder, r);
            }
            return r;
        }

        /**
         * Linear search by reference, not equals, so it finds only the exact object stored for a
         * folder. An unknown response gives null.
         */
        public TMGSTopicFolder getTopicForResponse(Response resp) {
            if (resp == null) {
                return null;
            }
            for (TMGSTopicFolder f : mResponses.keySet()) {
                if (mResponses.get(f) == resp) {
                    return f;
                }
            }
            return null;
        }

        public void updateResponse(Response resp, TMGSTopicFolder folder) {
            // Null arguments are ignored.
            if (folder == null || resp == null) return;
            mResponses.put(folder, resp);
        }

        @Override
        public List<TMGSItem> getArticleItems() {
            // Joins every folder's article items in folder order.
            ArrayList<TMGSItem> ret = new ArrayList<>();
            for (TMGSTopicFolder f : mThemeFolders) {
                Response r = getResponse(f);
                if (r == null)
                    continue;
                List<TMGSItem> l = r.getArticleItems();
                if (l != null) {
                    ret.addAll(l);
                }
            }
            return ret;
        }

        @Override
        public List<TMGSItem> getDisplayedItems() {
            // Each folder adds a header item and then its items. With no items it adds a
            // placeholder instead: a loading text while LOADING, a no-items text for any status
            // other than UNKNOWN, and nothing for UNKNOWN.
            ArrayList<TMGSItem> ret = new ArrayList<TMGSItem>();
            for (TMGSTopicFolder f : mThemeFolders) {
                ret.add(new FAZTMGSTopicItem(f));
                Response r = getResponse(f);
                if (r != null && r.getDisplayedItems() != null &&
                        r.getDisplayedItems().size() > 0) {
                    ret.addAll(r.getDisplayedItems());
                } else {
                    if (r.getStatus() == P4PDataSource.STATUS.LOADING) {
                        ret.add(new FAZTMGSEmptyItem(R.string.app_loading));
                    } else if (r.getStatus() != P4PDataSource.STATUS.UNKNOWN) {
                        ret.add(new FAZTMGSEmptyItem(R.string.tmgs_noitems));
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Runs the base handling, then maps the data source's Response back to its folder by identity
     * and advances that folder's page. Responses not held by this query are ignored.
     */
    @Override
    protected void finalizeQueryRequest(P4PDataSource<Response> ds) {
        super.finalizeQueryRequest(ds);

        // call the more specific finalizeQueryRequest
        if (getResponse() == null || !(ds.getData() instanceof Response)) return;
        TMGSTopicFolder folder = getResponse().getTopicForResponse(ds.getData());
        if (folder != null) {
            finalizeQueryRequest(folder, ds.getData());
        }
    }

    /**
     * Advances the page only for LOADED_CACHE or LOADED_SERVER, treating the response as page 1.
     */
    protected boolean finalizeQueryRequest(TMGSTopicFolder folder, Response ds) {
        if (ds.getStatus() == P4PDataSource.STATUS.LOADED_CACHE || ds.getStatus() == P4PDataSource.STATUS.LOADED_SERVER) {
            return finalizeQueryRequest(folder, ds, 1);
        } else {
            return false;
        }
    }

    /**
     * Same arithmetic as the data-source overload, but with no status check, and it always returns
     * true.
     */
    protected boolean finalizeQueryRequest(TMGSTopicFolder folder, Response ds, int i) {
        // update page idx
        Integer folderPageIdx = mNextResultsFolderPageIdx.get(folder);
        folderPageIdx = (folderPageIdx == null) ? i+1 : folderPageIdx + 1;
        mNextResultsFolderPageIdx.put(folder, folderPageIdx);
        return true;
    }

    @Override
    protected void finalizeQueryRequest() {
        // Listeners get this query as the event payload.
        EV.post("EV_QUERY_RESULT_SET_UPDATED", this);
    }
}
