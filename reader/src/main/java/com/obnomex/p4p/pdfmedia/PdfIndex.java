/*
 * Reads a JSON thumbnail index for a PDF and loads each entry's thumbnail bitmap on demand. create
 * parses an array of objects with img, page and title into PdfIndexItems, which are sorted by
 * page. getBitmap with a listener decodes the image on an AsyncTask and calls the listener when it
 * is done. Each decode passes through updateBookmarkBitmapUse, which keeps a most-recent-first
 * list and frees the oldest bitmap when more than MAX_LOADED_BITMAP_COUNT items are held. Large
 * images are scaled down to fit mMaxBytesPerThumbnailBitmap.
 */
package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import com.obnomex.util.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfIndex {

    public interface PdfIndexThumbListener {
        public boolean onIndexThumbAvailable(PdfIndexItem item);
    }

    public class PdfIndexItem {
        protected File mFile;
        protected int mPageIdx;
        protected String mTitle;
        protected Bitmap mBitmap;


        /**
         * Any missing or mistyped key throws JSONException, which makes create return null for the
         * whole index; the image name is resolved against the index file's directory.
         */
        protected PdfIndexItem(JSONObject tIdx) throws JSONException {
            String imgFileName = tIdx.getString("img");
            mPageIdx = tIdx.getInt("page");

            mTitle = tIdx.getString("title");
            mFile = new File(mDir, imgFileName);
        }

        public void freeBitmap() {
            if (this.mBitmap != null) {
                this.mBitmap.recycle();
            }
            this.mBitmap = null;
        }

        /**
         * When no bitmap is held and a listener is given, this starts a background load and
         * returns null; the listener is then called on the main thread. Without a listener, it
         * returns the current bitmap, which may be null, and starts no load.
         */
        public Bitmap getBitmap(
                final PdfIndexThumbListener pdfIndexThumbListener) {
            if (mBitmap == null) {
                if (pdfIndexThumbListener != null) {
                    new LoadBitmapTask(pdfIndexThumbListener).execute((Void) null);
                    return null;
                }
            }
            return mBitmap;
        }

        public int getPageIdx() {
            return mPageIdx;
        }

        public String getTitle() {
            return mTitle;
        }

        public boolean hasLoadedBitmap() {
            return mBitmap != null && !mBitmap.isRecycled();
        }

        /**
         * Marks this item as recently used before decoding, so it may push out the oldest held
         * item. A missing or unreadable file gives null, because every failure in the try block is
         * caught.
         */
        public synchronized Bitmap loadBitmap() {
            updateBookmarkBitmapUse(this);
            Bitmap res = null;
            FileInputStream fis = null;
            try {

                fis = new FileInputStream(mFile);
                res = BitmapFactory.decodeStream(fis);
                // Assumes 4 bytes per pixel; a 2000x1000 image is 8,000,000 bytes, so with a limit
                // of 1,000,000 it is scaled to 707x354.
                if (res.getWidth() * res.getHeight() * 4 > mMaxBytesPerThumbnailBitmap) {
                    Point nSize = getMaxBitmapSize(res.getWidth(),
                            res.getHeight(), 4, mMaxBytesPerThumbnailBitmap);

                    Bitmap newBitmp = Bitmap.createScaledBitmap(res, nSize.x,
                            nSize.y, false);
                    // Recycling the full-size decode right away releases its pixel memory instead
                    // of holding both copies.
                    res.recycle();
                    res = newBitmp;
                }
            } catch (Throwable t) {
                res = null;
            } finally {
                try {
                    fis.close();
                } catch (Throwable t) {
                }

            }
            return res;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        final class LoadBitmapTask extends AsyncTask<Void, Void, Void> {

            private PdfIndexThumbListener listener;

            public LoadBitmapTask(PdfIndexThumbListener listener) {
                this.listener = listener;
            }

            @Override
            protected final Void doInBackground(Void... params) {

                // The result is stored on the item from the worker thread, before onPostExecute
                // notifies the listener.
                mBitmap = loadBitmap();
                return null;
            }

            @Override
            protected final void onPostExecute(Void res) {
                listener.onIndexThumbAvailable(PdfIndexItem.this);
            }
        }
    }

    private static final String TAG = PdfIndex.class.getSimpleName();


    private static final int MAX_LOADED_BITMAP_COUNT = 20;
    public final Comparator<PdfIndexItem> PAGE_IDX_COMPARATOR = new PageIdxComparator();

    /**
     * Keeps the aspect ratio: width is sqrt(maxBytes*width/(bytesPerPixel*height)), and height
     * follows from the ratio. For 1000x500, 4 bytes per pixel and 1,000,000 bytes, width is
     * sqrt(500000), about 707.1, which gives 707x354.
     */
    protected static Point getMaxBitmapSize(double width, double height,
                                            int sizePerPx, int MAX_BYTES_PER_BITMAP) {
        // largest size with the same aspect ratio that fits into MAX_BYTES_PER_BITMAP at sizePerPx bytes per pixel
        double baseWidth = Math.sqrt((MAX_BYTES_PER_BITMAP * width)
                / (sizePerPx * height));

        return new Point((int) Math.round(baseWidth), (int) Math.round(baseWidth
                * height / width));
    }

    private File mDir;

    private ArrayList<PdfIndexItem> mItems = new ArrayList<PdfIndexItem>();

    private int mMaxBytesPerThumbnailBitmap;

    /**
     * Most recently used items come first; its length is kept near MAX_LOADED_BITMAP_COUNT by
     * updateBookmarkBitmapUse.
     */
    private LinkedList<PdfIndexItem> mUsedPiiList = new LinkedList<PdfIndexItem>();

    protected PdfIndex(File indexFile, int maxBytesPerThumbnailBitmap) throws JSONException {
        // Must be set before any item is built, because each PdfIndexItem resolves its image file
        // against mDir.
        mDir = indexFile.getParentFile();
        mMaxBytesPerThumbnailBitmap = maxBytesPerThumbnailBitmap;

        String json = TextUtils.loadTextFile(indexFile);
        JSONArray jTocItems = new JSONArray(json);
        for (int i = 0; i < jTocItems.length(); i++) {
            mItems.add(new PdfIndexItem(jTocItems.getJSONObject(i)));
        }
        Collections.sort(mItems, PAGE_IDX_COMPARATOR);
    }


    /**
     * Returns null both when the index file does not exist and when reading or parsing it fails.
     */
    public static PdfIndex create(File indexFile, int maxBytesPerThumbnailBitmap) {
        if (!indexFile.exists()) {
            return null;
        }
        try {
            return new PdfIndex(indexFile, maxBytesPerThumbnailBitmap);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Frees the bitmaps of tracked items only; the list itself is kept, so the items stay tracked.
     */
    protected synchronized void freeAllBitmaps() {
        for (PdfIndexItem tIdx : mUsedPiiList) {
            tIdx.freeBitmap();
        }
    }

    public List<PdfIndexItem> getItems() {
        return mItems;
    }

    /**
     * Moves the item to the front. Only a newly added item can make the list longer than the
     * limit, and then the last, least recently used item is dropped and its bitmap recycled.
     */
    protected synchronized void updateBookmarkBitmapUse(PdfIndexItem tIdx) {
        boolean current = mUsedPiiList.remove(tIdx);
        mUsedPiiList.addFirst(tIdx);
        if (!current && mUsedPiiList.size() > MAX_LOADED_BITMAP_COUNT) {
            mUsedPiiList.removeLast().freeBitmap();
        }
    }

}
