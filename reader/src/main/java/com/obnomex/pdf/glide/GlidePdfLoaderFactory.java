/*
 * Gives Glide a new GlidePdfLoader on each build call, so each build also rereads the thumbnail
 * minimum width from resources; the factory keeps no state, so teardown has nothing to release.
 */
package com.obnomex.pdf.glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

public class GlidePdfLoaderFactory implements ModelLoaderFactory<String, PdfServiceBitmapInputStream> {

    @NonNull
    @Override
    public ModelLoader<String, PdfServiceBitmapInputStream> build(@NonNull MultiModelLoaderFactory multiFactory)
    {
        return new GlidePdfLoader();
    }

    @Override
    public void teardown() {}

}
