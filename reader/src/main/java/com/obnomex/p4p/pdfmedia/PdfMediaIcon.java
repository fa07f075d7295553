package com.obnomex.p4p.pdfmedia;

import org.json.JSONObject;

import java.io.File;

/**
 * One entry of the media icons list (icons.json in the icons dir): the media type it marks, its
 * image file in the icons dir and whether it is the high resolution (retina) variant.
 * Keys: "type", "file", and "resolution" ("retina" or "normal"); without "resolution" a file
 * name with "@2x" (e.g. video@2x.png) marks the retina variant.
 */
public class PdfMediaIcon {

    public enum RESOLUTION {NORMAL, RETINA}

    protected final String mMediaType;
    protected final File mFile;
    protected final RESOLUTION mResolution;

    public PdfMediaIcon(JSONObject json, File iconsDir) {
        mMediaType = json.optString("type", null);
        String fileName = json.optString("file", null);
        mFile = fileName != null ? new File(iconsDir, fileName) : null;
        String res = json.optString("resolution", null);
        if (res != null)
            mResolution = "retina".equalsIgnoreCase(res) ? RESOLUTION.RETINA : RESOLUTION.NORMAL;
        else
            mResolution = (fileName != null && fileName.contains("@2x")) ? RESOLUTION.RETINA : RESOLUTION.NORMAL;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public RESOLUTION getResolution() {
        return mResolution;
    }
}
