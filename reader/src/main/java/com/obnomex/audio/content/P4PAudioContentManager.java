/*
 * Keeps audio items in memory, grouped per issue and in an archive of downloaded items, and stores
 * them as one JSON document in an encrypted file named "audio" under the base data directory. The
 * update method queues a background task on the app's serial executor. That task fetches an
 * issue's item list over HTTP, builds and sorts the items with a content resolver, stores them,
 * refreshes matching archive entries and saves, then sends the items out as a local broadcast.
 * Every read or write of the shared ItemStore locks on that store object, and writeToFile, as a
 * synchronized method, uses the same monitor. The load method restores the stored state from the
 * file, and save writes the whole state back.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnomex.audio.media.PlayableItem;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.userissues.UserIssuesPolicy;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PAudioContentManager extends ContentManager {
    /**
     * Posted at the start and at the end of each update task, even when no item was fetched.
     */
    public static final String EV_CONTENT_UPDATE_FINISHED = "ContentUpdateFinished";
    public static final String EV_CONTENT_UPDATE_STARTED = "ContentUpdateStarted";

    /**
     * Shared between the UI thread and the background task, so callers lock on this instance
     * before touching its collections.
     */
    private ItemStore mStorage;
    private String mApplicationId;

    /**
     * The issueItems map is keyed by issue id. The archive starts as null and is created on the
     * first add, or by a load that finds an "archive" key.
     */
    static final class ItemStore {
        protected HashMap<Integer, List<P4PAudioItem>> issueItems;
        protected ArrayList<PlayableItem> archive;

        public ItemStore () {

            issueItems = new HashMap<>();

        }

        /**
         * Writes {"data": {"<issueId>": [items]}, "archive": [items]} and leaves out each key
         * whose collection is empty. For example, issue 12 with two items gives
         * {"data":{"12":[{...},{...}]}}. Any throwable makes the method return false, so true
         * means the whole document was written.
         */
        public synchronized boolean writeToFile () {

            OutputStream fos = null;

            try {

                // The file and password here are the same ones load reads with, so the two must
                // stay in step.
                fos = FilesUtil.openCryptedFileOutputStream(
                        new File (App.get().getStoragePolicy().getBaseDataDir(), "audio"),
                        App.get().getAppConsts().GENERAL_MODEL_PASSWORD());
                PrintWriter wr = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
                JSONObject jWhole = new JSONObject();

                if (issueItems != null && issueItems.size() > 0) {
                    JSONObject jTitles = new JSONObject();

                    Set<Integer> issueIds = issueItems.keySet();
                    for (int issueId : issueIds) {
                        JSONArray jIssueItems = new JSONArray();

                        List<P4PAudioItem> itms = issueItems.get(issueId);
                        for (P4PAudioItem itm : itms) {
                            jIssueItems.put(itm.toJSONObject());
                        }

                        jTitles.put(Integer.toString(issueId), jIssueItems);
                    }

                    jWhole.put("data", jTitles);
                }

                if (archive != null && archive.size() > 0) {
                    JSONArray jArchive = new JSONArray();

                    for (PlayableItem itm: archive) {
                        jArchive.put(itm.toJSONObject());
                    }

                    jWhole.put("archive", jArchive);
                }

                // The document is written as one string, and load joins the lines it reads back
                // before parsing.
                wr.write(jWhole.toString());
                wr.flush();
                wr.close();

                //no exception? -> success
                return true;
            } catch (Throwable err) { }
            finally {
                try { fos.close(); } catch (Throwable fooo) { }
            }

            return false;
        }
    }

    public P4PAudioContentManager(Context context, String applicationId) {
        super(context);

        this.mApplicationId = applicationId;
        this.mStorage = new ItemStore();
    }

    /**
     * Returns the stored list itself, not a copy, or null if the issue was never stored.
     */
    public List<P4PAudioItem> getItems(int issueId) {
        synchronized (mStorage) {
            return mStorage.issueItems.get(issueId);
        }
    }

    /**
     * A null or empty guid returns null. Issue lists are matched by article id only. Archive
     * entries are matched by guid, ignoring case, and then by article id. The first match wins,
     * and issue lists are checked before the archive.
     */
    @Override
    public PlayableItem findItem(String guid) {
        if (guid == null || guid.length() == 0) {
            return null;
        }

        synchronized (mStorage) {
        if (mStorage.issueItems != null) {
            for (int i : mStorage.issueItems.keySet()) {
                List<P4PAudioItem> items = mStorage.issueItems.get(i);
                for (P4PAudioItem itm: items) {
                    if (itm.hasArticleId(guid)) {
                        return itm;
                    }
                }
            }
        }

        if (mStorage.archive != null) {
            for (PlayableItem itm: mStorage.archive) {
                if (guid.equalsIgnoreCase(itm.getGuid())) {
                    return itm;
                } else if (itm instanceof P4PAudioItem) {
                    P4PAudioItem p4pItm = (P4PAudioItem) itm;
                    if (p4pItm.hasArticleId(guid)) {
                        return itm;
                    }
                }
            }
        }

        }

        return null;
    }

    /**
     * Items are compared with equals, so an item found both in an issue list and in the archive is
     * returned once, at its issue-list position.
     */
    @Override
    public List<PlayableItem> getDownloadeditems() {
        List<PlayableItem> itemReturns = new ArrayList<>();

        synchronized (mStorage) {
        if (mStorage.issueItems != null) {
            for (int i : mStorage.issueItems.keySet()) {
                List<P4PAudioItem> items = mStorage.issueItems.get(i);
                for (P4PAudioItem itm: items) {
                    if (itm.isDownloaded() && !itemReturns.contains(itm)) {
                        itemReturns.add(itm);
                    }
                }
            }
        }

        if (mStorage.archive != null) {
            for (PlayableItem itm: mStorage.archive) {
                if (itm.isDownloaded() && !itemReturns.contains(itm)) {
                    itemReturns.add(itm);
                }
            }
        }

        }

        return itemReturns;
    }

    /**
     * When adding, the state is saved and the parent is registered only if the item was not
     * already archived and save is true. When removing, save and removeLocalAccess run whenever
     * the archive exists, whether or not the item was in it.
     */
    @Override
    public void markItemAsDownloaded(PlayableItem itm, boolean add, boolean save) {
        if (itm == null) {
            return; //silently
        }

        synchronized (mStorage) {

        if (add) {
            if (mStorage.archive == null) {
                mStorage.archive = new ArrayList<>();
            }

            if (!mStorage.archive.contains(itm)) {
                mStorage.archive.add(itm);

                if (save) {
                    save();
                    
                    addLocalAccess(itm.getParent());
                }
            }
        } else {
            if (mStorage.archive != null) {
                mStorage.archive.remove(itm);

                if (save) {
                    save();
                    
                    removeLocalAccess(itm.getParent());
                }
            }
        }
        }
    }

    /**
     * Only Issue objects are registered, with false as the first argument. Anything else is
     * ignored, and nothing happens if the app has no user-issues policy.
     */
    @Override
    protected void addLocalAccess(Object t) {
        if (t instanceof Issue) {
            Issue iss = (Issue) t;

            UserIssuesPolicy usesPol = App.get().getUserIssuesPolicy();
            if (usesPol != null) {
                usesPol.addUserIssues(false, iss);
            }
        }
    }

    /**
     * A null issue gives false. Otherwise the result is true when the issue has no directory, or
     * when its directory status is not 0.
     */
    private boolean shouldKeepLocalDocument (Issue t) {
        if (t == null) {
            return false;
        }

        IssueDir iD = App.get().getStoragePolicy().getIssueDirForDoc(t);
        return (iD == null || iD.getStatus() != 0);
    }

    @Override
    protected void removeLocalAccess(Object t) {
        boolean isIssue = t instanceof Issue;
    }

    /**
     * The serial executor makes update calls run one after another. A null resolver lets the task
     * build its own from the issue's PDF media.
     */
    public void update(@NonNull Issue issue, @Nullable P4PAudioItemContentResolver contentResolver) {
        new DownloadListTask(contentResolver).executeOnExecutor(App.get().getP4PSerialExecutor(), issue);
    }

    /**
     * Returns true only when the file exists and is parsed completely. If the file is missing, it
     * returns false and leaves the state unchanged. Items read from the file are built from JSON
     * alone, without an issue or a resolver.
     */
    @Override
    public boolean load() {
        synchronized (mStorage) {
            InputStreamReader dis = null;

            try {
                File source = new File (App.get().getStoragePolicy().getBaseDataDir(), "audio");
                if (source.exists()) {
                    dis = new InputStreamReader(FilesUtil.openCryptedFileInputStream(
                            source, App.get().getAppConsts().GENERAL_MODEL_PASSWORD()), "UTF-8");

                    BufferedReader reader = new BufferedReader(dis);
                    StringBuilder sb = new StringBuilder();
                    String line = reader.readLine();
                    while (line != null) {
                        sb.append(line);
                        line = reader.readLine();
                    }

                    reader.close();

                    JSONObject json = new JSONObject(sb.toString());
                    JSONArray jsonArray; //helper

                    // The map is cleared only after the whole text has parsed as JSON, so an
                    // unreadable file leaves the previous items in place.
                    mStorage.issueItems.clear();
                    JSONObject jItems = json.optJSONObject("data");
                    if (jItems != null) {
                        Iterator<String> issueIds = jItems.keys();

                        while (issueIds.hasNext()) {
                            String ID = issueIds.next();

                            // Keys must be integer strings, as writeToFile produces them. A
                            // non-numeric key throws, and the load then returns false with the map
                            // only partly refilled.
                            int intId = Integer.parseInt(ID);

                            jsonArray = jItems.optJSONArray(ID);
                            List<P4PAudioItem> parsed = new ArrayList<>();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject current = jsonArray.optJSONObject(i);
                                P4PAudioItem parsedAud = new P4PAudioItem(current);
                                parsed.add(parsedAud);
                            }

                            // Issues with empty arrays are not stored, so getItems returns null
                            // for them.
                            if (parsed.size() > 0) {
                                mStorage.issueItems.put(intId, parsed);
                            }
                        }
                    }

                    jsonArray = json.optJSONArray("archive");
                    if (jsonArray != null) {
                        // The archive is replaced only when the key is present. Without the key,
                        // whatever archive was already in memory is kept.
                        mStorage.archive = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject current = jsonArray.optJSONObject(i);
                            P4PAudioItem parsedAud = new P4PAudioItem(current);
                            mStorage.archive.add(parsedAud);
                        }
                    }

                    return true;
                }
            } catch (Throwable e) {

            } finally {
                try { dis.close(); } catch (Throwable ex) { }
            }

            return false;
        }
    }

    @Override
    public boolean save() {
        return mStorage.writeToFile();
    }

    /**
     * Progress values are the finished item lists, one per issue, which are handed to the UI
     * thread for broadcasting.
     */
    private final class DownloadListTask extends AsyncTask<Issue, List<P4PAudioItem>, Void> {

        private P4PAudioItemContentResolver resolver;

        public DownloadListTask(@Nullable P4PAudioItemContentResolver resolver) {
            super();
            this.resolver = resolver;
        }

        @Override
        protected final Void doInBackground(Issue... issues) {

            if (issues != null) {
                for (Issue issueObject: issues) {
                    try {
                        int issueId = issueObject.getId();
                        if (App.get().getState() == null || App.get().getState().getP4PAppData() == null ||
                                App.get().getState().getP4PAppData().getParameters() == null) {
                            return null;
                        }

                        String apiBase = App.get().getState().getP4PAppData().getParameters().getString("p4pAudio");

                        if (apiBase == null || apiBase.length() == 0) {
                            return null;
                        }

                        // For issue 42 the request goes to the "p4pAudio" base followed by
                        // "download/list_v2/<APPLICATION_ID>/42". The id comes from the app
                        // constants, not from mApplicationId.
                        String requestUrl = apiBase + "download/list_v2/" +
                                App.get().getAppConsts().APPLICATION_ID() + '/' + issueObject.getId();

                        ArrayList<P4PAudioItem> result = new ArrayList<>();
                        HttpHelper.Response<String> simpleResp = HttpHelper.RequestGet(requestUrl);

                        if (simpleResp!= null && simpleResp.httpOK()) {

                            //initiate content resolving
                            if (resolver == null) {
                                // If the media manager cannot be set up or has no media, media
                                // stays null and the resolver is still created.
                                PdfMedia media = null;

                                try {
                                    // The media manager is set up on first use with the downloads
                                    // directory.
                                    if (PdfMediaManager.get() == null) {
                                        PdfMediaManager.init(App.get().getStoragePolicy().getBaseDownloadsDir());
                                    }
                                    media = PdfMediaManager.get().getMedia(issueObject);
                                } catch (Throwable treeError) {
                                    //can happen
                                }

                                resolver = new P4PAudioItemContentResolver(media, issueObject.getId());
                            }

                            JSONArray ja = new JSONArray(simpleResp.getContent());

                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject itm = ja.optJSONObject(i);
                                result.add(new P4PAudioItem(itm, issueObject, resolver));
                            }

                            // The resolver decides the order, and the order is saved and broadcast
                            // as it is.
                            resolver.sort(result);

                            //store in file and cache
                            synchronized (mStorage) {
                            mStorage.issueItems.put(issueId, result);
                            updateArchivedItems(result);
                            save();
                            }

                            // Hands the list to onProgressUpdate, which runs on the UI thread.
                            publishProgress(result);
                        }
                    } catch (Throwable e) {

                    }
                }
            }

            return null;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before any background work starts.
            postEvent(EV_CONTENT_UPDATE_STARTED, null);
        }

        @Override
        @SafeVarargs
        protected final void onProgressUpdate(List<P4PAudioItem>... items) {
            super.onProgressUpdate(items);

            if (items != null) {
                for (List<P4PAudioItem> itms: items) {
                    try {
                        JSONArray fullItems = new JSONArray();

                        for (P4PAudioItem itm : itms) {
                            fullItems.put(itm.toJSONObject());
                        }

                        // The action is "<applicationId>.p4paudio.CONTENT_RECEIVED", with the item
                        // array as a JSON string in "p4paudio.content". A failure while building
                        // one list drops only that list's broadcast.
                        Intent resultIntent = new Intent(mApplicationId + ".p4paudio.CONTENT_RECEIVED");
                        resultIntent.putExtra("p4paudio.content", fullItems.toString());
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(resultIntent);
                    } catch (Throwable err) {

                    }
                }
            }
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs after every issue has been handled, whatever each one's outcome.
            postEvent(EV_CONTENT_UPDATE_FINISHED, null);
            // The resolver passed in, or the one built in the background, is handed over. It is
            // null if none was given and no response succeeded.
            P4PMediaBrowserService.unloadContentResolver(resolver);
        }
    }

    /**
     * The caller must hold the store lock. An archived entry that equals a fetched item, but whose
     * content differs, is replaced in the same slot. For example, archive [A, B] and fetched [B'],
     * where B' equals B with changed content, gives [A, B'] and one "ev_downloads_changed" event.
     */
    private void updateArchivedItems (List<P4PAudioItem> items) {
        if (mStorage.archive == null) {
            return;
        }

        boolean updated = false;
        for (int i = 0; i < mStorage.archive.size(); i++) {
            PlayableItem current = mStorage.archive.get(i);

            // indexOf uses equals, so the match follows the items' identity rule, and
            // equalsContent then decides whether the entry needs replacing.
            int index = items.indexOf(current);
            if (index != -1) {
                P4PAudioItem corr = items.get(index);

                if (!corr.equalsContent(current)) {
                    //update reference and be done
                    mStorage.archive.set(i, corr);
                    updated = true;
                }
            }
        }

        if (updated) {
            postEvent("ev_downloads_changed", null);
        }
    }
}
