/*
 * Builds the server queries of the topic monitor and search from the app callback's app id, SSO id
 * and filters, and either sends them or hands them back unsent to the screens. Answers return
 * through the EV_QUERY_RESULT_SET_UPDATED event, which the constructor subscribes to. uiEvent
 * routes each successful answer by query type into the topic folders, the suggestion folders or
 * the new-hit counts, then posts this class's own events. Push subscriptions are kept as clean
 * phrases in a set that is mirrored to the default preferences and sent to the server on the push
 * executor. The nested StartupTrigger reloads the topics once the app-start events it gathers have
 * arrived.
 */
package com.obnomex.p4p.tmgs;

import androidx.annotation.NonNull;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.model.Issue;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The topic monitor and search ("TMGS") of the app: it builds the queries against the search
 * server (base URL from the app callback), keeps the saved topics (topic-monitor folders), their
 * new-hit counts, the topic suggestions and the topics' push subscriptions, and reaches the
 * bookmarks through the callback's bookmarks IO. The app makes the one instance through its own
 * subclass's init.
 */
public abstract class TMGSManager implements EvReceiver {

    /**
     * uiEvent only receives this event, with the finished TMGSQuery as its data; this class posts
     * the other four.
     */
    public static final String EV_QUERY_RESULT_SET_UPDATED = "EV_QUERY_RESULT_SET_UPDATED";
    public static final String EV_TOPIC_FOLDERS_UPDATED = "EV_TOPIC_FOLDERS_UPDATED";
    /**
     * Its data is the Integer total after a count answer, but the TMGSTopicFolder after a reset.
     */
    public static final String EV_NEW_TM_HITS_COUNT = "EV_NEW_TM_HITS_COUNT";
    public static final String EV_SUGGESTION_FOLDERS_UPDATED = "EV_SUGGESTION_FOLDERS_UPDATED";
    public static final String EV_TOPIC_PUSH_STATE_CHANGED = "EV_TOPIC_PUSH_STATE_CHANGED";

    /**
     * Phrases of the topics whose hits are pushed, kept in the default preferences.
     */
    protected static final String PREF_PUSH_SUBSCRIPTIONS = "TMGS_PUSH_SUBSCRIPTIONS";

    /**
     * Nothing in this class assigns it, so get() returns null until a subclass stores an instance.
     * StartupTrigger loads topics only for the instance held here.
     */
    protected static TMGSManager mSingleton;

    protected final TMGSAppCallback mAppCallback;
    /**
     * Read once from the App clock at construction and only exposed through getTimestampMillis.
     */
    protected final long mTimestampMillis;

    /**
     * All three are replaced by new collections rather than changed in place, so a reader holding
     * an old reference keeps a consistent list.
     */
    protected volatile List<TMGSTopicFolder> mTopicFolders;
    /**
     * Lookups lowercase the phrase, so only keys stored in lower case can be found.
     */
    protected volatile Map<String, TMGSTopicFolder> mTopicFoldersByPhrase;
    protected volatile List<TMGSTopicFolder> mSuggestionFolders;

    /**
     * Every access synchronizes on this map. Keys are GS folder ids and values are new-hit counts,
     * and each SEARCH_COUNT answer replaces the whole map.
     */
    protected final Map<String, Integer> mTmNewHitsByGsId = new HashMap<>();
    /**
     * Every access synchronizes on this set. Phrases are compared ignoring case, so the set can
     * hold variants that differ only in case.
     */
    protected final Set<String> mPushSubscriptions = new HashSet<>();

    /**
     * Set by each search() call and cleared by resetLastSearchQuery.
     */
    protected TMGSQuery mLastSearchQuery;

    /**
     * Created on the first getStartupTrigger call and reused after that.
     */
    private StartupTrigger mStartupTrigger;

    protected TMGSManager(TMGSAppCallback appCallback) {
        mAppCallback = appCallback;
        mTimestampMillis = App.get().currTimeMillis();

        // A null result means nothing was saved yet. The stored set is copied into the field's own
        // set, and later writes store a fresh copy.
        Set<String> subs = App.get().getDefaultPreferences().getStringSet(PREF_PUSH_SUBSCRIPTIONS, null);
        if (subs != null)
            mPushSubscriptions.addAll(subs);

        EV.register(EV_QUERY_RESULT_SET_UPDATED, this);
    }

    public static TMGSManager get() {
        return mSingleton;
    }

    public TMGSAppCallback getAppCallback() {
        return mAppCallback;
    }

    public long getTimestampMillis() {
        return mTimestampMillis;
    }

    public Executor getExecutor() {
        return App.get().getGeneralExecutor();
    }

    /**
     * Returns the same general executor as getExecutor, but as a separate protected method a
     * subclass can run pushes on another executor.
     */
    protected Executor getPushExecutor() {
        return App.get().getGeneralExecutor();
    }

    /**
     * The endpoint of a query type under the callback's search base URL, or null while the app
     * data names no search server.
     */
    public String getApiUrl(TMGSQuery.TYPE type) {
        // A missing or empty base yields null for every type. Otherwise a slash is added when
        // absent, so both "api" and "api/" give "api/search" for SEARCH.
        String base = mAppCallback.tmgsGetAPIBaseUrl();
        if (base == null || base.length() == 0)
            return null;
        if (!base.endsWith("/"))
            base = base + "/";

        switch (type) {
            case SEARCH: return base + "search";
            case TOPIC_MONITOR_GET: return base + "topicmonitor/get";
            case TOPIC_MONITOR_ADD: return base + "topicmonitor/add";
            case TOPIC_MONITOR_DELETE: return base + "topicmonitor/delete";
            case TOPIC_MONITOR_LIST: return base + "topicmonitor/list";
            case TOPIC_MONITOR_NEW_HITS_COUNT: return base + "topicmonitor/newhits";
            case TOPIC_MONITOR_MERGE: return base + "topicmonitor/merge";
            case BOOKMARKS_ORGANIZE: return base + "bookmarks";
            case TOPIC_MONITOR_SUGGESTIONS: return base + "topicmonitor/suggestions";
            case SEARCH_COUNT: return base + "count";
            case SEARCH_COUNT_RESET: return base + "count/reset";
        }
        // Reached only for a type with no case above, and the caller then gets null just as for a
        // missing base. A null type throws NullPointerException at the switch.
        return null;
    }

    protected String getPushApiUrl(boolean subscribe) {
        String base = mAppCallback.tmgsGetAPIBaseUrl();
        if (base == null || base.length() == 0)
            return null;
        if (!base.endsWith("/"))
            base = base + "/";
        // Uses the same base handling as getApiUrl; subscribe picks "push/subscribe", otherwise
        // "push/unsubscribe".
        return base + (subscribe ? "push/subscribe" : "push/unsubscribe");
    }

    /* ---------- issues sent with each query ---------- */

    public String getAccessibleIssuesIdsString() {
        // Comma-joined issue ids, e.g. issues 5, 7 and 9 give "5,7,9"; a null or empty list gives
        // "".
        return joinIssueIds(mAppCallback.getAccessibleDocuments());
    }

    public String getDownloadedIssuesIdsString() {
        return joinIssueIds(mAppCallback.getDownloadedIssues());
    }

    private static String joinIssueIds(List<Issue> issues) {
        StringBuilder sb = new StringBuilder();
        if (issues != null) {
            for (Issue i : issues) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(i.getId());
            }
        }
        return sb.toString();
    }

    /* ---------- search ---------- */

    public boolean isValidSearchTerm(String term) {
        if (term == null)
            return false;
        // Trimming only affects the length check, and both bounds are inclusive. With a minimum of
        // 3, "  ab " trims to 2 and is rejected.
        int len = term.trim().length();
        return len >= mAppCallback.getMinSearchPhraseLength() && len <= mAppCallback.getMaxSearchPhraseLength();
    }

    /**
     * The search query, not yet sent: the caller loads its first page (loadNextSubset), as SearchFragment does.
     */
    public TMGSQuery search(String phrase, TMGSFilter filter) {
        TMGSQuery.Builder b = new TMGSQuery.Builder();
        // Falls back to the callback's default filter when none is given. The query is returned
        // unsent.
        b.setType(TMGSQuery.TYPE.SEARCH)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid())
                .setSearchPhrase(phrase)
                .setSecondSearch(true)
                .setFilter(filter != null ? filter : mAppCallback.getDefaultFilter());
        TMGSQuery q = b.build();
        mLastSearchQuery = q;
        return q;
    }

    public TMGSQuery getLastSearchQuery() {
        return mLastSearchQuery;
    }

    public void resetLastSearchQuery() {
        mLastSearchQuery = null;
    }

    /**
     * This base class always says yes; a subclass can override it to stop the popup.
     */
    public boolean shouldShowSearchInfoPopup() {
        return true;
    }

    /* ---------- topics ---------- */

    public List<TMGSTopicFolder> getTopicFolders() {
        return mTopicFolders;
    }

    public TMGSTopicFolder getTopicFolderByPhrase(String phrase) {
        // Reads the volatile field once, so the null check and the lookup use the same map.
        Map<String, TMGSTopicFolder> byPhrase = mTopicFoldersByPhrase;
        if (byPhrase == null || phrase == null)
            return null;
        return byPhrase.get(phrase.toLowerCase());
    }

    public List<TMGSTopicFolder> getSuggestionFolders() {
        return mSuggestionFolders;
    }

    public abstract void setTopicForPhrase(String phrase);

    public abstract void unsetTopicForPhrase(String phrase);

    /**
     * The hits of the given topics, filtered.
     */
    public TMGSQuery getTopicMonitor(TMGSFilter filter, List<TMGSTopicFolder> tmFolders) {
        TMGSQuery.Builder b = new TMGSQuery.Builder();
        // Returned unsent; the topic monitor screen loads it from server and cache. Filters are
        // marked to persist.
        b.setType(TMGSQuery.TYPE.TOPIC_MONITOR_GET)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid())
                .setTopicFolders(tmFolders)
                .setPersistFilters(true)
                .setFilter(filter);
        return b.build();
    }

    /**
     * Takes the folders of a list/add/delete/merge answer as the current topics.
     */
    protected void updateFolders(TMGSQuery query) {
        TMGSQuery.Response resp = query.getReponse();
        // With no response nothing changes and no event is posted.
        if (resp == null)
            return;
        // Copies the response collections so the fields never share lists with the response.
        mTopicFolders = new ArrayList<>(resp.getTopicFolders());
        mTopicFoldersByPhrase = new HashMap<>(resp.getTopicFoldersByPhrase());
        // fromServer is false only for a LIST answer whose status is not LOADED_SERVER, e.g. one
        // read from cache; add, delete and merge answers always count as from the server. The
        // fields are set before the hook, so it sees the new topics, and the event follows it.
        onFoldersUpdated(query, resp.getStatus() == P4PDataSource.STATUS.LOADED_SERVER || query.getType() != TMGSQuery.TYPE.TOPIC_MONITOR_LIST);
        EV.post(EV_TOPIC_FOLDERS_UPDATED, null);
    }

    /**
     * Called after the topics changed; fromServer is false for topics read from the cache.
     */
    protected void onFoldersUpdated(TMGSQuery query, boolean fromServer) {
        // Runs on every topic change, whether or not it came from the server, always with the
        // default filter.
        refreshTopicMonitorNewHitsIndicatorForTopics(mAppCallback.getDefaultFilter());
    }

    public void loadTopicMonitorOnStart(boolean forceNoCache) {
        TMGSQuery.Builder b = new TMGSQuery.Builder();
        b.setType(TMGSQuery.TYPE.TOPIC_MONITOR_LIST)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());
        TMGSQuery q = b.build();
        // The cache-only load is skipped when forceNoCache is set; otherwise its answer can update
        // the folders before the server's answer does.
        if (!forceNoCache)
            q.loadFromCache("TOPIC_MONITOR_LIST");
        // A second, separate query object loads from the server under the same cache key. Both
        // answers arrive through uiEvent and updateFolders.
        b = new TMGSQuery.Builder();
        b.setType(TMGSQuery.TYPE.TOPIC_MONITOR_LIST)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());
        b.build().loadFromServerAndCache("TOPIC_MONITOR_LIST");
    }

    /**
     * Merges the topics saved under the app id into the logged-in account's topics.
     */
    public void executeTopicMonitorMerge() {
        TMGSQuery.Builder b = new TMGSQuery.Builder();
        b.setType(TMGSQuery.TYPE.TOPIC_MONITOR_MERGE)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());
        // The merged topics come back like a LIST answer and replace the current folders in
        // uiEvent.
        b.build().execute();
    }

    public void refreshTopicMonitorSuggestions() {
        // With suggestions off, no query is sent and mSuggestionFolders keeps its last value.
        if (!mAppCallback.useTopicSuggestions())
            return;
        TMGSQuery.Builder b = new TMGSQuery.Builder();
        b.setType(TMGSQuery.TYPE.TOPIC_MONITOR_SUGGESTIONS)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());
        b.build().loadFromServerAndCache("SUGGESTIONS");
    }

    /* ---------- new hits of the topics ---------- */

    public void refreshTopicMonitorNewHitsIndicatorForTopics(TMGSFilter filter) {
        // Does nothing until topics are loaded. Because onFoldersUpdated calls this after the
        // folders are set, the first count request follows the first topic load.
        if (!mAppCallback.useTopicUnreadIndicator() || mTopicFolders == null)
            return;
        TMGSQuery.Builder b = new TMGSQuery.Builder();
        b.setType(TMGSQuery.TYPE.SEARCH_COUNT)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid())
                .setTopicFolders(getTopicFolders())
                .setFilter(filter);
        // The answer replaces the whole count map in uiEvent.
        b.build().execute();
    }

    public int getTmNewHitsCount() {
        // Sums every folder's count under the map lock, e.g. {a: 2, b: 5} gives 7.
        int sum = 0;
        synchronized (mTmNewHitsByGsId) {
            for (Integer c : mTmNewHitsByGsId.values())
                sum += c;
        }
        return sum;
    }

    public int getTmNewHitsCount(TMGSTopicFolder folder) {
        // A missing folder, a missing id or an unknown id all count as 0.
        if (folder == null || folder.getGsFolderId() == null)
            return 0;
        synchronized (mTmNewHitsByGsId) {
            Integer c = mTmNewHitsByGsId.get(folder.getGsFolderId());
            return c != null ? c : 0;
        }
    }

    /**
     * Marks the topic's hits as seen, here and on the server.
     */
    public void resetTmNewHitsCount(TMGSTopicFolder folder) {
        if (folder == null || folder.getGsFolderId() == null)
            return;
        Integer old;
        synchronized (mTmNewHitsByGsId) {
            old = mTmNewHitsByGsId.remove(folder.getGsFolderId());
        }
        // No entry means nothing to reset, so repeated resets send one server request and one
        // event. The next count answer replaces the map anyway.
        if (old == null)
            return;

        TMGSQuery.Builder b = new TMGSQuery.Builder();
        b.setType(TMGSQuery.TYPE.SEARCH_COUNT_RESET)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid())
                .setTopicFolder(folder);
        b.build().execute();
        EV.post(EV_NEW_TM_HITS_COUNT, folder);
    }

    /* ---------- push subscriptions of the topics ---------- */

    public boolean hasPushSubscription(TMGSTopicFolder folder) {
        // Compares the clean phrase, so a trailing parameters array in the phrase is ignored.
        return folder != null && hasPushSubscription(folder.getCleanPhrase());
    }

    public boolean hasPushSubscription(String phrase) {
        if (phrase == null)
            return false;
        synchronized (mPushSubscriptions) {
            // A linear case-insensitive scan, so "Energy" matches a stored "energy".
            for (String s : mPushSubscriptions) {
                if (s.equalsIgnoreCase(phrase))
                    return true;
            }
        }
        return false;
    }

    public void addPushSubscription(TMGSTopicFolder folder) {
        setPushSubscription(folder, true);
    }

    public void deletePushSubscription(TMGSTopicFolder folder) {
        setPushSubscription(folder, false);
    }

    protected void setPushSubscription(final TMGSTopicFolder folder, final boolean subscribe) {
        // Changes the local set and preferences first and posts the event, then sends the request
        // in the background; the local change stands whatever the POST returns.
        if (folder == null || !mAppCallback.useTopicPushSubscriptions())
            return;
        synchronized (mPushSubscriptions) {
            if (subscribe) {
                // A case variant of a phrase already stored is added beside it, because HashSet
                // compares exactly.
                mPushSubscriptions.add(folder.getCleanPhrase());
            } else {
                // Matches are collected first, because removing from the set while iterating it
                // would throw ConcurrentModificationException. Every case variant is dropped.
                List<String> toRemove = new ArrayList<>();
                for (String s : mPushSubscriptions) {
                    if (s.equalsIgnoreCase(folder.getCleanPhrase()))
                        toRemove.add(s);
                }
                mPushSubscriptions.removeAll(toRemove);
            }
            // Written inside the lock, so stored sets follow the order of changes; apply() writes
            // in the background.
            App.get().getDefaultPreferences().edit()
                    .putStringSet(PREF_PUSH_SUBSCRIPTIONS, new HashSet<>(mPushSubscriptions)).apply();
        }
        EV.post(EV_TOPIC_PUSH_STATE_CHANGED, folder);

        final String url = getPushApiUrl(subscribe);
        // Without a base URL only the local state changes.
        if (url == null)
            return;
        getPushExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Built on the executor thread, so the callback is read there. The full phrase,
                // parameters included, is sent, while the set keeps the clean phrase. The folder
                // id is sent only when known, and folders created locally have none.
                Map<String, String> params = new HashMap<>();
                params.put(TMGSQuery.PARAM_APP_ID, mAppCallback.getAppId());
                if (mAppCallback.getSsoid() != null)
                    params.put(TMGSQuery.PARAM_SSO_ID, mAppCallback.getSsoid());
                String udid = mAppCallback.getUDID();
                if (udid != null)
                    params.put("udid", udid);
                if (folder.getGsFolderId() != null)
                    params.put(TMGSQuery.PARAM_FOLDER_ID, folder.getGsFolderId());
                params.put(TMGSQuery.PARAM_PHRASE, folder.getPhrase());
                // execSync blocks the executor thread until the POST finishes.
                App.get().p4pHttp().POST(url).postParams(params).execSync();
            }
        });
    }

    /**
     * Drops subscriptions of topics that are no longer saved.
     */
    public void refreshPushSubscriptions() {
        List<TMGSTopicFolder> folders = getTopicFolders();
        // Before topics are loaded every subscription is kept. Otherwise, with subscriptions
        // {"energy", "sport"} and one topic whose clean phrase is "Energy", only "sport" is
        // dropped.
        if (folders == null)
            return;
        boolean changed = false;
        synchronized (mPushSubscriptions) {
            List<String> toRemove = new ArrayList<>();
            for (String s : mPushSubscriptions) {
                boolean found = false;
                for (TMGSTopicFolder f : folders) {
                    if (s.equalsIgnoreCase(f.getCleanPhrase())) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    toRemove.add(s);
            }
            if (!toRemove.isEmpty()) {
                mPushSubscriptions.removeAll(toRemove);
                App.get().getDefaultPreferences().edit()
                        .putStringSet(PREF_PUSH_SUBSCRIPTIONS, new HashSet<>(mPushSubscriptions)).apply();
                changed = true;
            }
        }
        // Posted outside the lock, with null data because several topics may be affected.
        if (changed)
            EV.post(EV_TOPIC_PUSH_STATE_CHANGED, null);
    }

    /* ---------- bookmarks ---------- */

    public TMGSBookmark getBookmark(TMGSArticle article) {
        TMGSBookmarksIO io = mAppCallback.getBookmarksIO();
        // With no bookmarks IO, get and add return null and remove returns false.
        return io != null ? io.getBookmark(article) : null;
    }

    public TMGSBookmark addBookmark(TMGSArticle article) {
        TMGSBookmarksIO io = mAppCallback.getBookmarksIO();
        return io != null ? io.addBookmark(article) : null;
    }

    public boolean removeBookmark(TMGSBookmark bookmark) {
        TMGSBookmarksIO io = mAppCallback.getBookmarksIO();
        return io != null && io.removeBookmark(bookmark);
    }

    /* ---------- query results ---------- */

    @Override
    public boolean uiEvent(String id, Object data) {
        // Always returns true. Failed answers and answers without a response are ignored, so a
        // failed list keeps the old topics.
        if (id.equals(EV_QUERY_RESULT_SET_UPDATED) && data instanceof TMGSQuery) {
            TMGSQuery query = (TMGSQuery) data;
            if (!query.isSuccess() || query.getReponse() == null)
                return true;

            switch (query.getType()) {
                case TOPIC_MONITOR_LIST:
                case TOPIC_MONITOR_ADD:
                case TOPIC_MONITOR_DELETE:
                case TOPIC_MONITOR_MERGE:
                    updateFolders(query);
                    break;
                case TOPIC_MONITOR_SUGGESTIONS:
                    // Replaces the suggestions with a copy of the answer's folders and posts that
                    // same list.
                    mSuggestionFolders = new ArrayList<>(query.getReponse().getTopicFolders());
                    EV.post(EV_SUGGESTION_FOLDERS_UPDATED, mSuggestionFolders);
                    break;
                case SEARCH_COUNT:
                    synchronized (mTmNewHitsByGsId) {
                        // Clear and fill happen under one lock, so a reader never sees a mix of
                        // old and new counts.
                        mTmNewHitsByGsId.clear();
                        mTmNewHitsByGsId.putAll(query.getReponse().mTopicResultsByGsId);
                    }
                    // getTmNewHitsCount takes the lock again, after it was released above.
                    EV.post(EV_NEW_TM_HITS_COUNT, getTmNewHitsCount());
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /* ---------- start ---------- */

    protected StartupTrigger createStartupTrigger() {
        // Only evAppInitDone and evDocAccessUpdated trigger a topic load; evIssueDirUpdate, like
        // the others, still clears the search cache in onAccumulatedEvents.
        return new StartupTrigger(2000L, "evAppInitDone", "evDocAccessUpdated", "evIssueDirUpdate");
    }

    public StartupTrigger getStartupTrigger() {
        if (mStartupTrigger == null)
            mStartupTrigger = createStartupTrigger();
        return mStartupTrigger;
    }

    /**
     * Gathers the events after which the search's cached issue lists are stale and the topics are
     * (re)loaded: with the cache when shouldLoadWithCache says so, from the server alone when
     * shouldLoadWithNoCache does.
     */
    public class StartupTrigger extends EventAccumulator {

        public StartupTrigger(long timeout, @NonNull String... events) {
            super(timeout, events);
        }

        /**
         * Loads at once when the app data is already there.
         */
        public void checkStartupTrigger() {
            // With app state present, clears the search cache and loads topics with the cache, as
            // after evAppInitDone.
            if (App.get().getState() != null) {
                mAppCallback.destroyCache();
                loadTopicMonitorOnStart(false);
            }
        }

        protected boolean shouldLoadWithCache(@NonNull AccumulatedEvent event) {
            return event.eventName.equals("evAppInitDone");
        }

        protected boolean shouldLoadWithNoCache(@NonNull AccumulatedEvent event) {
            return event.eventName.equals("evDocAccessUpdated");
        }

        @Override
        public void onAccumulatedEvents(List<AccumulatedEvent> events) {
            // processingStarted and processingDone wrap all the work below.
            processingStarted();
            boolean withCache = false;
            boolean noCache = false;
            // Flags are OR-ed over every event. For [evAppInitDone, evDocAccessUpdated] both are
            // true, and noCache wins below.
            for (AccumulatedEvent e : events) {
                withCache |= shouldLoadWithCache(e);
                noCache |= shouldLoadWithNoCache(e);
            }

            // downloads, access and app data all change which issues the search covers
            mAppCallback.destroyCache();

            // Only the current singleton loads topics, and only once app state exists; otherwise
            // the cache is still cleared.
            if (App.get().getState() != null && mSingleton == TMGSManager.this) {
                if (noCache)
                    loadTopicMonitorOnStart(true);
                else if (withCache)
                    loadTopicMonitorOnStart(false);
            }
            processingDone();
        }
    }
}
