package com.obnomex.pdf;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Disk cache of the single-page thumb tiles of one PDF issue directory: one PNG file per raw page
 * in the directory's ".tiles" folder. The PDF service writes a thumb once it has rendered it
 * (PdfService), and the Glide loader reads it back instead of asking the service again
 * (GlidePdfLoader). The files are the shared state, so both processes see the same tiles.
 */
public class PdfTileDiskCache {

    public static final String TILES_DIR = ".tiles";

    /** One instance per absolute directory path. */
    private static final Hashtable<String, PdfTileDiskCache> mCaches = new Hashtable<String, PdfTileDiskCache>();

    public static PdfTileDiskCache getInstance(File pdfDir) {
        synchronized (mCaches) {
            PdfTileDiskCache cache = mCaches.get(pdfDir.getAbsolutePath());
            if (cache == null) {
                cache = new PdfTileDiskCache(pdfDir);
                mCaches.put(pdfDir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    protected final File mTilesDir;

    protected PdfTileDiskCache(File pdfDir) {
        mTilesDir = new File(pdfDir, TILES_DIR);
    }

    /**
     * @return the file of the raw page's tile, whether it exists or not
     */
    public File getTileFile(int rawPageIdx) {
        return new File(mTilesDir, rawPageIdx + ".png");
    }

    public boolean hasTile(int rawPageIdx) {
        File f = getTileFile(rawPageIdx);
        return f.isFile() && f.length() > 0;
    }

    /**
     * Writes the bitmap as the raw page's tile, replacing any earlier one.
     */
    public synchronized void saveTile(int rawPageIdx, Bitmap bitmap) throws IOException {
        if (!mTilesDir.isDirectory() && !mTilesDir.mkdirs())
            throw new IOException("Cannot create " + mTilesDir);
        File tmp = new File(mTilesDir, rawPageIdx + ".png.tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                throw new IOException("Cannot write tile " + rawPageIdx);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(getTileFile(rawPageIdx))) {
            tmp.delete();
            throw new IOException("Cannot write tile " + rawPageIdx);
        }
    }

    public synchronized void deleteTile(int rawPageIdx) {
        getTileFile(rawPageIdx).delete();
    }
}
