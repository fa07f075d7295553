package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileDiskCache;
import com.obnomex.pdf.PdfTileFileListener;
import com.obnomex.pdf.PdfTileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Renders and caches the bitmaps ("tiles") the reader draws: page thumbs, whole pages at the size
 * they are shown, parts of zoomed pages, gallery photos, and page images written to files for
 * sharing. Requests return a tile at once when it is in the memory cache; otherwise it is rendered
 * on the manager's one render thread (the PDF library renders one page at a time), more urgent
 * kinds first, and the listener gets it when ready. Thumbs are also kept in the issue's
 * PdfTileDiskCache, the same files the PDF service writes. The memory cache holds at most
 * maxAllTilesSizeBytes of bitmaps, and no single tile is rendered larger than
 * maxSingleTileSizeBytes.
 */
public class PdfTileManager {

    public static final String TAG = "PdfTileManager";

    // render order: smaller first
    private static final int PRIO_PAGE_PART = 0;
    private static final int PRIO_PAGE = 1;
    private static final int PRIO_GALLERY = 2;
    private static final int PRIO_FILE = 3;
    private static final int PRIO_THUMB = 4;
    private static final int PRIO_PRE_RENDER = 5;

    /**
     * A rendered bitmap: a raw page (or a part of it) laid out at pageWidth x pageHeight pixels,
     * or a gallery photo.
     */
    public static class Tile {
        protected final String mKey;
        protected final int mRawPageIdx;
        protected final int mPageWidth;
        protected final int mPageHeight;
        protected final Rect mPageRect;
        protected final Rect mInBitmapRect = new Rect();
        protected Bitmap mBitmap;

        Tile(String key, int rawPageIdx, int pageWidth, int pageHeight, Rect pageRect) {
            mKey = key;
            mRawPageIdx = rawPageIdx;
            mPageWidth = pageWidth;
            mPageHeight = pageHeight;
            mPageRect = pageRect;
        }

        void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            if (bitmap != null) {
                mInBitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        /**
         * The part of the bitmap that holds the image (all of it).
         */
        public Rect getInBitmapRect() {
            return mInBitmapRect;
        }

        public int getRawPageIdx() {
            return mRawPageIdx;
        }

        public int getPageWidth() {
            return mPageWidth;
        }

        public int getPageHeight() {
            return mPageHeight;
        }

        /**
         * The part of the laid-out page the tile shows, in page pixels.
         */
        public Rect getPageRect() {
            return mPageRect;
        }

        int getByteCount() {
            return mBitmap == null ? 0 : mBitmap.getByteCount();
        }
    }

    protected final File mPdfDir;
    protected final int mMaxAllTilesSizeBytes;
    protected final int mMaxSingleTileSizeBytes;
    protected final PdfTileDiskCache mDiskCache;
    protected final int mThumbWidth;

    /** LRU order: the least recently used tile first. Guarded by itself. */
    protected final LinkedHashMap<String, Tile> mCache = new LinkedHashMap<String, Tile>(64, 0.75f, true);
    protected int mCacheBytes = 0;

    /** Requests queued or rendering, by tile key. Guarded by itself. */
    protected final Map<String, RenderTask> mPending = new HashMap<String, RenderTask>();

    protected final ThreadPoolExecutor mExecutor;
    protected final AtomicLong mSequence = new AtomicLong();
    protected volatile boolean mDestroyed = false;

    /**
     * @param pdfDir                 the issue directory (its thumbs disk cache lies there)
     * @param maxAllTilesSizeBytes   memory budget of all cached tiles
     * @param maxSingleTileSizeBytes largest bitmap rendered for one tile
     */
    public PdfTileManager(File pdfDir, int maxAllTilesSizeBytes, int maxSingleTileSizeBytes) {
        mPdfDir = pdfDir;
        mMaxAllTilesSizeBytes = maxAllTilesSizeBytes;
        mMaxSingleTileSizeBytes = maxSingleTileSizeBytes;
        mDiskCache = PdfTileDiskCache.getInstance(pdfDir);
        // the same thumb size the PDF service renders to the disk cache
        mThumbWidth = App.get().getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
        mExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
    }

    //**********************************
    // Requests
    //**********************************

    /**
     * The thumb of a raw page: pdfSinglePageThumbMinPixelWidth wide (twice that for a double
     * page).
     *
     * @return the tile when cached, else null and the listener gets it when ready
     */
    public Tile requestThumbTile(int rawPageIdx, PdfTileListener listener) {
        return request(new RenderTask(thumbKey(rawPageIdx), PRIO_THUMB, rawPageIdx, listener) {
            @Override
            Tile render() {
                return renderThumb(mRawPageIdx);
            }
        });
    }

    /**
     * Renders the thumbs of all pages ahead, after all other requests.
     */
    public void requestPreRenderAllThumbs() {
        PdfLib lib = PdfReaderActivity.getPdfLib();
        if (lib == null) {
            return;
        }
        for (int i = 0; i < lib.getPageCount(); i++) {
            request(new RenderTask(thumbKey(i), PRIO_PRE_RENDER, i, null) {
                @Override
                Tile render() {
                    return renderThumb(mRawPageIdx);
                }
            });
        }
    }

    /**
     * A whole raw page laid out at pageWidth x pageHeight pixels (scaled down when larger than
     * a single tile may be).
     */
    public Tile requestPageTile(final int rawPageIdx, final int pageWidth, final int pageHeight, PdfTileListener listener) {
        if (pageWidth <= 0 || pageHeight <= 0) {
            return null;
        }
        String key = "p:" + rawPageIdx + ":" + pageWidth + "x" + pageHeight;
        return request(new RenderTask(key, PRIO_PAGE, rawPageIdx, listener) {
            @Override
            Tile render() {
                return renderPage(mKey, rawPageIdx, pageWidth, pageHeight, new Rect(0, 0, pageWidth, pageHeight));
            }
        });
    }

    /**
     * A part of a raw page laid out at pageWidth x pageHeight pixels (a zoomed page): the
     * rect region of it.
     */
    public Tile requestPagePartTile(final int rawPageIdx, final int pageWidth, final int pageHeight, Rect region, PdfTileListener listener) {
        final Rect r = new Rect(region);
        if (!r.intersect(0, 0, pageWidth, pageHeight) || r.isEmpty()) {
            return null;
        }
        String key = "d:" + rawPageIdx + ":" + pageWidth + "x" + pageHeight + ":" + r.flattenToString();
        return request(new RenderTask(key, PRIO_PAGE_PART, rawPageIdx, listener) {
            @Override
            Tile render() {
                return renderPage(mKey, rawPageIdx, pageWidth, pageHeight, r);
            }
        });
    }

    /**
     * A gallery photo of a page's media, decoded to fit width x height.
     */
    public Tile requestGalleryFileTile(final File file, int rawPageIdx, final int width, final int height, PdfTileListener listener) {
        if (file == null || width <= 0 || height <= 0) {
            return null;
        }
        String key = "g:" + file.getAbsolutePath() + ":" + width + "x" + height;
        return request(new RenderTask(key, PRIO_GALLERY, rawPageIdx, listener) {
            @Override
            Tile render() {
                return decodeGalleryFile(mKey, file, mRawPageIdx, width, height);
            }
        });
    }

    /**
     * Renders a raw page to fit width x height and writes it to targetFile; the listener is told
     * when the file is written (or rendering failed). Nothing is cached.
     */
    public void requestRenderToFile(final int rawPageIdx, final int width, final int height, final File targetFile,
                                    final Bitmap.CompressFormat format, final int quality, final PdfTileFileListener listener) {
        String key = "f:" + targetFile.getAbsolutePath() + ":" + mSequence.get();
        RenderTask task = new RenderTask(key, PRIO_FILE, rawPageIdx, null) {
            @Override
            Tile render() {
                try {
                    renderToFile(rawPageIdx, width, height, targetFile, format, quality);
                } finally {
                    if (listener != null) {
                        listener.onPdfTileFileReady(targetFile, rawPageIdx, 1);
                    }
                }
                return null;
            }
        };
        task.mCacheResult = false;
        request(task);
    }

    /**
     * Stops rendering and drops all tiles. Later requests return null.
     */
    public void destroy() {
        mDestroyed = true;
        mExecutor.shutdownNow();
        synchronized (mPending) {
            mPending.clear();
        }
        synchronized (mCache) {
            mCache.clear();
            mCacheBytes = 0;
        }
    }

    //**********************************
    // Queue and cache
    //**********************************

    protected Tile request(RenderTask task) {
        if (mDestroyed) {
            return null;
        }
        synchronized (mCache) {
            Tile cached = mCache.get(task.mKey);
            if (cached != null) {
                return cached;
            }
        }
        synchronized (mPending) {
            RenderTask pending = mPending.get(task.mKey);
            if (pending != null) {
                // already queued: add the listener, and move it forward when now more urgent
                pending.addListeners(task.mListeners);
                if (task.mPriority < pending.mPriority && mExecutor.remove(pending)) {
                    pending.mPriority = task.mPriority;
                    pending.mOrder = mSequence.incrementAndGet();
                    mExecutor.execute(pending);
                }
                return null;
            }
            task.mOrder = mSequence.incrementAndGet();
            mPending.put(task.mKey, task);
        }
        try {
            mExecutor.execute(task);
        } catch (Throwable t) {
            synchronized (mPending) {
                mPending.remove(task.mKey);
            }
        }
        return null;
    }

    protected void putInCache(Tile tile) {
        synchronized (mCache) {
            Tile old = mCache.put(tile.mKey, tile);
            if (old != null) {
                mCacheBytes -= old.getByteCount();
            }
            mCacheBytes += tile.getByteCount();
            // evict the least recently used, never the tile just added
            Iterator<Map.Entry<String, Tile>> it = mCache.entrySet().iterator();
            while (mCacheBytes > mMaxAllTilesSizeBytes && it.hasNext()) {
                Tile t = it.next().getValue();
                if (t == tile) {
                    continue;
                }
                mCacheBytes -= t.getByteCount();
                it.remove();
            }
        }
    }

    protected abstract class RenderTask implements Runnable, Comparable<RenderTask> {
        final String mKey;
        final int mRawPageIdx;
        volatile int mPriority;
        volatile long mOrder;
        boolean mCacheResult = true;
        final List<PdfTileListener> mListeners = new ArrayList<PdfTileListener>();

        RenderTask(String key, int priority, int rawPageIdx, PdfTileListener listener) {
            mKey = key;
            mPriority = priority;
            mRawPageIdx = rawPageIdx;
            if (listener != null) {
                mListeners.add(listener);
            }
        }

        void addListeners(List<PdfTileListener> listeners) {
            synchronized (mListeners) {
                for (PdfTileListener l : listeners) {
                    if (!mListeners.contains(l)) {
                        mListeners.add(l);
                    }
                }
            }
        }

        abstract Tile render();

        @Override
        public int compareTo(RenderTask o) {
            if (mPriority != o.mPriority) {
                return mPriority < o.mPriority ? -1 : 1;
            }
            return mOrder < o.mOrder ? -1 : (mOrder == o.mOrder ? 0 : 1);
        }

        @Override
        public void run() {
            Tile tile = null;
            boolean fromCache = false;
            try {
                if (!mDestroyed) {
                    tile = render();
                    fromCache = tile instanceof DiskTile;
                }
            } catch (Throwable t) {
                App.logf(TAG, "Rendering tile failed: " + mKey, t);
            }

            if (tile != null && tile.getBitmap() != null && mCacheResult && !mDestroyed) {
                putInCache(tile);
            }

            List<PdfTileListener> listeners;
            synchronized (mPending) {
                mPending.remove(mKey);
                synchronized (mListeners) {
                    listeners = new ArrayList<PdfTileListener>(mListeners);
                }
            }

            if (tile == null || mDestroyed) {
                return;
            }
            for (PdfTileListener l : listeners) {
                try {
                    l.onTileAvailable(tile, fromCache);
                } catch (Throwable t) {
                    App.logf(TAG, "Tile listener failed: " + mKey, t);
                }
            }
        }
    }

    /** A thumb read from the disk cache. */
    static class DiskTile extends Tile {
        DiskTile(String key, int rawPageIdx, int pageWidth, int pageHeight, Rect pageRect) {
            super(key, rawPageIdx, pageWidth, pageHeight, pageRect);
        }
    }

    //**********************************
    // Rendering (render thread)
    //**********************************

    protected static String thumbKey(int rawPageIdx) {
        return "t:" + rawPageIdx;
    }

    protected Tile renderThumb(int rawPageIdx) {
        PdfLib lib = PdfReaderActivity.getPdfLib();
        PdfRawPage page = lib == null ? null : lib.getPage(rawPageIdx);
        if (page == null) {
            return null;
        }
        int w = page.isDoublePage() ? mThumbWidth << 1 : mThumbWidth;
        int h = Math.max(1, Math.round(w * page.getHeight() / page.getWidth()));

        if (mDiskCache.hasTile(rawPageIdx)) {
            Bitmap bmp = BitmapFactory.decodeFile(mDiskCache.getTileFile(rawPageIdx).getAbsolutePath());
            if (bmp != null) {
                Tile tile = new DiskTile(thumbKey(rawPageIdx), rawPageIdx, bmp.getWidth(), bmp.getHeight(), new Rect(0, 0, bmp.getWidth(), bmp.getHeight()));
                tile.setBitmap(bmp);
                return tile;
            }
        }

        Tile tile = renderPage(thumbKey(rawPageIdx), rawPageIdx, w, h, new Rect(0, 0, w, h));
        if (tile != null && tile.getBitmap() != null) {
            try {
                mDiskCache.saveTile(rawPageIdx, tile.getBitmap());
            } catch (Throwable t) {
                App.logf(TAG, "Saving thumb failed: " + rawPageIdx, t);
            }
        }
        return tile;
    }

    /**
     * Renders the region of a raw page laid out at pageWidth x pageHeight. A bitmap larger than
     * a single tile may be is rendered at a smaller scale (the tile then reports the scaled page
     * size and region).
     */
    protected Tile renderPage(String key, int rawPageIdx, int pageWidth, int pageHeight, Rect region) {
        PdfLib lib = PdfReaderActivity.getPdfLib();
        if (lib == null || lib.getPage(rawPageIdx) == null || region.isEmpty()) {
            return null;
        }
        float scale = 1f;
        long bytes = 4L * region.width() * region.height();
        if (bytes > mMaxSingleTileSizeBytes) {
            scale = (float) Math.sqrt((double) mMaxSingleTileSizeBytes / bytes);
        }
        int pw = Math.max(1, (int) (pageWidth * scale));
        int ph = Math.max(1, (int) (pageHeight * scale));
        Rect r = new Rect((int) (region.left * scale), (int) (region.top * scale),
                Math.max((int) (region.left * scale) + 1, (int) (region.right * scale)),
                Math.max((int) (region.top * scale) + 1, (int) (region.bottom * scale)));

        Bitmap bmp = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
        lib.selectPageHint(rawPageIdx);
        lib.render(rawPageIdx, bmp, pw, ph, r.left, r.top, r.width(), r.height());

        Tile tile = new Tile(key, rawPageIdx, pw, ph, r);
        tile.setBitmap(bmp);
        return tile;
    }

    protected Tile decodeGalleryFile(String key, File file, int rawPageIdx, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (opts.outWidth / (sample << 1) >= width && opts.outHeight / (sample << 1) >= height) {
            sample <<= 1;
        }
        while (4L * (opts.outWidth / sample) * (opts.outHeight / sample) > mMaxSingleTileSizeBytes) {
            sample <<= 1;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        if (bmp == null) {
            return null;
        }
        Tile tile = new Tile(key, rawPageIdx, bmp.getWidth(), bmp.getHeight(), new Rect(0, 0, bmp.getWidth(), bmp.getHeight()));
        tile.setBitmap(bmp);
        return tile;
    }

    protected void renderToFile(int rawPageIdx, int width, int height, File targetFile, Bitmap.CompressFormat format, int quality) {
        PdfLib lib = PdfReaderActivity.getPdfLib();
        PdfRawPage page = lib == null ? null : lib.getPage(rawPageIdx);
        targetFile.delete();
        if (page == null || width <= 0 || height <= 0) {
            return;
        }
        // fit the page into width x height, keeping its aspect ratio
        float scale = Math.min(width / page.getWidth(), height / page.getHeight());
        int w = Math.max(1, Math.round(page.getWidth() * scale));
        int h = Math.max(1, Math.round(page.getHeight() * scale));
        Tile tile = renderPage("", rawPageIdx, w, h, new Rect(0, 0, w, h));
        if (tile == null || tile.getBitmap() == null) {
            return;
        }
        try {
            File dir = targetFile.getParentFile();
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            OutputStream out = new FileOutputStream(targetFile);
            try {
                tile.getBitmap().compress(format, quality, out);
            } finally {
                out.close();
            }
        } catch (Throwable t) {
            App.logf(TAG, "Writing page image failed: " + targetFile, t);
            targetFile.delete();
        }
    }
}
