/*
 * Declares a Drawable decoder for the stream type whose handles accepts every source, while decode
 * produces no Drawable and ends in an IOException.
 */
package com.obnomex.pdf.glide;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

import java.io.IOException;

public class GlidePdfServiceDrawableDecoder implements ResourceDecoder<PdfServiceBitmapInputStream, Drawable>
{
    public static final String TAG = "P4PLib2";

    @Override
    public boolean handles(@NonNull PdfServiceBitmapInputStream source, @NonNull Options options)
    {
        return true;
    }

    @Nullable
    @Override
    public Resource<Drawable> decode(@NonNull PdfServiceBitmapInputStream source, int width, int height, @NonNull Options options) throws IOException
    {
        // Every call ends here with an IOException, which Glide reports as a failed decode;
        // handles has already accepted every source.
        throw new IOException("Not implemented yet");
    }


}
