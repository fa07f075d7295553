/*
 * Process-wide access point for media data: init must run before get returns a usable instance,
 * and it fixes the base directory from which per-issue media folders and a sibling "icons" folder
 * are derived. Each issue's media.json is loaded into a PdfMedia through PdfMedia.fromJSON. Icon
 * descriptions are read from icons.json on first request and kept in two maps split by resolution.
 */
package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * One of the main entry points into the Pdf Media dataset.
 */
public class PdfMediaManager
{
    
    /**
     * Null until init is called.
     */
    private static PdfMediaManager singleton;

    private File mBaseDir;
    private File mIconsBaseDir;

    private HashMap<String, PdfMediaIcon> mIcons = null;

    private HashMap<String, PdfMediaIcon> mRetinaIcons = null;

    private Bitmap mDefaultRmIcon;

    public static PdfMediaManager get()
    {
        return singleton;
    }

    /**
     * A missing media.json becomes "{}", so the result is an empty PdfMedia rather than null; null
     * comes only from invalid JSON or a thrown error.
     */
    public static PdfMedia getMedia(File mediaDir)
    {
        try
        {
            String mediaJsonStr = TextUtils.loadTextFile(new File(mediaDir, "media.json"));
            if (mediaJsonStr == null)
                mediaJsonStr = "{}";

            return PdfMedia.fromJSON(mediaJsonStr, mediaDir);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Calling it again replaces the instance and drops its cached icons and bitmap.
     */
    public static void init(File baseDir)
    {
        singleton = new PdfMediaManager();
        singleton.mBaseDir = baseDir;
        singleton.mIconsBaseDir = new File(baseDir.getParentFile(), "icons");
    }

    /**
     * The first decoded bitmap is kept, so later calls return it even when passed a different
     * resource id.
     */
    public Bitmap getDefaultRmIcon(int draw_obj)
    {
        if(mDefaultRmIcon == null) //creating as a 'singleton'
            mDefaultRmIcon = BitmapFactory.decodeResource(App.get().getResources(), draw_obj);

        return mDefaultRmIcon;
    }

    public File getMediaDir(int issueId)
    {
        return new File(mBaseDir, Integer.toString(issueId));
    }

    /**
     * Both maps are created before icons.json is parsed, so if parsing fails they stay set,
     * possibly partly filled, and are not reloaded. A type listed twice at the same resolution
     * keeps the later entry.
     */
    public PdfMediaIcon getPdfMediaIconByType(String mediaType, boolean retina)
    {
        try
        {
            if ((mIcons == null) || (mRetinaIcons == null))
            {
                mIcons = new HashMap<String, PdfMediaIcon>();
                mRetinaIcons = new HashMap<String, PdfMediaIcon>();
                String mediaJsonStr = TextUtils.loadTextFile(new File(getPdfMediaIconsDir(), "icons.json"));
                JSONArray iconsJsonArray = new JSONArray(mediaJsonStr);
                for (int i = 0; i < iconsJsonArray.length(); i++)
                {
                    PdfMediaIcon mediaIcon = new PdfMediaIcon(iconsJsonArray.getJSONObject(i), getPdfMediaIconsDir());
                    if (mediaIcon.getResolution() == PdfMediaIcon.RESOLUTION.RETINA)
                        mRetinaIcons.put(mediaIcon.getMediaType(), mediaIcon);
                    else
                        mIcons.put(mediaIcon.getMediaType(), mediaIcon);
                }
            }
            if (retina)
                return mRetinaIcons.get(mediaType);
            else
                return mIcons.get(mediaType);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    public File getPdfMediaIconsDir()
    {
        return mIconsBaseDir;
    }

    /**
     * Returns null when the issue has no media flag. Unlike the static overload, a missing
     * media.json is not replaced by an empty object.
     */
    public PdfMedia getMedia(Issue issue)
    {
        try
        {
            if (!issue.getFlagHasMedia())
                return null;

            int issueId = issue.getId();

            File mediaDir = getMediaDir(issueId);

            String mediaJsonStr = TextUtils.loadTextFile(new File(mediaDir, "media.json"));

            return PdfMedia.fromJSON(mediaJsonStr, mediaDir);
        }
        catch (Throwable t)
        {
            return null;
        }
    }
}
