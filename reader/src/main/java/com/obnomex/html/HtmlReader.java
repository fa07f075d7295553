/*
 * Launches an HTML reader activity and remembers the last page read for each profile.
 * Initializer.init must run first: it stores the activity class in a shared static instance, and
 * both opener methods throw IllegalStateException until then. Each Opener builds one explicit
 * Intent carrying the index file's absolute path, lets chained setters add extras, and starts it,
 * reporting failure as false rather than throwing. Last-read page indexes live in a
 * SharedPreferences file keyed by profile id.
 */
package com.obnomex.html;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;

import java.io.File;

public class HtmlReader
{
    public static final String TAG = "HtmlReader";

    public static final boolean DBG = false;

    /**
     * Null until Initializer.init runs, so get() returns null before that.
     */
    protected static HtmlReader singleton;

    /**
     * Every Opener uses this class as the explicit target of its Intent.
     */
    protected Class<? extends HtmlReaderActivity> mHtmlReaderActivityClass;

    public static HtmlReader get()
    {
        return singleton;
    }

    /**
     * Each call builds a new Opener with a fresh Intent, so extras never carry over between
     * openers.
     */
    public static Opener opener(Context ctx, File htmlIndexFile)
    {
        if(singleton == null)
            throw new IllegalStateException("HtmlReader not initialized!");

        return new Opener(singleton, ctx, htmlIndexFile);
    }

    public static Opener opener(Context ctx, String htmlIndexFilePath)
    {
        if(singleton == null)
            throw new IllegalStateException("HtmlReader not initialized!");

        return new Opener(singleton, ctx, htmlIndexFilePath);
    }

    public static class Initializer
    {
        protected Class<? extends HtmlReaderActivity> mHtmlReaderActivityClass = null;
        protected Context mAppContext;
        protected String mPackageName;

        /**
         * Keeps the application context rather than the one passed in, and rejects a null activity
         * class here so init can never register one.
         */
        public Initializer(Context ctx, Class<? extends HtmlReaderActivity> htmlReaderActivityClass)
        {
            mAppContext = ctx.getApplicationContext();

            if(htmlReaderActivityClass == null)
                throw new IllegalArgumentException("NULL HtmlReaderActivity");

            mPackageName = mAppContext.getPackageName();

            mHtmlReaderActivityClass = htmlReaderActivityClass;
        }

        /**
         * Replaces any existing instance, so calling init again changes the activity class for
         * every Opener created afterwards.
         */
        public void init()
        {
            singleton = new HtmlReader();
            singleton.mHtmlReaderActivityClass = mHtmlReaderActivityClass;
        }
    }

    /**
     * The key is the decimal string of the profile id, so profile 7 reads key "7". If nothing is
     * stored, defPageIdx is returned.
     */
    public int getLastReadPageIdx(int profileId, int defPageIdx)
    {
        SharedPreferences prefs = App.get().getSharedPreferences(LAST_READ_PAGE_PREFS, Context.MODE_MULTI_PROCESS );
        return prefs.getInt(Integer.toString(profileId), defPageIdx);
    }

    public void setLastReadPageIdx(int profileId, int pageIdx)
    {
        SharedPreferences prefs = App.get().getSharedPreferences(LAST_READ_PAGE_PREFS, Context.MODE_MULTI_PROCESS );
        // commit writes synchronously before returning.
        prefs.edit().putInt(Integer.toString(profileId), pageIdx).commit();
    }

    public static final int LAST_READ_PAGE = -1;
    private static final String LAST_READ_PAGE_PREFS = "htmlReaderLastReadPagePrefs";

    /**
     * Setters return this so they can be chained, and every extra accumulates in the one Intent
     * that getIntent, open and openForResult share.
     */
    public static class Opener
    {
        Context ctx;
        Intent intent;

        protected Opener(HtmlReader reader, Context ctx, String htmlIdxFilePath)
        {
            this(reader, ctx, new File(htmlIdxFilePath));
        }

        protected Opener(HtmlReader reader, Context ctx, File htmlIdxFile)
        {
            this.ctx = ctx;

            intent = new Intent(ctx, reader.mHtmlReaderActivityClass);

            // A relative path is resolved against the process working directory before it is
            // stored.
            intent.putExtra("HTML_INDEX_FILE_PATH", htmlIdxFile.getAbsolutePath());
        }

        /**
         * Returns the live Intent, so a caller's changes affect any later open on this Opener.
         */
        public Intent getIntent()
        {
            return intent;
        }

        public boolean open()
        {
            try
            {
                // Any Throwable, such as ActivityNotFoundException, is swallowed and reported as
                // false.
                ctx.startActivity(intent);
                return true;
            }
            catch (Throwable igonred)
            {
                return false;
            }
        }

        public boolean openForResult(Activity activity, int requestCode, Bundle extras)
        {
            try
            {
                // The extras merge into the shared Intent and stay there, so a later open on the
                // same Opener still carries them.
                intent.putExtras(extras);
                activity.startActivityForResult(intent, requestCode);
                return true;
            }
            catch (Throwable igonred)
            {
                return false;
            }
        }

        public Opener setHtmlBookmarksPreffix(String preffix)
        {
            if(preffix == null)
            {
                // A null prefix removes the extra entirely instead of storing null.
                intent.removeExtra("HTML_BOOKMARKS_PREFFIX");
            }
            else
            {
                intent.putExtra("HTML_BOOKMARKS_PREFFIX", preffix);
            }

            return this;
        }

        public Opener setIssue(Issue i)
        {
            return this;
        }

        public Opener setHtmlPreviewModeFullHtml()
        {
            // Full-HTML mode is stored as a page limit of 0, so setHtmlPreviewModeMaxPages(0) has
            // the same effect.
            intent.putExtra("HTML_PREVIEW_MAX_PAGES", 0);
            return this;
        }

        public Opener setHtmlPreviewModeMaxPages(int maxPages)
        {
            intent.putExtra("HTML_PREVIEW_MAX_PAGES", maxPages);
            return this;
        }

        public Opener setHtmlStartPageIdx(int startPageIdx)
        {
            // No range check is made here on the start index.
            intent.putExtra("HTML_START_PAGE_IDX", startPageIdx);
            return this;
        }

        public Opener setHtmlTitle(String htmlEditionTitle)
        {
            intent.putExtra("HTML_TITLE", htmlEditionTitle);
            return this;
        }

        public boolean openForResult(Activity activity, int requestCode)
        {
            try
            {
                // Unlike the overload with a Bundle, this starts the Intent with only the extras
                // set so far.
                activity.startActivityForResult(intent, requestCode);
                return true;
            }
            catch (Throwable igonred)
            {
                return false;
            }
        }
    }
}
