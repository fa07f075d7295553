/*
 * Glide's app-wide configuration: it sizes and places the disk cache, scales the memory budget,
 * and adds a loader and a decoder that turn String models into bitmaps through the PDF service.
 */
package com.obnomex.p4p.policies.images.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.AppGlideModule;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BuildTypeNames;
import com.obnomex.pdf.glide.GlidePdfLoaderFactory;
import com.obnomex.pdf.glide.GlidePdfServiceBitmapDecoder;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

@GlideModule
public class GlideModuleP4PLib extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Disk cache of 100 MB, placed according to the storage policy
        if (App.get().getStoragePolicy().useInternalStorage()) {
            // 1024 * 1024 * 100 is 104,857,600 bytes, and the cache folder name goes through
            // buildTypeAwareName.
            builder.setDiskCache(new InternalCacheDiskCacheFactory(context, BuildTypeNames.buildTypeAwareName("gthumbs"), 1024 * 1024 * 100));
        } else {
            builder.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(context, BuildTypeNames.buildTypeAwareName("gthumbs"), 1024 * 1024 * 100));
        }

        // The 0.7 multiplier caps the memory cache and bitmap pool together at 0.7 of the app's
        // memory class.
        builder.setMemorySizeCalculator(new MemorySizeCalculator.Builder(context).setMaxSizeMultiplier(0.7f).build());
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Prepending puts this loader ahead of Glide's built-in String loaders, so it gets the
        // first chance to handle each String model.
        registry.prepend(String.class, PdfServiceBitmapInputStream.class, new GlidePdfLoaderFactory()); // DiskCaching must be set as None in GlideBasedImagesPolicy.
        // The decoder is given Glide's bitmap pool to work with.
        registry.prepend(PdfServiceBitmapInputStream.class, Bitmap.class, new GlidePdfServiceBitmapDecoder(glide.getBitmapPool()));
    }
}
