/*
 * Keeps the topic-monitor folder list as the server's folders plus local changes the server has
 * not yet confirmed, and drives the startup loading of that list and its result queries.
 * `addTopic` and `unsetTopicForPhrase` record pending additions and removals under the
 * `mPendingTopics` lock. They persist both in `SharedPreferences` and send the add or delete query
 * at once. `onFoldersUpdated` drops changes the server list already reflects and, on its first
 * run, resends the rest. `getTopicFolders` lays those changes over `mTopicFolders`. At startup the
 * cached folder list is loaded first; `uiEvent` then continues the start once that list's result
 * arrives.
 */
package com.obnomex.app.tmgs;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.tmgs.TMGSAppCallback;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAZTMGSManager extends TMGSManager {

    /**
     * Unique id given to folders created locally, so they can be told apart from folders the
     * server returned.
     */
    private final static int K_UNIQUE_ID_PENDING = -1;
    private static final String TAG = FAZTMGSManager.class.getSimpleName();
    public static final String CACHE_TM_GET_TOPICS = "TOPIC_MONITOR_GET_TOPICS";
    public static final String CACHE_TM_GET_AUTHORS = "TOPIC_MONITOR_GET_AUTHORS";
    /**
     * Preference keys under which the phrases of pending additions and pending removals are stored
     * between runs.
     */
    public static final String CACHE_PENDING_FOLDERS = "PENDING_FOLDERS";
    public static final String CACHE_PENDING_FOLDERS_TO_REMOVE = "PENDING_FOLDERS_TO_REMOVE";

    /**
     * Set only at the end of the first `onFoldersUpdated`, after the stored pending changes were
     * read and resent, so that replay happens once per instance.
     */
    private boolean mPendingTopicsLoaded = false;
    /**
     * Merged view built lazily by `getTopicFolders`; setting it to null forces a rebuild on the
     * next read.
     */
    private List<TMGSTopicFolder> mCachedTopics = null;
    /**
     * Added folders not yet seen in the server list; this list is also the lock guarding itself,
     * the removal set and `mCachedTopics`.
     */
    private final List<TMGSTopicFolder> mPendingTopics = new ArrayList<>();
    /**
     * Phrases the user removed that the server list still held when last checked; matched against
     * folders by raw or clean phrase, ignoring case.
     */
    private final Set<String> mPendingTopicsToRemove = new HashSet<>();

    /**
     * True while startup waits for the cached folder list; `uiEvent` then resumes the start with
     * the flag below.
     */
    private boolean mPendingLoadTopicMonitorOnStart = false;
    private boolean mPendingLoadTopicMonitorOnStartForceNoCache = false;

    /**
     * Last topic and author result queries, kept so callers can read results without querying
     * again.
     */
    private FAZTMGSTopicQuery mLastTopicsQuery;
    private FAZTMGSTopicQuery mLastAuthorsQuery;

    protected FAZTMGSManager(final TMGSAppCallback appCallback) {
        super(appCallback);
    }

    /**
     * Returns null until `init` has run, and fails with a cast error if the base singleton was set
     * to another manager type.
     */
    public static FAZTMGSManager get() {
        return (FAZTMGSManager) mSingleton;
    }

    /**
     * True when the list holds a folder whose raw or clean phrase equals the given folder's,
     * ignoring case.
     */
    private static boolean containsTopicPhrase(final List<TMGSTopicFolder> list,
                                               final TMGSTopicFolder tf) {
        return indexOfTopicPhrase(list, tf) > -1;
    }

    /**
     * Scans the folder's search parameters and returns the `author_id` of the first object whose
     * `field_name` is `authors_ids`, or null when there is none.
     */
    public static String getAuthorId(final TMGSTopicFolder folder) {
        if (folder != null && folder.getSearchParameters() != null) {
            for (int i = 0; i < folder.getSearchParameters().length(); i++) {
                final JSONObject params =
                        folder.getSearchParameters().optJSONObject(i);
                if (params != null) {
                    if (params.optString("field_name").equalsIgnoreCase("authors_ids")) {
                        return params.optString("author_id");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Lets `TMGSTopicFolder` build the display text from the phrase's parsed search parameters,
     * with the phrase itself as both fallbacks; null in gives null out.
     */
    public static String getDisplayedNameForTopic(String phrase) {
        if (phrase != null) {
            return TMGSTopicFolder.getDisplayPhrase(TMGSTopicFolder.getSearchParameters(phrase),
                    phrase, phrase);
        }
        return null;
    }

    /**
     * Treats two folders as the same topic when any pairing of their raw and clean phrases matches
     * ignoring case, so a folder built from a raw phrase still matches the server's copy.
     */
    private static boolean hasSameTopicPhrase(final TMGSTopicFolder tf,
                                              final TMGSTopicFolder tf2) {
        if (tf == null && tf2 == null) {
            return true;
        }
        return tf.getPhrase().equalsIgnoreCase(tf2.getPhrase()) ||
                tf.getCleanPhrase().equalsIgnoreCase(tf2.getPhrase()) ||
                tf.getPhrase().equalsIgnoreCase(tf2.getCleanPhrase()) ||
                tf.getCleanPhrase().equalsIgnoreCase(tf2.getCleanPhrase());
    }

    /**
     * Linear scan returning the first matching index, or -1 when the list or folder is null or
     * nothing matches.
     */
    private static int indexOfTopicPhrase(final List<TMGSTopicFolder> list,
                                          final TMGSTopicFolder tf) {
        int index = -1;
        if (list != null && tf != null) {
            for (int i = 0; i < list.size(); i++) {
                final TMGSTopicFolder mine = list.get(i);
                if (hasSameTopicPhrase(mine, tf)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Replaces the singleton when none exists or the callback differs, then checks the startup
     * trigger at once so a start already due is not missed.
     */
    public static void init(TMGSAppCallback appCallback) {
        if (mSingleton == null || mSingleton.getAppCallback() != appCallback) {
            mSingleton = new FAZTMGSManager(appCallback);
            mSingleton.getStartupTrigger().checkStartupTrigger();
        }
    }

    /**
     * Same scan as `getAuthorId`, but only reports whether an `authors_ids` parameter exists.
     */
    public static boolean isAuthorTopic(final TMGSTopicFolder folder) {
        if (folder != null && folder.getSearchParameters() != null) {
            for (int i = 0; i < folder.getSearchParameters().length(); i++) {
                final JSONObject params =
                        folder.getSearchParameters().optJSONObject(i);
                if (params != null) {
                    if (params.optString("field_name").equalsIgnoreCase("authors_ids")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds pending state from preferences. Stored additions become folders with the pending id
     * and are skipped if an equal phrase is already pending. The caller holds the lock already,
     * and the nested `synchronized` re-enters it.
     */
    @SuppressWarnings("unchecked")
    private void loadPendingFolders() {
        synchronized (mPendingTopics) {
            SharedPreferences prefs = App.get().getDefaultPreferences();

            Set<String> phrases = prefs.getStringSet(CACHE_PENDING_FOLDERS, null);
            if (phrases != null) {
                for (String phrase : phrases) {
                    TMGSTopicFolder tf = new TMGSTopicFolder(K_UNIQUE_ID_PENDING, phrase);
                    if (!containsTopicPhrase(mPendingTopics, tf)) {
                        mPendingTopics.add(tf);
                    }
                }
            }

            Set<String> phrasesToDelete = prefs.getStringSet(CACHE_PENDING_FOLDERS_TO_REMOVE,
                    null);
            if (phrasesToDelete != null) {
                for (String phrase : phrasesToDelete) {
                    if (!mPendingTopicsToRemove.contains(phrase)) {
                        mPendingTopicsToRemove.add(phrase);
                    }
                }
            }
        }
    }

    /**
     * Writes the raw phrases of pending additions and the removal set, with an asynchronous
     * `apply`. Any change to pending state ends here, so clearing `mCachedTopics` keeps the merged
     * view current.
     */
    private void savePendingTopics() {

        synchronized (mPendingTopics) {
            SharedPreferences.Editor editor =
                    App.get().getDefaultPreferences().edit();

            Set<String> phrases = new HashSet<>(mPendingTopics.size());
            for (TMGSTopicFolder tf : mPendingTopics) {
                phrases.add(tf.getPhrase());
            }
            editor.putStringSet(CACHE_PENDING_FOLDERS, phrases);
            editor.putStringSet(CACHE_PENDING_FOLDERS_TO_REMOVE, mPendingTopicsToRemove);
            editor.apply();

            mCachedTopics = null;
        }

    }

    public void addTopic(final TMGSTopicFolder tf) {
        addTopic(tf, true);
    }

    /**
     * Startup fires on any of the four events or after the timeout. `evIssueDirUpdate` matches
     * neither predicate below, so how it loads is left to the base `StartupTrigger`.
     */
    @Override
    protected StartupTrigger createStartupTrigger() {
        return new FAZStartupTrigger(2000L, "evAppInitDone", "evDocAccessUpdated", "evIssueDirUpdate", "ISSUES_TYPE_CHANGED");
    }


    /**
     * Chooses the loading mode: app-init completion may use cached data, while access or
     * issue-type changes must reload from the server.
     */
    protected class FAZStartupTrigger extends StartupTrigger {

        public FAZStartupTrigger(long timeout, @NonNull String... events) {
            super(timeout, events);
        }

        @Override
        protected boolean shouldLoadWithCache(@NonNull EventAccumulator.AccumulatedEvent event) {
            return event.eventName.equals("evAppInitDone");
        }

        @Override
        protected boolean shouldLoadWithNoCache(@NonNull EventAccumulator.AccumulatedEvent event) {
            return event.eventName.equals("evDocAccessUpdated") ||
                    event.eventName.equals("ISSUES_TYPE_CHANGED");
        }
    }


    /**
     * Only acts on a non-default group selection. It returns a new filter with unsearchable groups
     * deselected and same-type groups selected, or null when nothing changed.
     */
    public TMGSFilter adjustFiltersForSelectedGroups(final TMGSFilter filter) {
        TMGSFilter f = null;
        if (filter != null && filter.getSelectedGroupsIds() != null &&
                filter.getSelectedGroupsIds().size() != 0 && filter.isNonDefaultSelectedGroupsSetup()) {
            final FAZTMGSAppCallback call = getAppCallback();
            final List<Group> allGroups = call.getSearchableGroups();
            final ArrayList<Integer> selectedIds = new ArrayList<>(filter.getSelectedGroupsIds());

            final ArrayList<Integer> toRemove = new ArrayList<>();
            final ArrayList<Integer> toAdd = new ArrayList<>();

            // A selected id missing from the searchable groups is dropped. If the app state knows
            // that group, every other group of its issues-policy type is added instead.
            for (final Integer id : selectedIds) {
                boolean found = false;
                for (final Group g : allGroups) {
                    if (g.getGroupId() == id) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    toRemove.add(id);

                    if (App.get().getState() != null) {
                        final Group group = App.get().getState().getPdfPlaces().findGroupById(id);
                        if (group != null) {
                            final FAZUserIssuesPolicy.GroupType type = FAZUserIssuesPolicy.GroupType.fromGroup(group);
                            for (Group g : FAZUserIssuesPolicy.getGroupsForType(type)) {
                                if (g.getGroupId() != id) {
                                    toAdd.add(g.getGroupId());
                                }
                            }
                        }
                    }
                }
            }

            // Removals are applied before additions, so an id in both lists ends selected.
            // Example: selected {3, 4}, only 7 searchable, group 3's type holding 3, 4 and 5,
            // group 4 unknown. This gives toRemove [3, 4] and toAdd [4, 5], and the result selects
            // 4 and 5.
            if (toRemove.size() > 0 || toAdd.size() > 0) {
                final TMGSFilter.Builder builder = new TMGSFilter.Builder(filter);
                for (final Integer id : toRemove) {
                    builder.setGroupSelected(id, false);
                }

                for (final Integer id : toAdd) {
                    builder.setGroupSelected(id, true);
                }

                // The builder may report no change, for example when every id to remove was
                // already off, so null tells the caller to keep its filter.
                if (builder.didChange()) {
                    f = builder.build();
                }
            }
        }
        return f;
    }

    /**
     * Searches the merged list, so pending additions count and pending removals do not; author ids
     * compare ignoring case. Returns null before any folder list is loaded.
     */
    public TMGSTopicFolder authorTopicForAuthorId(final String authorId) {
        TMGSTopicFolder folder = null;
        if (authorId != null && authorId.length() != 0 && mTopicFolders != null) {
            final List<TMGSTopicFolder> topics = getTopicFolders();
            for (final TMGSTopicFolder tf : topics) {
                final String authId = getAuthorId(tf);
                if (authId != null && authId.equalsIgnoreCase(authorId)) {
                    folder = tf;
                    break;
                }
            }
        }
        return folder;
    }

    /**
     * The cast requires `init` to have been given a `FAZTMGSAppCallback`; any other callback makes
     * this throw `ClassCastException`.
     */
    @Override
    public FAZTMGSAppCallback getAppCallback() {
        return (FAZTMGSAppCallback) mAppCallback;
    }

    /**
     * True selects the author query, false the topic query; either is null until started or until
     * a successful get result is seen in `uiEvent`.
     */
    public FAZTMGSTopicQuery getLastTmQuery(final boolean authors) {
        return authors ? mLastAuthorsQuery : mLastTopicsQuery;
    }

    @Override
    protected Executor getPushExecutor() {
        return App.get().getP4PSerialExecutor();
    }

    /**
     * Folders in the phrase map are looked up by lower-cased phrase and hidden when a pending
     * removal matches them. Pending additions are only in the merged list, matched on raw phrase
     * ignoring case. Returns null before the map exists.
     */
    @Override
    public TMGSTopicFolder getTopicFolderByPhrase(final String phrase) {
        if (mTopicFoldersByPhrase == null) {
            return null;
        }

        final String p = phrase.toLowerCase();
        TMGSTopicFolder tf = mTopicFoldersByPhrase.get(p);
        if (tf != null) {
            for (String res : mPendingTopicsToRemove) {
                if (hasSameTopicPhrase(tf, res)) {
                    tf = null;
                    break;
                }
            }
            return tf;
        } else {
            final List<TMGSTopicFolder> folders = getTopicFolders();
            for (final TMGSTopicFolder tf2 : folders) {
                if (tf2.getPhrase().equalsIgnoreCase(p)) {
                    return tf2;
                }
            }
            return null;
        }
    }

    /**
     * @return TopicFolders + pending changes applied but not removed from cache yet
     */
    @Override
    public List<TMGSTopicFolder> getTopicFolders() {
        final List<TMGSTopicFolder> res;
        if (mTopicFolders == null) {
            res = null;
        } else {
            synchronized (mPendingTopics) {
                if (mCachedTopics == null) {
                    // Capacity is clamped because removals may outnumber the others: 5 server
                    // folders, 2 pending and 10 removals give -3, and a negative capacity would
                    // make `ArrayList` throw.
                    mCachedTopics = new ArrayList<>(Math.max(0, mTopicFolders.size() + mPendingTopics.size() - mPendingTopicsToRemove.size()));
                    mCachedTopics.addAll(mTopicFolders);
                    for (TMGSTopicFolder tf : mPendingTopics) {
                        if (!containsTopicPhrase(mCachedTopics, tf)) {
                            mCachedTopics.add(tf);
                        }
                    }
                    // Removals run after additions, so a phrase both added and removed is left out
                    // of the view.
                    for (String s : mPendingTopicsToRemove) {
                        int index = indexOfTopicPhrase(mCachedTopics, s);
                        if (index != -1) {
                            mCachedTopics.remove(index);
                        }
                    }
                }
            }

            // Hands out the shared cached list itself, so callers see the same instance until the
            // next invalidation.
            res = mCachedTopics;
        }
        return res;
    }

    /**
     * Keeps author or non-author folders, as asked. Inserting at index 0 reverses the merged
     * order: [A, B, C] becomes [C, B, A].
     */
    public List<TMGSTopicFolder> getTopicFolders(final boolean authors) {
        List<TMGSTopicFolder> folders = getTopicFolders();
        if (folders == null) {
            return null;
        }

        List<TMGSTopicFolder> result = new ArrayList<>();

        for (final TMGSTopicFolder folder : folders) {
            if (isAuthorTopic(folder) == authors) {
                result.add(0, folder);
            }
        }

        return result;

    }

    /**
     * Unsupported here; callers must use the overload that takes the author flag, which builds its
     * own folder list.
     */
    @Override
    public FAZTMGSTopicQuery getTopicMonitor(final TMGSFilter filter,
                                             final List<TMGSTopicFolder> tmFolders) {
        throw new UnsupportedOperationException();
    }


    /**
     * Builds a persisting query over the author or topic folders from the merged view. Any failure
     * while building yields null rather than an exception.
     */
    public FAZTMGSTopicQuery getTopicMonitor(final TMGSFilter filter, final boolean isAuthor,
                                             final boolean loadCachedFirst) {
        try {
            final TMGSAppCallback app_callback = mAppCallback;
            FAZTMGSTopicQuery.Builder builder = new FAZTMGSTopicQuery.Builder();
            builder.setAuthors(isAuthor)
                    .setLoadCached(loadCachedFirst)
                    .setAppId(app_callback.getAppId())
                    .setSsoId(app_callback.getSsoid())
                    .setTopicFolders(getTopicFolders(isAuthor))
                    .setPersistFilters(true)
                    .setFilter(filter);
            return builder.build();
        } catch (Throwable e) {
            return null;
        }

    }

    /**
     * String versions of the phrase match. A removal phrase equals a folder when it equals that
     * folder's raw or clean phrase, ignoring case.
     */
    private static boolean containsTopicPhrase(final List<TMGSTopicFolder> list, final String phrase) {
        return indexOfTopicPhrase(list, phrase) > -1;
    }

    private static int indexOfTopicPhrase(final List<TMGSTopicFolder> list, final String phrase) {
        if (list != null && phrase != null) {
            for (int i = 0; i < list.size(); i++) {
                if (hasSameTopicPhrase(list.get(i), phrase)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static boolean hasSameTopicPhrase(final TMGSTopicFolder tf, final String phrase) {
        if (tf == null && phrase == null) {
            return true;
        }
        return tf.getPhrase().equalsIgnoreCase(phrase) || tf.getCleanPhrase().equalsIgnoreCase(phrase);
    }

    /**
     * Parses the phrase's search parameters directly, so it works on a raw phrase without creating
     * a folder.
     */
    public static boolean isAuthorTopic(String phrase) {
        if (phrase == null) return false;
        final JSONArray arr = TMGSTopicFolder.getSearchParameters(phrase);
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject params = arr.optJSONObject(i);
                if (params != null) {
                    if (params.optString("field_name").equalsIgnoreCase("authors_ids")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A server result makes the merged view stale at once; the lock below then reconciles pending
     * changes before the base class handles the update.
     */
    @Override
    protected void onFoldersUpdated(TMGSQuery query, boolean fromServer) {
        if (fromServer) {
            mCachedTopics = null;
        }

        synchronized (mPendingTopics) {
            if (!mPendingTopicsLoaded) {
                loadPendingFolders();
            }
            // Pending changes the new list already reflects are dropped. Example: server [a, b],
            // pending adds [b, c], removals [a, d] leave adds [c] and removals [a].
            // `savePendingTopics` then persists this and clears the view.
            if (mTopicFolders != null) {
                final List<TMGSTopicFolder> toRemove = new ArrayList<>();
                for (TMGSTopicFolder tf : mPendingTopics) {
                    if (containsTopicPhrase(mTopicFolders, tf)) {
                        toRemove.add(tf);
                    }
                }
                mPendingTopics.removeAll(toRemove);

                List<String> confirmedRemovals = new ArrayList<>();
                for (String s : mPendingTopicsToRemove) {
                    if (!containsTopicPhrase(mTopicFolders, s)) {
                        confirmedRemovals.add(s);
                    }
                }
                mPendingTopicsToRemove.removeAll(confirmedRemovals);

                savePendingTopics();
            }

            // The first run resends everything still pending, since earlier requests may never
            // have reached the server. Adds use `eventAndQuery` false to skip the event, but the
            // add query is still sent.
            if (!mPendingTopicsLoaded) {
                for (TMGSTopicFolder tf : mPendingTopics) {
                    addTopic(tf, false);
                }
                // Deletes are only resent for phrases the folder list still holds; with no list
                // loaded, the index lookup returns -1 and nothing is sent.
                for (String row : mPendingTopicsToRemove) {
                    final int index = indexOfTopicPhrase(mTopicFolders, row);
                    if (index != -1) {
                        sendTopicDelete(mTopicFolders.get(index));
                    }
                }
                mPendingTopicsLoaded = true;
            }

        }

        super.onFoldersUpdated(query, fromServer);
    }

    /**
     * Deselecting removes the subscribed author folder by its clean phrase and reports the action
     * with its author flag. An empty or null id does nothing.
     */
    public void setAuthorSelected(final String authorId, final String authorName,
                                  final boolean selected) {
        if (authorId == null || authorId.length() == 0) {
            return;
        }
        if (!selected) {
            final TMGSTopicFolder tf = authorTopicForAuthorId(authorId);
            if (tf != null) {
                unsetTopicForPhrase(tf.getCleanPhrase());
                FAZTrackingManager.get().trackTopicAction(tf.getCleanPhrase(), selected,
                        isAuthorTopic(tf));
            }
        } else {
            //topic isnt subscribed => check if it is a suggestion and if yes, use suggestion phrase, otherwise use phrase template
            String phrase = null;
            String displayPhrase = null;
            // A suggestion with the same author id, ignoring case, supplies the exact phrase the
            // server proposed and its clean phrase for tracking.
            if (mSuggestionFolders != null) {
                for (final TMGSTopicFolder suggestion : mSuggestionFolders) {
                    final String id = getAuthorId(suggestion);
                    if (id != null && id.equalsIgnoreCase(authorId)) {
                        phrase = suggestion.getPhrase();
                        displayPhrase = suggestion.getCleanPhrase();
                        break;
                    }
                }
            }
            // Otherwise a phrase comes from the `authorPhrase` setting or the built-in template.
            // In it, the first argument is the author id and the second the author name.
            if (phrase == null) {
                String default_phrase = App.get().getState().getP4PAppData().getSettings().getSetting("authorPhrase", null);
                if (default_phrase == null) {
                    default_phrase = "%2$s [{\"field_name\":\"authors_ids\",\"phrase\":\"%1$s\",\"search_type\":\"equals\",\"author_id\":\"%1$s\"}]";
                }

                // Example: id "42" and name "X" give `X
                // [{"field_name":"authors_ids","phrase":"42","search_type":"equals","author_id":"42"}]`.
                // It carries the `authors_ids` field and `author_id` that `isAuthorTopic` and
                // `getAuthorId` read.
                phrase = String.format(default_phrase, authorId, authorName);
                displayPhrase = authorName;
            }

            setTopicForPhrase(phrase);
            FAZTrackingManager.get().trackTopicAction(displayPhrase, selected, true);
        }
    }

    /**
     * Loads the topic monitor data on start, first from cache and then from server.
     */
    @Override
    public void loadTopicMonitorOnStart(final boolean forceNoCache) {
        loadTopicMonitorOnStart(forceNoCache, false);
    }

    /**
     * Result updates are intercepted in three cases. A list result resumes a waiting startup. Add,
     * delete or merge results update folders and refresh both result queries from the server. Get
     * results are remembered per kind.
     */
    @Override
    public boolean uiEvent(String id, Object oob) {
        if (id.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            final TMGSQuery query = (TMGSQuery) oob;
            if (query.getType() == TMGSQuery.TYPE.TOPIC_MONITOR_LIST) {
                // The base class sees the list result before startup resumes, then true stops it
                // seeing the event twice.
                if (mPendingLoadTopicMonitorOnStart) {
                    super.uiEvent(id, oob);
                    loadTopicMonitorOnStart(mPendingLoadTopicMonitorOnStartForceNoCache, true);
                    return true;
                }
            } else if (query.isSuccess() && query.getReponse() != null) {
                switch (query.getType()) {
                    case TOPIC_MONITOR_ADD:
                    case TOPIC_MONITOR_DELETE:
                    case TOPIC_MONITOR_MERGE: {
                        updateFolders(query);
                        //load fresh data from server and update cache layer
                        getTopicMonitor(null, false, true).loadFromServerAndCache(CACHE_TM_GET_TOPICS);
                        getTopicMonitor(null, true, true).loadFromServerAndCache(CACHE_TM_GET_AUTHORS);
                        return true;
                    }
                    case TOPIC_MONITOR_GET: {
                        if (query instanceof FAZTMGSTopicQuery) {

                            final FAZTMGSTopicQuery tq = (FAZTMGSTopicQuery) query;
                            if (tq.isAuthors()) {
                                mLastAuthorsQuery = tq;
                            } else {
                                mLastTopicsQuery = tq;
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return super.uiEvent(id, oob);
    }

    /**
     * Startup runs in two steps. The first loads the cached folder list and returns. The second,
     * run from `uiEvent` with `afterSingleQueryExec` true, or at once when folders already exist,
     * starts the server loads.
     */
    private void loadTopicMonitorOnStart(final boolean forceNoCache, final boolean afterSingleQueryExec) {
        if (afterSingleQueryExec) {
            mPendingLoadTopicMonitorOnStart = false;
        } else {
            // Cached suggestions are only shown when cached data is allowed.
            if (!forceNoCache) {
                TMGSQuery.Builder q = new TMGSQuery.Builder();
                q.setType(TMGSQuery.TYPE.TOPIC_MONITOR_SUGGESTIONS);
                q.setAppId(mAppCallback.getAppId());
                q.setSsoId(mAppCallback.getSsoid());
                //load from cache
                q.build().loadFromCache("SUGGESTIONS");
            }

            // The cached list is loaded even when `forceNoCache` is set, because the folder list
            // must exist before the result queries can be built.
            if (mTopicFolders == null && !mPendingLoadTopicMonitorOnStart) {
                //must always be loaded at first (cache then noncache)
                mPendingLoadTopicMonitorOnStart = true;
                mPendingLoadTopicMonitorOnStartForceNoCache = forceNoCache;

                {
                    //load from cache
                    TMGSQuery.Builder q = new TMGSQuery.Builder();
                    q.setType(TMGSQuery.TYPE.TOPIC_MONITOR_LIST);
                    q.setAppId(mAppCallback.getAppId());
                    q.setSsoId(mAppCallback.getSsoid());
                    final TMGSQuery query = q.build();
                    query.loadFromCache("TOPIC_MONITOR_LIST");
                }
                return;
            }
            // While a start is waiting, a call that allows cache clears the remembered force flag,
            // so the resumed start also shows cached results. A forcing call leaves the flag
            // unchanged.
            if (mPendingLoadTopicMonitorOnStart) {
                if (!forceNoCache) {
                    mPendingLoadTopicMonitorOnStartForceNoCache = false;
                }
                return;
            }
        }

        // Cached results are loaded only when no result query exists yet, so a later start does
        // not replace results already shown.
        if (!forceNoCache) {
            if (mLastTopicsQuery == null) {
                FAZTMGSTopicQuery.Builder builder = new FAZTMGSTopicQuery.Builder();
                builder.setAuthors(false)
                        .setAppId(mAppCallback.getAppId())
                        .setSsoId(mAppCallback.getSsoid())
                        .setTopicFolders(getTopicFolders(false));
                mLastTopicsQuery = builder.build();
                mLastTopicsQuery.loadFromCache(CACHE_TM_GET_TOPICS);
            }

            if (mLastAuthorsQuery == null) {
                FAZTMGSTopicQuery.Builder authorsBuilder = new FAZTMGSTopicQuery.Builder();
                authorsBuilder.setAuthors(true)
                        .setAppId(mAppCallback.getAppId())
                        .setSsoId(mAppCallback.getSsoid())
                        .setTopicFolders(getTopicFolders(true));
                mLastAuthorsQuery = authorsBuilder.build();
                mLastAuthorsQuery.loadFromCache(CACHE_TM_GET_AUTHORS);
            }
        }

        {
            // The server loads always run: the folder list first, then topic and author results
            // built from the merged view as it stands now.
            TMGSQuery.Builder q = new TMGSQuery.Builder();
            q.setType(TMGSQuery.TYPE.TOPIC_MONITOR_LIST);
            q.setAppId(mAppCallback.getAppId());
            q.setSsoId(mAppCallback.getSsoid());
            final TMGSQuery query = q.build();
            query.loadFromServerAndCache("TOPIC_MONITOR_LIST"); //must always be loaded, overwrites cache always
        }

        {
            //load topics
            FAZTMGSTopicQuery.Builder builder = new FAZTMGSTopicQuery.Builder();
            builder.setAuthors(false)
                    .setLoadCached(false)
                    .setAppId(mAppCallback.getAppId())
                    .setSsoId(mAppCallback.getSsoid())
                    .setTopicFolders(getTopicFolders(false));
            final FAZTMGSTopicQuery query = builder.build();
            query.loadFromServerAndCache(CACHE_TM_GET_TOPICS);
        }
        {
            //load authors
            FAZTMGSTopicQuery.Builder builder = new FAZTMGSTopicQuery.Builder();
            builder.setAuthors(true)
                    .setLoadCached(false)
                    .setAppId(mAppCallback.getAppId())
                    .setSsoId(mAppCallback.getSsoid())
                    .setTopicFolders(getTopicFolders(true));
            final FAZTMGSTopicQuery query = builder.build();
            query.loadFromServerAndCache(CACHE_TM_GET_AUTHORS);
        }

        // The new-hits indicators, suggestions and push subscriptions are refreshed last.
        refreshTopicMonitorNewHitsIndicatorForTopics(getAppCallback().getDefaultFilter());
        refreshTopicMonitorSuggestions();
        refreshPushSubscriptions();
    }

    /**
     * Wraps the phrase in a folder with the pending id and adds it with the event posted.
     */
    @Override
    public void setTopicForPhrase(String phrase) {
        final TMGSTopicFolder tf = new TMGSTopicFolder(K_UNIQUE_ID_PENDING, phrase);
        addTopic(tf);
    }

    /**
     * The search info popup is always disabled for this manager.
     */
    @Override
    public boolean shouldShowSearchInfoPopup() {
        return false;
    }

    /**
     * Despite its name, `eventAndQuery` only controls the folder-update event; the add query for
     * the raw phrase is always sent. Preferences are written only if a removal was cancelled or a
     * new phrase became pending.
     */
    public void addTopic(final TMGSTopicFolder tf, final boolean eventAndQuery) {
        synchronized (mPendingTopics) {
            boolean shouldSave = false;
            // Any pending removal matching the raw or clean phrase, ignoring case, is cancelled.
            for (Iterator<String> it = mPendingTopicsToRemove.iterator(); it.hasNext(); ) {
                if (hasSameTopicPhrase(tf, it.next())) {
                    it.remove();
                    shouldSave = true;
                }
            }
            // Adding an already pending phrase does not duplicate it, but still sends the query
            // again.
            if (!containsTopicPhrase(mPendingTopics, tf)) {
                mPendingTopics.add(tf);
                shouldSave = true;
            }
            if (shouldSave) {
                savePendingTopics();
            }
        }

        if (eventAndQuery) {
            EV.post("EV_TOPIC_FOLDERS_UPDATED", null);
        }

        final TMGSQuery.Builder builder = new TMGSQuery.Builder();
        builder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_ADD);
        builder.setSearchPhrase(tf.getPhrase());
        builder.setAppId(mAppCallback.getAppId());
        builder.setSsoId(mAppCallback.getSsoid());
        builder.build().loadFromServerAndCache("TOPIC_MONITOR_LIST");
    }

    /** Asks the server to delete the topic folder. */
    private void sendTopicDelete(TMGSTopicFolder f) {
        final TMGSQuery.Builder builder = new TMGSQuery.Builder();
        builder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_DELETE);
        builder.setTopicFolder(f);
        builder.setAppId(mAppCallback.getAppId());
        builder.setSsoId(mAppCallback.getSsoid());
        builder.build().loadFromServerAndCache("TOPIC_MONITOR_LIST");
    }

    @Override
    public void unsetTopicForPhrase(String phrase) {
        unsetTopicForPhrase(phrase, true);
    }

    /**
     * Does nothing when no visible folder matches. Because the lookup hides pending removals,
     * unsetting the same phrase twice sends only one delete.
     */
    public void unsetTopicForPhrase(final String phrase, final boolean updateCache) {
        final TMGSTopicFolder f = getTopicFolderByPhrase(phrase);
        if (f == null) return;

        // The delete goes out before local state changes. The phrase is kept as the caller gave
        // it, and a pending addition for the same folder is dropped.
        sendTopicDelete(f);

        synchronized (mPendingTopics) {

            boolean shouldSave = false;

            if (!mPendingTopicsToRemove.contains(phrase)) {
                mPendingTopicsToRemove.add(phrase);
                shouldSave = true;
            }

            final int index = indexOfTopicPhrase(mPendingTopics, f);
            if (index != -1) {
                mPendingTopics.remove(index);
                shouldSave = true;
            }

            if (shouldSave) {
                savePendingTopics();
            }
        }

        // `updateCache` only decides whether listeners are told; the pending state was already
        // saved above.
        if (updateCache) {
            EV.post("EV_TOPIC_FOLDERS_UPDATED", null);
        }
    }
}
