/*
 * Gives Glide an encoder for the stream type that writes nothing: encode returns false, reporting
 * every write as unsuccessful, so these streams are never stored in Glide's disk cache as source
 * data.
 */
package com.obnomex.pdf.glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Options;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

import java.io.File;

public class GlidePdfServiceBitmapInputStreamEncoder implements Encoder<PdfServiceBitmapInputStream> {

    public static final String TAG = "P4PLib2";

    @Override
    public boolean encode(@NonNull PdfServiceBitmapInputStream input, @NonNull File target, @NonNull Options options)
    {
        return false;
    }
}
