/*
 * Decodes a PdfServiceBitmapInputStream into a pooled Bitmap for Glide and, when the result
 * differs from the requested size, fits it using the request's downsample strategy. A stream
 * backed by a cache file is decoded with BitmapFactory. Otherwise a pool bitmap of the stream's
 * reported width, height and config is filled by readBitmap. The bitmap is wrapped in a
 * BitmapResource tied to the same pool before any transform, so Glide can return it to the pool
 * when released.
 */
package com.obnomex.pdf.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

import java.io.IOException;

public class GlidePdfServiceBitmapDecoder implements ResourceDecoder<PdfServiceBitmapInputStream, Bitmap> {

    public static final String TAG = "P4PLib2";

    protected FitCenter mFitCenterTransform = new FitCenter();
    protected CenterInside mCenterInsideTransform = new CenterInside();
    protected CenterCrop mCenterCropTransform = new CenterCrop();

    public GlidePdfServiceBitmapDecoder(BitmapPool pool)
    {
        this.mBitmapPool = pool;
    }

    protected BitmapPool mBitmapPool;

    @Override
    public boolean handles(@NonNull PdfServiceBitmapInputStream source, @NonNull Options options)
    {
        return true;
    }

    @Nullable
    @Override
    public Resource<Bitmap> decode(@NonNull PdfServiceBitmapInputStream source, int width, int height,
                                   @NonNull Options options) throws IOException {

        DownsampleStrategy strat = options.get(DownsampleStrategy.OPTION);

        Bitmap bitmap;

        if (source.getBitmapCacheFile() != null) {
            bitmap = BitmapFactory.decodeFile(source.getBitmapCacheFile().getAbsolutePath());
            // decodeFile returns null for a file it cannot decode; this turns that into an
            // IOException so Glide reports a failed load.
            if (bitmap == null) {
                throw new IOException("Unable to decode bitmap cache file");
            }
        }
        else {
            // getDirty does not erase the pooled bitmap's old pixels; readBitmap fills it from the
            // stream.
            bitmap = mBitmapPool.getDirty(source.getBitmapWidth(), source.getBitmapHeight(),
                    source.getBitmapConfig());

            source.readBitmap(bitmap);
        }

        BitmapResource forOutput = BitmapResource.obtain(bitmap, mBitmapPool);

        // Only FIT_CENTER, CENTER_INSIDE and CENTER_OUTSIDE trigger a transform; any other
        // strategy, or an exact size match, returns the bitmap as decoded.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            if (strat == DownsampleStrategy.FIT_CENTER) {
                // For example, a 600x800 bitmap requested at 300x300 scales by min(0.5, 0.375) and
                // comes back 225x300.
                return mFitCenterTransform.transform(App.get(), forOutput, width, height);
            }
            if (strat == DownsampleStrategy.CENTER_INSIDE) {
                return mCenterInsideTransform.transform(App.get(), forOutput, width, height);
            }
            if (strat == DownsampleStrategy.CENTER_OUTSIDE) {
                return mCenterCropTransform.transform(App.get(), forOutput, width, height);
            }
        }

        return forOutput;
    }

}
