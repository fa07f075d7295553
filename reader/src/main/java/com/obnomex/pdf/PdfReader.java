package com.obnomex.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;

import java.io.File;

/**
 * The PDF reader's set-up and launcher, the counterpart of HtmlReader: Initializer names the
 * reader's activities, Opener builds the intent that opens a PDF file (or the directory of a
 * page-by-page issue) in the reader activity.
 */
public class PdfReader
{
    public static final String TAG = "PdfReader";

    /** Memory limit handed to each native PDF document (PDFCore). */
    public static int MAX_MEM_PER_NATIVE_PDF_MB = 64;

    /** Upper limit of the memory of one large tile (a whole page at high zoom). */
    public static int MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB = 16;

    /**
     * Set only by Initializer.init(); get() returns null until then, and each init() replaces the
     * previous instance.
     */
    protected static PdfReader singleton;

    protected Class<? extends Activity> mPdfReaderActivityClass;
    protected Class<? extends Activity> mArticleViewActivityClass;
    protected Class<? extends Activity> mHTML5ActivityClass;

    public static PdfReader get()
    {
        return singleton;
    }

    /**
     * Throws IllegalStateException if Initializer.init() has not run yet.
     *
     * @param pdfFileOrDir the issue's PDF file, or its directory for a page-by-page issue
     */
    public static Opener opener(Context ctx, File pdfFileOrDir)
    {
        if(singleton == null)
            throw new IllegalStateException("PdfReader not initialized!");

        return new Opener(singleton, ctx, pdfFileOrDir);
    }

    /**
     * The article view's default HTML template (unpacked from the app data's AV template zip).
     */
    public static File getArticleViewHtmlTemplateDir()
    {
        return new File(getArticleViewHtmlTemplatesRoot(), "default");
    }

    /**
     * The article view's HTML template of one group (its own AV template zip).
     */
    public static File getArticleViewHtmlTemplateDir(int groupId)
    {
        return new File(getArticleViewHtmlTemplatesRoot(), "group-" + groupId);
    }

    private static File getArticleViewHtmlTemplatesRoot()
    {
        return new File(App.get().getFilesDir(), "pdfAvTemplates");
    }

    public static class Initializer
    {
        protected Class<? extends Activity> mPdfReaderActivityClass;
        protected Class<? extends Activity> mArticleViewActivityClass = null;
        protected Context mAppContext;

        public Initializer(Context ctx, Class<? extends Activity> pdfReaderActivityClass)
        {
            // Only the application context is kept.
            mAppContext = ctx.getApplicationContext();

            if(pdfReaderActivityClass == null)
                throw new IllegalArgumentException("NULL PdfReaderActivity");

            mPdfReaderActivityClass = pdfReaderActivityClass;
        }

        public Initializer setPdfArticleViewActivityClass(Class<? extends Activity> articleViewActivityClass)
        {
            mArticleViewActivityClass = articleViewActivityClass;
            return this;
        }

        public void init()
        {
            singleton = new PdfReader();
            singleton.mPdfReaderActivityClass = mPdfReaderActivityClass;
            singleton.mArticleViewActivityClass = mArticleViewActivityClass;
            singleton.mHTML5ActivityClass = PdfHTML5Activity.class;
        }
    }

    public Class<? extends Activity> getArticleViewActivityClass()
    {
        return mArticleViewActivityClass;
    }

    /**
     * The last page read of an issue, as a logical page index; defPageIdx when none is stored.
     * The reader runs in its own process, so the preferences are read across processes.
     */
    public int getLastReadPageIdx(int issueId, int defPageIdx)
    {
        SharedPreferences prefs = App.get().getSharedPreferences(LAST_READ_PAGE_PREFS, Context.MODE_MULTI_PROCESS );
        return prefs.getInt(Integer.toString(issueId), defPageIdx);
    }

    public void setLastReadPageIdx(int issueId, int logicalPageIdx)
    {
        SharedPreferences prefs = App.get().getSharedPreferences(LAST_READ_PAGE_PREFS, Context.MODE_MULTI_PROCESS );
        prefs.edit().putInt(Integer.toString(issueId), logicalPageIdx).commit();
    }

    private static final String LAST_READ_PAGE_PREFS = "pdfReaderLastReadPagePrefs";

    public static class Opener
    {
        Context ctx;
        Intent intent;

        protected Opener(PdfReader reader, Context ctx, File pdfFileOrDir)
        {
            this.ctx = ctx;

            intent = new Intent(ctx, reader.mPdfReaderActivityClass);

            intent.putExtra("PDF_FILE_PATH", pdfFileOrDir.getAbsolutePath());
        }

        public Intent getIntent()
        {
            return intent;
        }

        public boolean open()
        {
            try
            {
                ctx.startActivity(intent);
                return true;
            }
            catch (Throwable ignored)
            {
                return false;
            }
        }

        public boolean openForResult(Activity activity, int requestCode)
        {
            try
            {
                activity.startActivityForResult(intent, requestCode);
                return true;
            }
            catch (Throwable ignored)
            {
                return false;
            }
        }

        public Opener setIssue(Issue i)
        {
            return this;
        }

        public Opener setPdfTitle(String pdfTitle)
        {
            intent.putExtra("PDF_TITLE", pdfTitle);
            return this;
        }

        public Opener setPdfPortrait50Zoom(boolean portrait50Zoom)
        {
            intent.putExtra("pdfPortrait50zoom", portrait50Zoom);
            return this;
        }

        public Opener setPdfLandscape50Zoom(boolean landscape50Zoom)
        {
            intent.putExtra("pdfLandscape50zoom", landscape50Zoom);
            return this;
        }

        public Opener setPdfHasMedia(boolean hasMedia)
        {
            intent.putExtra("PDF_HAS_MEDIA", hasMedia);
            return this;
        }

        public Opener setPdfSendPageByEmail(boolean sendPageByEmail)
        {
            intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", sendPageByEmail);
            return this;
        }

        public Opener setPdfStartRawPageIdx(int rawPageIdx)
        {
            intent.putExtra("PDF_START_RAW_PAGE_IDX", rawPageIdx);
            return this;
        }

        public Opener setPdfStartLogicalPageIdx(int logicalPageIdx)
        {
            intent.putExtra("PDF_START_LOGICAL_PAGE_IDX", logicalPageIdx);
            return this;
        }

        public Opener setPdfPreviewModeFullPdf()
        {
            // Full PDF uses the same extra with a value of 0.
            intent.putExtra("PDF_PREVIEW_MAX_PAGES", 0);
            return this;
        }

        public Opener setPdfPreviewModeMaxPages(int maxPages)
        {
            intent.putExtra("PDF_PREVIEW_MAX_PAGES", maxPages);
            return this;
        }
    }
}
