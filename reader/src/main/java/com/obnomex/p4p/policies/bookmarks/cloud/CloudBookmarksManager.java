package com.obnomex.p4p.policies.bookmarks.cloud;

import android.graphics.Bitmap;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.cloud.CloudFile;
import com.obnomex.p4p.cloud.CloudKV;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.bookmarks.Bookmark;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The bookmarks of the current user, kept in the CloudManager: the last read page, page and
 * article (av) bookmarks and custom entries as key/value entries, cut-outs and text extracts as
 * cloud files whose metadata is the bookmark. Every change is saved and synced through
 * CloudManager.syncSaveAndUpdate; any change of the cloud state is passed on as
 * "evCloudBookmarksUpdated". Without a CloudManager the getters answer "none" and the setters do
 * nothing.
 */
public class CloudBookmarksManager implements EvReceiver {
    public static final String TAG = "P4PLib2";

    /** key prefixes of the entries this manager writes */
    public static final String K_LAST_READ_PAGE = "lrp.";
    public static final String K_PAGE_BOOKMARK = "bm.";
    public static final String K_AV_BOOKMARK = "avbm.";

    public static final String PLATFORM = "android";

    private static CloudBookmarksManager mSingleton;
    private static final Factory mFactory = new Factory();

    /**
     * Creates the manager once; later calls keep it. Safe to call from every start of a screen.
     */
    public static synchronized void init() {
        if (mSingleton == null)
            mSingleton = new CloudBookmarksManager();
    }

    public static CloudBookmarksManager get() {
        return mSingleton;
    }

    public static Factory getFactory() {
        return mFactory;
    }

    protected CloudBookmarksManager() {
        EV.register("evCloudManagerSync", this);
        EV.register("evCloudManagerInitialized", this);
    }

    private CloudManager cm() {
        return CloudManager.get();
    }

    private void changed() {
        CloudManager cm = cm();
        if (cm != null)
            cm.syncSaveAndUpdate();
        EV.post("evCloudBookmarksUpdated", this);
    }

    @Override
    public boolean uiEvent(String name, Object data) {
        EV.post("evCloudBookmarksUpdated", this);
        return true;
    }

    public void synchronize() {
        CloudManager cm = cm();
        if (cm != null)
            cm.syncSaveAndUpdate();
    }

    /**
     * Saves the local state (e.g. when the reader stops); the manager stays usable.
     */
    public void shutdown() {
        CloudManager cm = cm();
        if (cm != null)
            cm.saveLocal();
    }

    private CloudKV liveValue(String key) {
        CloudManager cm = cm();
        if (cm == null)
            return null;
        CloudKV kv = cm.getValue(key);
        return kv == null || kv.isDeleted() ? null : kv;
    }

    private void deleteValue(String key) {
        CloudKV kv = liveValue(key);
        if (kv != null) {
            kv.delete();
            changed();
        }
    }

    /**
     * @return the raw page index last read in the issue, -1 when none is known
     */
    public int getLastReadRawPageIdx(int issueId) {
        CloudKV kv = liveValue(K_LAST_READ_PAGE + issueId);
        if (kv == null)
            return -1;
        try {
            return Integer.parseInt(kv.val());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void setLastReadPage(int issueId, int rawPageIdx) {
        CloudManager cm = cm();
        if (cm == null || getLastReadRawPageIdx(issueId) == rawPageIdx)
            return;
        cm.putKV(K_LAST_READ_PAGE + issueId, Integer.toString(rawPageIdx));
        changed();
    }

    private static String pageKey(int issueId, int rawPageIdx) {
        return K_PAGE_BOOKMARK + issueId + "." + rawPageIdx;
    }

    private static String avKey(int groupId, int issueId, String articleId) {
        return K_AV_BOOKMARK + groupId + "." + issueId + "." + articleId;
    }

    public boolean hasBookmark(int issueId, int rawPageIdx) {
        return liveValue(pageKey(issueId, rawPageIdx)) != null;
    }

    public void setBookmark(int issueId, int groupId, Date releaseDate, int rawPageIdx) {
        CloudManager cm = cm();
        if (cm == null)
            return;
        CloudBookmark bm = mFactory.create(Bookmark.TYPE_BOOKMARK, issueId, null, groupId, rawPageIdx + 1, releaseDate, true);
        cm.putKV(pageKey(issueId, rawPageIdx), bm.toJSONObject().toString());
        changed();
    }

    public void unsetBookmark(int issueId, int rawPageIdx) {
        deleteValue(pageKey(issueId, rawPageIdx));
    }

    public boolean hasAvBookmark(int groupId, int issueId, String articleId) {
        return liveValue(avKey(groupId, issueId, articleId)) != null;
    }

    public void setAvBookmark(int groupId, int issueId, String articleId) {
        CloudManager cm = cm();
        if (cm == null)
            return;
        Issue issue = Factory.findIssue(issueId);
        Date releaseDate = issue != null ? issue.getReleaseDateFull() : new Date(0);
        CloudBookmark bm = mFactory.create(Bookmark.TYPE_AV_BOOKMARK, issueId, articleId, groupId, 0, releaseDate, false);
        cm.putKV(avKey(groupId, issueId, articleId), bm.toJSONObject().toString());
        changed();
    }

    public void unsetAvBookmark(int groupId, int issueId, String articleId) {
        deleteValue(avKey(groupId, issueId, articleId));
    }

    public boolean hasCustomKVBookmark(String key) {
        return liveValue(key) != null;
    }

    public void setCustomKVBookmark(String key, String value) {
        CloudManager cm = cm();
        if (cm == null)
            return;
        cm.putKV(key, value);
        changed();
    }

    public void unsetCustomKVBookmark(String key) {
        deleteValue(key);
    }

    /**
     * @return the live entries whose key starts with the given key
     */
    public List<CloudKV> getCustomKVBookmarks(String key) {
        List<CloudKV> list = new ArrayList<>();
        CloudManager cm = cm();
        if (cm == null)
            return list;
        for (CloudKV kv : cm.getValues()) {
            if (!kv.isDeleted() && kv.key().startsWith(key))
                list.add(kv);
        }
        return list;
    }

    /**
     * @param includeAvBookmarks no longer narrows the list: the TMGS model passes false and lists the
     * article (av) bookmarks the search and the readers set all the same
     * @return page and av bookmarks from the entries, plus the file bookmarks, newest first
     */
    public List<CloudBookmark> getAllBookmarks(boolean includeAvBookmarks) {
        List<CloudBookmark> list = new ArrayList<>();
        CloudManager cm = cm();
        if (cm == null)
            return list;
        for (CloudKV kv : cm.getValues()) {
            if (kv.isDeleted())
                continue;
            boolean page = kv.key().startsWith(K_PAGE_BOOKMARK);
            boolean av = kv.key().startsWith(K_AV_BOOKMARK);
            if (page || av) {
                try {
                    CloudBookmark bm = mFactory.fromJSON(new JSONObject(kv.val()));
                    bm.mCloudKV = kv;
                    list.add(bm);
                } catch (Throwable t) {
                    App.log(TAG, "bad bookmark entry " + kv.key(), t);
                }
            }
        }
        for (CloudFile cf : cm.getFiles()) {
            if (cf.isDeleted())
                continue;
            try {
                CloudBookmark bm = mFactory.fromJSON(cf.getMetadataObj());
                bm.mCloudFile = cf;
                list.add(bm);
            } catch (Throwable t) {
                App.log(TAG, "bad bookmark file " + cf.getName(), t);
            }
        }
        java.util.Collections.sort(list, CloudBookmark.getComparatorByLatestTimestamp());
        return list;
    }

    /**
     * Stores the bookmark: one with a cloud file as that file (its data must already be written
     * to the file), any other as an entry.
     *
     * @return false without a CloudManager
     */
    public boolean addBookmark(CloudBookmark bm) {
        CloudManager cm = cm();
        if (cm == null || bm == null)
            return false;
        if (bm.mCloudFile != null) {
            cm.putFile(bm.mCloudFile);
        } else {
            String key = bm.mType == Bookmark.TYPE.AV_BOOKMARK
                    ? avKey(bm.mGroupId, bm.mIssueId, bm.mArticleId)
                    : pageKey(bm.mIssueId, bm.getRawPageIdx());
            bm.mCloudKV = cm.putKV(key, Factory.metadataOf(bm).toString());
        }
        changed();
        return true;
    }

    public void removeBookmark(CloudBookmark bm) {
        if (bm == null)
            return;
        if (bm.mCloudKV != null)
            bm.mCloudKV.delete();
        if (bm.mCloudFile != null)
            bm.mCloudFile.delete();
        changed();
    }

    /**
     * Makes CloudBookmarks: from the JSON that CloudBookmark.toJSONObject writes, and new
     * cut-outs. The issue of a bookmark is looked up in the pdf places, then in the user's issues.
     */
    public static class Factory {
        private static int mCounter = 0;

        protected Factory() {
        }

        static Issue findIssue(int issueId) {
            try {
                if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
                    Issue issue = App.get().getState().getPdfPlaces().findDocumentById(issueId);
                    if (issue != null)
                        return issue;
                }
                return App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(issueId);
            } catch (Throwable t) {
                return null;
            }
        }

        /**
         * The bookmark's JSON without its cloud references, as stored in an entry or file.
         */
        static JSONObject metadataOf(CloudBookmark bm) {
            JSONObject o = bm.toJSONObject();
            o.remove("cbCloudKV");
            o.remove("cbCloudFile");
            return o;
        }

        CloudBookmark create(String type, int issueId, String articleId, int groupId, int rawPageNo,
                             Date releaseDate, boolean requirePdf) {
            CloudBookmark bm = new CloudBookmark();
            bm.setTypeStr(type);
            bm.mIssueId = issueId;
            bm.mArticleId = articleId;
            bm.mGroupId = groupId;
            bm.mRawPageNo = rawPageNo;
            bm.mRequirePdfToShow = requirePdf;
            bm.mTimestamp = App.get().currTimeMillis();
            bm.mPlatform = PLATFORM;
            setReleaseDate(bm, releaseDate);
            bm.mIssue = findIssue(issueId);
            return bm;
        }

        private static void setReleaseDate(CloudBookmark bm, Date date) {
            bm.mPdfReleaseDate = date;
            if (date == null)
                return;
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
            c.setTime(date);
            bm.mYear = c.get(Calendar.YEAR);
            bm.mMonth = c.get(Calendar.MONTH);
            bm.mDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
            bm.mDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        }

        CloudBookmark fromJSON(JSONObject o) throws Exception {
            CloudBookmark bm = create(o.getString("cbType"), o.getInt("cbPdfId"),
                    o.has("cbArticleId") ? o.getString("cbArticleId") : null,
                    o.optInt("cbPdfGroupId"), o.optInt("cbRawPageNo"),
                    o.has("cbReleaseDate") ? new Date(o.getLong("cbReleaseDate")) : null,
                    o.optBoolean("cbRequirePdf"));
            bm.mTimestamp = o.optLong("cbTimestamp", bm.mTimestamp);
            bm.mPlatform = o.optString("cbPlatform", PLATFORM);
            CloudManager cm = CloudManager.get();
            if (cm != null) {
                JSONObject kv = o.optJSONObject("cbCloudKV");
                if (kv != null) {
                    CloudKV live = cm.getValue(kv.getString(CloudKV.K_KEY));
                    bm.mCloudKV = live != null ? live : new CloudKV(cm, kv);
                }
                JSONObject cf = o.optJSONObject("cbCloudFile");
                if (cf != null) {
                    CloudFile live = cm.getFileByName(cf.getString(CloudFile.K_NAME));
                    bm.mCloudFile = live != null ? live : new CloudFile(cm, cf);
                }
            }
            return bm;
        }

        /**
         * @return the bookmark, or null when the JSON is no bookmark
         */
        public CloudBookmark createCloudBookmarkFromJSON(String json) {
            try {
                return fromJSON(new JSONObject(json));
            } catch (Throwable t) {
                App.log(TAG, "createCloudBookmarkFromJSON failed", t);
                return null;
            }
        }

        /**
         * A new cut-out of the given page: the bitmap is its file data, stored in a new cloud file
         * (named by issue, page and time) whose metadata is the bookmark.
         */
        public CloudBookmark createCloudBookmarkCutOut(Bitmap bitmap, int issueId, int groupId, Date releaseDate, int rawPageIdx) {
            CloudBookmark bm = create(Bookmark.TYPE_CUT_OUT, issueId, null, groupId, rawPageIdx + 1, releaseDate, false);
            bm.setFileData(bitmap);
            CloudManager cm = CloudManager.get();
            if (cm != null) {
                String name;
                synchronized (Factory.class) {
                    name = "cut-" + issueId + "-" + rawPageIdx + "-" + bm.mTimestamp + "-" + (mCounter++) + ".png";
                }
                bm.mCloudFile = new CloudFile(cm, name, new Date(bm.mTimestamp), metadataOf(bm), false);
            }
            return bm;
        }
    }
}
