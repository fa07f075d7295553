/*
 * Renders one PDF page to a compressed image file on the IntentService worker thread and announces
 * the outcome with a multi-process event. renderPage packs the PDF path, output path, target size
 * and page index into an intent. onHandleIntent unpacks them, runs processRenderPageAction and
 * posts a success or failure event carrying the output path. The opened document is cached in
 * mPdfLib between intents and reopened only when a different file is requested; onDestroy closes
 * it.
 */
package com.obnomex.pdf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

import com.obnomex.events.EV;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;

import java.io.File;
import java.io.FileOutputStream;

public class PdfPageRenderService extends IntentService {

    public static final boolean DBG = false;
    public static final String TAG = PdfPageRenderService.class
            .getSimpleName();

    public static final String RAW_PAGE_INDEX = "rawPageIndex";
    public static final String IMAGE_WIDTH_KEY = "imageWidth";
    public static final String IMAGE_HEIGHT_KEY = "imageHeight";
    public static final String ZIP_DIR_PATH_KEY = "dirPath";
    public static final String COVER_FILE_PATH_KEY = "coverFile";

    public static final String ACTION_RENDER_PAGE = "com.obnomex.pdfPageRenderService.RENDER_PAGE";
    public static final String EV_PAGE_RENDERED = "com.obnomex.pdfPageRenderService.RENDER_SUCCESS";
    public static final String EV_PAGE_RENDER_FAILED = "com.obnomex.pdfPageRenderService.RENDER_FAILED";

    /**
     * Holds the open document across intents; IntentService handles them one at a time, so only
     * one thread touches it.
     */
    protected PdfLib mPdfLib = null;
    /**
     * Format and quality passed to Bitmap.compress for every output file.
     */
    protected Bitmap.CompressFormat mFileFormat = Bitmap.CompressFormat.JPEG;
    protected int mFileQuality = 80;

    public PdfPageRenderService() {
        super("PageRenderService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle b = intent.getExtras();
        if (intent.getAction().equals(ACTION_RENDER_PAGE) && b != null) {
            // The output path is read before rendering so that failure events still name the file;
            // it is "" if the bundle lacks it.
            String coverFilePath = b.getString(COVER_FILE_PATH_KEY, "");

            try {
                boolean result = processRenderPageAction(b);
                if (result) {
                    EV.postMultiProcess(EV_PAGE_RENDERED, coverFilePath);
                } else {
                    EV.postMultiProcess(EV_PAGE_RENDER_FAILED, coverFilePath);
                }
            } catch (Throwable ignored) {
                EV.postMultiProcess(EV_PAGE_RENDER_FAILED, coverFilePath);
            }

        }
    }

    /**
     * Returns true when the cached library already holds this file, compared by absolute path.
     * Otherwise it closes the old one and opens a fresh PDFCore with the per-document memory cap.
     */
    private boolean loadPdfLib(File f) {
        if (!f.exists()) return false;

        if (mPdfLib != null && mPdfLib.getPdfFilePath().equals(f.getAbsolutePath())) {
            return true;
        }

        if (mPdfLib != null) {
            try {
                mPdfLib.closeFile(false);
            } catch (Throwable ignored) {}
        }

        try {
            mPdfLib = new PDFCore(f.getAbsolutePath(), PdfReader.MAX_MEM_PER_NATIVE_PDF_MB);
            if (mPdfLib.load()) return true;
        } catch (Throwable ignored) {}

        // Reached when load() returns false or throws; clearing the field keeps a half-opened
        // document from being reused.
        mPdfLib = null;
        return false;
    }

    private boolean processRenderPageAction(Bundle b) {

        final String zipDirPath = b.getString(ZIP_DIR_PATH_KEY, "");
        final String coverFilePath = b.getString(COVER_FILE_PATH_KEY, "");

        File zipDir = zipDirPath .isEmpty() ? null: new File(zipDirPath);
        File coverFile = coverFilePath.isEmpty() ? null : new File(coverFilePath);

        // The output file does not have to exist yet, because the FileOutputStream below creates
        // it.
        if (zipDir == null || !zipDir.exists() || coverFile == null) {
            return false;
        }

        int rawPageIndex = b.getInt(RAW_PAGE_INDEX, -1);
        if (rawPageIndex < 0) return false; //invalid page index

        final int imageWidth = b.getInt(IMAGE_WIDTH_KEY, -1);
        final int imageHeight = b.getInt(IMAGE_HEIGHT_KEY, -1);

        // A dimension of -1 means unconstrained, so the request fails only when both are missing.
        // With width 0 and height -1, no fit branch below matches and the page keeps its current
        // fit size.
        if (imageWidth<0 && imageHeight < 0) {
            return false; //invalid page size
        }

        if (!loadPdfLib(zipDir)) return false;

        // Rejects an index at or past the end, e.g. index 5 in a five-page document.
        if (rawPageIndex >= mPdfLib.getPageCount()) {
            return false; //invalid page index
        }

        PdfRawPage rawPage = mPdfLib.getPage(rawPageIndex);
        Rect pageRect = new Rect();

        // For a full box it fits by height first, then by width if the page is too wide. For a
        // 300x400 box where height 400 gives width 320, the page is refit to width 300.
        if (imageWidth < 0 && imageHeight > 0) {
            /* fit the page to a certain height */
            rawPage.fitToHeight(imageHeight);

        } else if (imageWidth > 0 && imageHeight < 0) {
            /* fit the page to a certain width */
            rawPage.fitToWidth(imageWidth);

        } else if (imageWidth > 0 && imageHeight > 0) {
            /* fit the page to a certain rect */

            //first fit the page to the requested height
            rawPage.fitToHeight(imageHeight);

            //check if the fit width exceeds the requested width
            if (rawPage.getFitWidth() > imageWidth) {
                rawPage.fitToWidth(imageWidth);
            }

        }

        // The bitmap matches the fitted page size exactly, and rendering starts at the origin.
        pageRect.set(0, 0, rawPage.getFitWidth(), rawPage.getFitHeight());
        Bitmap pageBitmap = Bitmap.createBitmap(pageRect.width(), pageRect.height(), Bitmap.Config.ARGB_8888);
        if (pageBitmap == null) {
            return false;
        }

        boolean result;
        FileOutputStream fout = null;
        // Any render or I/O exception counts as a failed render; compress itself returns false if
        // the write does not complete.
        try {
            //render the page into the bitmap
            mPdfLib.render(rawPageIndex, pageBitmap, pageRect.width(), pageRect.height(), pageRect.left, pageRect.top, pageRect.width(), pageRect.height());

            //save the buffer to disk
            fout = new FileOutputStream(coverFile);
            result = pageBitmap.compress(mFileFormat, mFileQuality, fout);

        } catch (Throwable t) {
            result = false;
        } finally {
            // The stream is closed whether or not rendering succeeded; close errors are ignored so
            // the compress result stands.
            if (fout != null) {
                try {
                    fout.close();
                } catch (Throwable ignored) {
                }
            }
        }

        return result;
    }

    /**
     * Starts the service asynchronously. Pass -1 for width or height to leave that side
     * unconstrained, and listen for EV_PAGE_RENDERED or EV_PAGE_RENDER_FAILED carrying
     * coverFilePath.
     */
    public static void renderPage(Context context, String zipFileDirPath, String coverFilePath, int rawPageIdx, int width, int height) {
        final Intent serviceIntent = new Intent(context, PdfPageRenderService.class);
        serviceIntent.setAction(ACTION_RENDER_PAGE);
        Bundle b = new Bundle();
        b.putString(ZIP_DIR_PATH_KEY, zipFileDirPath);
        b.putString(COVER_FILE_PATH_KEY, coverFilePath);
        b.putInt(IMAGE_WIDTH_KEY, width);
        b.putInt(IMAGE_HEIGHT_KEY, height);
        b.putInt(RAW_PAGE_INDEX, rawPageIdx);
        serviceIntent.putExtras(b);
        context.startService(serviceIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPdfLib != null) {
            try {
                mPdfLib.closeFile(true);
            } catch (Throwable ignored) {}
        }

        // Ends the whole hosting process once the service is destroyed, after the cached document
        // has been closed.
        System.exit(0);
    }
}
