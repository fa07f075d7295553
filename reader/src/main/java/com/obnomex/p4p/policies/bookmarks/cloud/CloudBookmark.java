/*
 * Represents one bookmark backed by a cloud key-value entry or a cloud file, with its issue, page,
 * article and type metadata. The type string given to setTypeStr sets the TYPE and decides where
 * getDataFile looks: the cloud file for cut-outs, text and EPUB bookmarks, or a page thumbnail in
 * the issue cache for plain bookmarks. Text is read from that file off the UI thread, held only
 * weakly, and announced with a content-updated event. toJSONObject serialises the fields, and
 * delete goes through CloudBookmarksManager.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.obnomex.events.EV;
import com.obnomex.p4p.cloud.CloudFile;
import com.obnomex.p4p.cloud.CloudKV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.util.TextUtils;
import com.obnomex.util.dateorder.DateOrdered;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class CloudBookmark implements DateOrdered, Bookmark {
    protected String mTypeStr;

    /*
        Ids
    */
    protected CloudKV mCloudKV;
    protected CloudFile mCloudFile;

    protected int mIssueId;
    protected String mArticleId;
    protected int mGroupId;
    protected long mTimestamp;
    protected int mRawPageNo;
    protected Date mPdfReleaseDate;
    protected boolean mRequirePdfToShow;
    protected String mPlatform;

    /*
        used data
    */
    protected TYPE mType;
    /**
     * Held weakly, so the loaded text can be collected; getText and loadTextToView reload it from
     * the data file when the reference is empty.
     */
    protected WeakReference<String> mTextRef;
    protected Issue mIssue;
    protected Object mFileData;

    /*
        calendar
     */
    protected int mYear, mMonth, mDayOfMonth, mDayOfWeek;

    public static Comparator<CloudBookmark> getComparatorByLatestTimestamp(){
        return new Comparator<CloudBookmark>() {
            @Override
            public int compare(CloudBookmark b1, CloudBookmark b2) {
                // Sorts newest timestamp first: b1 at 100 and b2 at 200 give d = 100, so b1 sorts
                // after b2. Only the sign is returned rather than casting the long difference to
                // int.
                long d = b2.mTimestamp - b1.mTimestamp;
                return d > 0 ? 1 : d < 0 ? -1 : 0;
            }
        };
    }

    protected CloudBookmark() {
    }

    /**
     * Runs on the general executor. The event is posted only when text was loaded, so listeners
     * can call getText again; a failure leaves mTextRef unchanged.
     */
    private void preloadText() {
        final File dataFile = getDataFile();
        App.get().getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    /* preload cached text to not have to wait when used in UI */
                    String text = TextUtils.loadTextFile(dataFile);
                    mTextRef = new WeakReference<String>(text);
                    if (text != null)
                        EV.post(EV_CLOUD_BOOKMARK_CONTENT_UPDATED, CloudBookmark.this);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Matches ignoring case. An unrecognised string leaves mType as it was, and a null string
     * throws.
     */
    void setTypeStr(final String typeStr) {
        mTypeStr = typeStr;
        if (mTypeStr.equalsIgnoreCase(TYPE_BOOKMARK))
            mType = TYPE.BOOKMARK;

        else if (mTypeStr.equalsIgnoreCase(TYPE_CUT_OUT))
            mType = TYPE.CUTOUT;

        else if (mTypeStr.equalsIgnoreCase(TYPE_TEXT_CUT))
            mType = TYPE.TEXTCUT;

        else if (mTypeStr.equalsIgnoreCase(TYPE_TEXT_ARTICLE))
            mType = TYPE.TEXT_ARTICLE;

        else if (mTypeStr.equalsIgnoreCase(TYPE_AV_BOOKMARK))
            mType = TYPE.AV_BOOKMARK;

        else if (mTypeStr.equalsIgnoreCase(TYPE_EPUB_BOOKMARK))
            mType = TYPE.EPUB_BOOKMARK;
    }


    @Override
    public void delete() {
        CloudBookmarksManager.get().removeBookmark(this);
    }

    public String getArticleId() {
        return mArticleId;
    }

    public CloudFile getCloudFile() {
        return mCloudFile;
    }

    public CloudKV getCloudKV() {
        return mCloudKV;
    }

    public File getDataFile() {
        try {
            // These checks are case-sensitive, unlike setTypeStr. AV bookmarks and unknown types
            // fall through to null, as does any exception, including one from a null type string.
            if (mTypeStr.equals(TYPE_CUT_OUT) ||
                    mTypeStr.equals(TYPE_TEXT_CUT) ||
                    mTypeStr.equals(TYPE_TEXT_ARTICLE) ||
                    mTypeStr.equals(TYPE_EPUB_BOOKMARK)) {
                if (mCloudFile != null)
                    return mCloudFile.getFile();
            } else if (mTypeStr.equals(TYPE_BOOKMARK)) {
                if (mIssue == null)
                    return null;
                IssueDir dir = mIssue.getDir();
                // Thumbnails are named by the zero-based page index: raw page 3 maps to 2.thumb.
                File f = new File(dir.getIssueCacheDir(), Integer.toString(mRawPageNo - 1) + ".thumb");
                return f;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getDayOfMonth() {
        return mDayOfMonth;
    }

    public int getDayOfWeek() {
        return mDayOfWeek;
    }

    public Object getFileData() {
        return mFileData;
    }

    @Override
    public int getGroupId() {
        return mGroupId;
    }

    /**
     * The key-value key takes precedence over the file name when both are set.
     */
    public String getId() {
        if (mCloudKV != null)
            return mCloudKV.key();
        if (mCloudFile != null)
            return mCloudFile.getName();
        return null;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public int getIssueId() {
        return mIssueId;
    }

    @Override
    public Date getIssueReleaseDate() {
        return mPdfReleaseDate;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getOrderIdx() {
        return mRawPageNo;
    }

    @Override
    public int getRawPageIdx() {
        return mRawPageNo - 1;
    }

    @Override
    public int getRawPageNo() {
        return mRawPageNo;
    }


    /**
     * Returns null when the text is not in memory and starts a background load; callers get the
     * text by asking again after EV_CLOUD_BOOKMARK_CONTENT_UPDATED.
     */
    public String getText() {
        if (mTextRef != null) {
            String r = mTextRef.get();
            if (r != null)
                return r;
        }
        preloadText();
        return null;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * DateOrdered ordering uses the issue release date, not mTimestamp; with no release date the
     * value is 0.
     */
    @Override
    public long getTimestampMillis() {
        return mPdfReleaseDate == null ? 0 : mPdfReleaseDate.getTime();
    }
    @Override
    public TYPE getType() {
        return mType;
    }

    public String getTypeStr() {
        return mTypeStr;
    }



    @Override
    public long getUniqueId() {
        // The issue id fills the upper 32 bits, the page index shifted left by four fills the
        // lower bits, and the type ordinal takes the low four bits, which is room for all seven
        // TYPE values. Issue 5, raw page 3 (index 2) and CUTOUT (ordinal 2) give 5 << 32 | 32 | 2
        // = 21474836514. A null type throws here.
        return ((long)getIssueId() << 32) | ((getRawPageIdx() << 4) & 0xffffffffL) | (long)getType().ordinal();
    }

    public int getYear() {
        return mYear;
    }


    @Override
    public boolean isImageBased() {
        return mType == TYPE.BOOKMARK || mType == TYPE.CUTOUT;
    }

    /**
     * Downloaded means the issue directory reports IssueDir.READY; a bookmark with no issue counts
     * as not downloaded.
     */
    public boolean isPdfDownloaded(){
        if(mIssue == null)
            return false;

        return mIssue.getDir().getStatus() == IssueDir.READY;
    }

    public boolean isRequirePdfToShow() {
        return mRequirePdfToShow;
    }

    public boolean isTextBased() {
        return mType == TYPE.TEXTCUT || mType == TYPE.TEXT_ARTICLE;
    }

    /**
     * Cached text is posted to the main thread directly. Otherwise the view is tagged with this
     * bookmark before the background load, so the applier can skip a view that was reused for
     * another bookmark in the meantime.
     */
    public void loadTextToView(TextView v) {
        if (!isTextBased())
            return;

        if (mTextRef != null) {
            String text = mTextRef.get();
            if (text != null) {
                new Handler(Looper.getMainLooper()).post(new CloudBookmarkTextSetter(v, text));
                return;
            } else
                mTextRef = null;
        }

        final File dataFile = getDataFile();
        v.setTag(CloudBookmark.this);

        App.get().getGeneralExecutor().execute(new CloudBookmarkTextLoader(this, dataFile, v));
    }

    /**
     * Bitmaps are written as PNG at quality 100 and then released, so a second call returns false;
     * any other data is written as its toString in UTF-8. If the stream cannot be opened, os stays
     * null and the failure on close is swallowed.
     */
    public boolean saveDataToPath(String path) {
        if (mFileData == null)
            return false;

        FileOutputStream os = null;
        try {
            File f = new File(path);
            os = new FileOutputStream(f);
            if (mFileData instanceof Bitmap) {
                ((Bitmap) mFileData).compress(Bitmap.CompressFormat.PNG, 100, os);
                mFileData = null;
            } else {
                OutputStreamWriter writer = new OutputStreamWriter(os, "utf-8");
                writer.write(mFileData.toString());
                writer.flush();
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                os.close();
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    public void setFileData(Object fileData) {
        mFileData = fileData;
    }

    /**
     * Without a release date, cbReleaseDate is left out. If any put fails, an empty object is
     * returned.
     */
    public JSONObject toJSONObject() {
        try {
            JSONObject o = new JSONObject();

            o.put("cbType", mTypeStr);
            o.put("cbPdfId", mIssueId);
            o.put("cbArticleId", mArticleId);
            o.put("cbPdfGroupId", mGroupId);
            o.put("cbRawPageNo", mRawPageNo);
            o.put("cbRequirePdf", mRequirePdfToShow);
            o.put("cbTimestamp", mTimestamp);
            if (mPdfReleaseDate != null)
                o.put("cbReleaseDate", mPdfReleaseDate.getTime());
            o.put("cbPlatform", mPlatform);

            // Each nested cloud descriptor is included only when present, so the object may carry
            // one, both or neither.
            if (mCloudKV != null)
                o.put("cbCloudKV", mCloudKV.toJSONObject());
            if (mCloudFile != null)
                o.put("cbCloudFile", mCloudFile.toJSONObject());

            return o;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }


}
