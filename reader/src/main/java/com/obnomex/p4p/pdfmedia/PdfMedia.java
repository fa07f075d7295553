/*
 * Parses a per-issue media JSON object whose keys are 1-based page numbers and whose values are
 * arrays of media descriptions, and turns each page's array into typed media items on demand.
 * getMediaForPage looks up the page, hands the array to decodeMediaFromJson, which picks a
 * PdfMediaItem subclass by the "media_type" string, and caches the resulting list per 0-based
 * page. Every item is an inner class, so it reads the enclosing object's media directory to
 * resolve its files. Items also convert their stored coordinates to page and screen rectangles,
 * and several can launch Android activities to show their content.
 */
package com.obnomex.p4p.pdfmedia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps raw data about all media in every pdf page
 */
public class PdfMedia
{
    public static final String PDF_GALLERY_JSON_TYPE = "gallery";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_MEDIA_DESCRIPTION = "description";
    private static final String KEY_MEDIA_PROPERTIES = "properties";

    private static final String KEY_MEDIA_SOURCE = "media_source";

    private static final String KEY_MEDIA_SOURCE_FULL = "media_source_full";

    private static final String KEY_MEDIA_TITLE = "title";

    private static final String KEY_MEDIA_TYPE = "media_type";

    private static final String KEY_PAGE = "page";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    public static final String PDF_GALLERY_EMBEDDED_JSON_TYPE = "gallery_embedded";
    public static final String PDF_HTML5_JSON_TYPE = "html5";
    public static final String PDF_ARTICLE_HTML_JSON_TYPE = "article_html";
    public static final String PDF_VIDEO_YOUTUBE_JSON_TYPE = "youtube_video";

	private static final String BIG = "big";
	private static final String SMALL = "small";

    public static final String PDF_URL_JSON_TYPE =  "url";

    public static final String PDF_PHOTO_JSON_TYPE = "photo";
    public static final String PDF_MARKETING_URL_JSON_TYPE = "marketing_url";
    public static final String PDF_BLACK_BOX_JSON_TYPE = "black_box";
    public static final String PDF_VIDEO_JSON_TYPE = "video";
    public static final String PDF_VIDEO_JSON_AUTOSTART_TYPE = "video_auto";
    public static final String PDF_VIDEO_EMBEDDED_JSON_TYPE = "video_embedded";
    public static final String PDF_VIDEO_EMBEDDED_JSON_AUTOSTART_TYPE = "video_embedded_auto";
    public static final String PDF_ARTICLE_JSON_JSON_TYPE = "article_json";
    public static final String PDF_PAGE_JSON_TYPE = "pdf_page";
	public static final String PDF_VIDEO_BRIGHTCOVE_TYPE = "brightcove";

	/**
	 * Orders items by area (width times height), smallest first: a 10x20 item (200) against a 30x5
	 * item (150) returns 50, so the second sorts before the first.
	 */
	public static Comparator<PdfMediaItem> PMI_RECT_AREA_COMPARATOR = new Comparator<PdfMedia.PdfMediaItem>()
    {
        @Override
        public int compare(PdfMediaItem pmi1, PdfMediaItem pmi2)
        {
            int a1 = (pmi1.mWidth*pmi1.mHeight);
            int a2 = (pmi2.mWidth*pmi2.mHeight);
            return a1-a2;
        }
    };

    /**
     * Directory against which every item's relative file names are resolved; set only by fromJSON.
     */
    protected File mMediaDir;
    /**
     * Whole parsed media document; keys are page numbers counted from 1.
     */
    protected JSONObject mMediaObj;

    /**
     * Decoded item lists keyed by 0-based page index; only successful, non-empty decodes are
     * stored.
     */
    protected HashMap<Integer,List<PdfMediaItem>> mMediaCache = new HashMap<Integer, List<PdfMediaItem>>();

    PdfMedia() {}

    /**
     * Returns null if the text is not a valid JSON object, so callers must check before use.
     */
    public static PdfMedia fromJSON(String jsonStr, File mediaDir)
    {
        PdfMedia mMedia = new PdfMedia();
        try
        {
            mMedia.mMediaObj = new JSONObject(jsonStr);
            mMedia.mMediaDir = mediaDir;
        }
        catch (JSONException je)
        {
            return null;
        }

        return mMedia;
    }

    /**
     * Rethrows the given throwable unchanged, even if it is a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        // Erasure makes this cast unchecked, so the original throwable, checked or not, is thrown
        // as is; the RuntimeException return type only lets callers write "throw rethrow(t)" so
        // the compiler sees the path end.
        throw (T) t;
    }

    /**
     * The object still needs every field PdfMediaItem requires plus media_type "article_json"; on
     * any JSONException the trace is printed and null returned. The uid replaces whatever article
     * id was read or synthesized.
     */
    public PdfArticleJson createPdfArticleJson(JSONObject jsObj, int uid)
    {
        try
        {
            return new PdfArticleJson(jsObj, uid);
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }

        return null;
    }

    /**
     * Same as the object overload, but also returns null when the text does not parse as JSON.
     */
    public PdfArticleJson createPdfArticleJson(String jsStr, int uid)
    {
        try
        {
            JSONObject jsObj = new JSONObject(jsStr);
            return new PdfArticleJson(jsObj, uid);
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }

        return null;
    }

    /**
     * The given string id replaces the one read from the JSON; the numeric article id is left as
     * read or synthesized.
     */
    public PdfArticleJson createPdfArticleJson(JSONObject jsObj, String artStringId)
    {
        try
        {
            return new PdfArticleJson(jsObj, artStringId);
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }

        return null;
    }

    /**
     * Parses the text first; a parse failure or a missing required field gives null.
     */
    public PdfArticleJson createPdfArticleJson(String jsStr, String artStringId)
    {
        try
        {
            JSONObject jsObj = new JSONObject(jsStr);
            return new PdfArticleJson(jsObj, artStringId);
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }

        return null;
    }

    /**
     * The loop index becomes each item's idx, so it is the item's position within this page's
     * array. Types not listed are skipped silently. Any item that throws, including one missing a
     * required key, makes the whole page return null rather than a partial list.
     */
    public List<PdfMediaItem> decodeMediaFromJson(JSONArray pageMediaArray, int rawPageIdx)
    {
        try
        {
            List<PdfMediaItem> result = new ArrayList<PdfMedia.PdfMediaItem>(5);
            for (int i=0; i<pageMediaArray.length(); i++)
            {
                JSONObject mediaObj = pageMediaArray.getJSONObject(i);
                String type = mediaObj.getString(PdfMedia.KEY_MEDIA_TYPE);

                if (type.equals(PdfMedia.PDF_ARTICLE_HTML_JSON_TYPE))
                    result.add(new PdfArticleHtml(mediaObj, i, rawPageIdx));
                else if (type.equals(PdfMedia.PDF_VIDEO_EMBEDDED_JSON_TYPE) || type.equals(PdfMedia.PDF_VIDEO_JSON_TYPE) || type.equals(PdfMedia.PDF_VIDEO_YOUTUBE_JSON_TYPE))
                    result.add(new PdfVideo(mediaObj, i, rawPageIdx));
                else if (type.equals(PdfMedia.PDF_VIDEO_EMBEDDED_JSON_AUTOSTART_TYPE) || type.equals(PdfMedia.PDF_VIDEO_JSON_AUTOSTART_TYPE))
                    result.add(new PdfVideo(mediaObj, i, rawPageIdx, true));
                else if (type.equals(PdfMedia.PDF_HTML5_JSON_TYPE))
                    result.add(new PdfHtml5(mediaObj, i, rawPageIdx));
                else if (type.equals(PdfMedia.PDF_URL_JSON_TYPE) || type.equals(PdfMedia.PDF_MARKETING_URL_JSON_TYPE))
                    result.add(new PdfViewable(mediaObj, i, rawPageIdx));
                else if (type.equals(PdfMedia.PDF_PAGE_JSON_TYPE))
                    result.add(new PdfPage(mediaObj, i, rawPageIdx));
                else if (type.equals(PdfMedia.PDF_ARTICLE_JSON_JSON_TYPE))
                    result.add(new PdfArticleJson(mediaObj, i, rawPageIdx));
                else if (type.equals(PdfMedia.PDF_BLACK_BOX_JSON_TYPE))
                    result.add(new PdfBlackBox(mediaObj, i, rawPageIdx));
                else if (type.equals(PdfMedia.PDF_PHOTO_JSON_TYPE))
                    result.add(new PdfPhoto(mediaObj, i, rawPageIdx));
                else if (type.equals(PdfMedia.PDF_GALLERY_JSON_TYPE))
                    result.add(new PdfGallery(mediaObj, i, rawPageIdx));
                else if (type.equals(PdfMedia.PDF_GALLERY_EMBEDDED_JSON_TYPE))
                    result.add(new PdfGalleryEmbedded(mediaObj, i, rawPageIdx));
				else if (type.equals(PdfMedia.PDF_VIDEO_BRIGHTCOVE_TYPE))
					result.add(new PdfVideoBrightcove(mediaObj, i, rawPageIdx));
            }

            return result;
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    public File getMediaDir()
    {
        return mMediaDir;
    }

    /**
     * The page is 0-based, while the JSON key is page + 1. An empty array or a failed decode gives
     * null without caching, so those pages are looked up and decoded again on every call; a
     * missing key also gives null.
     */
    public List<PdfMediaItem> getMediaForPage(int page)
    {
        List<PdfMediaItem> cached = mMediaCache.get(page);
        if (cached != null)
            return cached;

        try
        {
            // For example, page 0 reads the array under key "1".
            JSONArray pageMedia = mMediaObj.getJSONArray(Integer.toString(page + 1));
            if (pageMedia.length() == 0)
                return null;

            List<PdfMediaItem> decoded= decodeMediaFromJson(pageMedia, page);
            if (decoded != null)
                mMediaCache.put(page, decoded);

            return decoded;
        }
        catch (JSONException je)
        {
            return null;
        }
    }

    /**
     * Uses the same page + 1 key as getMediaForPage, but returns an empty array instead of null
     * when the page has no entry.
     */
    public JSONArray getPageMediaJSON(int page)
    {
        try
        {
            return mMediaObj.getJSONArray(Integer.toString(page + 1));
        }
        catch (JSONException je)
        {
            return new JSONArray();
        }
    }

    /**
     * @return highest numeric key of the media json file plus one (non-numeric keys are skipped), or -1
     */
    public int getPagesCount()
    {
        Iterator<?> allKeys = mMediaObj.keys();
        int output = -1;
        while (allKeys.hasNext())
        {
            try {
                // Non-numeric keys throw NumberFormatException, which the empty catch ignores. For
                // keys "1", "3" and "x" the result is 4.
                int key = Integer.parseInt((String) allKeys.next())+1;
                if(key > output)
                    output = key;
            }catch(Throwable t){}
        }

        return output;
    }

    /**
     * One positioned media region parsed from a page entry; subclasses add type-specific files or
     * actions. Its rectangles are reused objects, refilled by each call to the getters that
     * compute them.
     */
    public class PdfMediaItem
    {
        protected JSONObject mJsonObject;
        protected int mX;
        protected int mY;
        protected int mWidth;
        protected int mHeight;
        protected int mPageNo;
        protected String mType;

        /**
         * Position of this item within its page's JSON array.
         */
        protected int mIdx = 0;

        protected RectF mOnPageRect = new RectF();
        protected RectF mOnScreenRect = new RectF();

        protected String mMediaSrc;

        /**
         * Filled only when media_source is a JSON array; null when it is a plain string.
         */
        protected String[] mMediaMultiSrc;

        protected int mRawPageIdx;

        protected JSONObject mProperties;

        /**
         * The keys media_type, width, height, x, y and page are required; a missing or non-numeric
         * one throws a JSONException, which is rethrown unchanged to the caller through rethrow.
         */
        public PdfMediaItem(JSONObject mediaObj, int idx, int rawPageIdx)
        {
            try
            {
                mJsonObject = mediaObj;
                mType = mediaObj.getString(PdfMedia.KEY_MEDIA_TYPE);
                mWidth = mediaObj.getInt(PdfMedia.KEY_WIDTH);
                mHeight = mediaObj.getInt(PdfMedia.KEY_HEIGHT);
                mX = mediaObj.getInt(PdfMedia.KEY_X);
                mY = mediaObj.getInt(PdfMedia.KEY_Y);
                mPageNo = mediaObj.getInt(PdfMedia.KEY_PAGE);
                mIdx = idx;
                mRawPageIdx = rawPageIdx;
                if(mediaObj.has(KEY_MEDIA_SOURCE)) {
                    try {
                        // If media_source is a plain string this throws before the array is
                        // allocated, so mMediaMultiSrc stays null.
                        JSONArray multiArray = mediaObj.getJSONArray(KEY_MEDIA_SOURCE);
                        mMediaMultiSrc = new String[multiArray.length()];
                        for(int i=0; i<multiArray.length();i++) {
                            mMediaMultiSrc[i] = multiArray.getString(i);
                        }
                    }catch (Throwable t){
                        //do nothing
                    }
                    // With Android's org.json, getString on an array value returns the array's
                    // JSON text, which PdfArticleHtml later parses back into file names.
                    mMediaSrc = mediaObj.getString(KEY_MEDIA_SOURCE);
                }
                if(mediaObj.has(KEY_MEDIA_PROPERTIES)) {
                    // Present but not an object, this throws and the whole item fails.
                    mProperties = mediaObj.getJSONObject(KEY_MEDIA_PROPERTIES);
                }
            }
            catch (Throwable je)//JSONException and NPE
            {
                //passed on unchanged to the creator of this object
                throw rethrow(je);
            }
        }

        /**
         * Stored coordinates are in a 1024x768 reference space; the factor is max(scrW/1024,
         * scrH/768). With scrW 2048 and scrH 768 it is 2, so x 100, y 50, width 200, height 100
         * become (200, 100, 400, 200). Note the height-then-width argument order.
         */
        public RectF getOnPageRect(float scrH, float scrW)
        {
            final float SCR_W =1024;
            float SCR_H =768;

            float scale = Math.min(SCR_W/scrW, SCR_H/scrH);
            scale = 1f/scale;

            // Fills the shared mOnPageRect in place, so a rectangle returned earlier changes too.
            mOnPageRect.set(mX*scale, mY*scale, (mX*scale)+(mWidth*scale), (mY*scale)+(mHeight*scale) );

            return mOnPageRect;
        }

        /**
         * Copies the page rectangle into the shared mOnScreenRect and shifts it by the PDF page's
         * top-left corner, turning page coordinates into coordinates relative to that corner.
         */
        public RectF getOnScreenRect(RectF pageRect, Rect pdfPageRect)
        {
            mOnScreenRect.set(pageRect);
            mOnScreenRect.offset(-pdfPageRect.left, -pdfPageRect.top);
            return mOnScreenRect;
        }

        /**
         * Returns the rectangle last computed by getOnPageRect; it is empty until that has been
         * called.
         */
        public RectF getLastOnPageRect()
        {
            return mOnPageRect;
        }

        public int getPageNo()
        {
            return mPageNo;
        }

        /**
         * Returns the rectangle last computed by getOnScreenRect.
         */
        public RectF getLastOnScreenRect()
        {
            return mOnScreenRect ;
        }

        public int getIdx()
        {
            return mIdx;
        }

        public int getWidth()
        {
            return mWidth;
        }

        public int getHeight()
        {
            return mHeight;
        }

        public int getX()
        {
            return mX;
        }

        public int getY()
        {
            return mY;
        }

        public String getType()
        {
            return mType;
        }

        public int getRawPageIdx()
        {
            return mRawPageIdx;
        }

        public JSONObject getItemJsonObject()
        {
            return mJsonObject;
        }

        public String getMediaUrl() { return mMediaSrc; }
    }

    /**
     * Link to another page; the target comes from the optional "goToPage" key.
     */
    public class PdfPage extends PdfMediaItem
    {
        /**
         * Hides the base mIdx, so getIdx still returns the array position while this field holds
         * the target page.
         */
        private int mIdx = 0;

        protected PdfPage(JSONObject mediaObj, int idx, int rawPageIdx) throws JSONException
        {
            super(mediaObj, idx, rawPageIdx);

            if (mediaObj.has("goToPage"))
                mIdx = mediaObj.getInt("goToPage");

            //if 0 not converted to -1 (counts from 0)
            if (mIdx > 0)
            	mIdx--;
        }

        public int getGotoPageLogicalIdx()
        {
            return mIdx;
        }
    }


    public class PdfVideoBrightcove extends PdfMediaItem
    {
		private String mUrl;

		/**
		 * Copies media_source at construction; later changes to mMediaSrc are not seen by
		 * getVideoUrl.
		 */
		protected PdfVideoBrightcove(JSONObject mediaObj, int idx, int rawPageIdx)
        {
            super(mediaObj, idx, rawPageIdx);
			mUrl = getMediaUrl();
        }

	    public String getVideoUrl()
	    {
		    return mUrl;
	    }
    }


    public class PdfVideo extends PdfMediaItem
    {
        protected File mVideoFile;
        private boolean autostart;

		protected PdfVideo(JSONObject mediaObj, int idx, int rawPageIdx)
        {
			this(mediaObj, idx, rawPageIdx, false);
        }

        /**
         * media_source is required here, because a null child name makes the File constructor
         * throw and the page's decode fail.
         */
        protected PdfVideo(JSONObject mediaObj, int idx, int rawPageIdx, boolean setAutostartTo)
        {
            super(mediaObj, idx, rawPageIdx);
			mVideoFile = new File(mMediaDir, mMediaSrc);
			autostart = setAutostartTo;
        }

        public File getVideoFile()
        {
            return mVideoFile;
        }

        /**
         * YouTube items use the source string as a URI; other types use the local file only when
         * it exists. Returns true once the chooser is started, false if any step throws.
         */
        public boolean launchVideo(Context ui, CharSequence chooseActivityTitle)
        {
            try
            {
				Uri uri = null;

				if(mType.equalsIgnoreCase(PDF_VIDEO_YOUTUBE_JSON_TYPE))
				{
					uri = Uri.parse(mMediaSrc);
				}
				else
				{
					if (mVideoFile.exists())
					{
						uri = Uri.parse("file://" + mVideoFile.getAbsolutePath());
					}
				}

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");

                ui.startActivity(Intent.createChooser(intent, chooseActivityTitle));

                return true;
            }
            catch (Throwable t)
            {
                return false;
            }
        }

        public boolean shouldAutoStart(){
            return autostart;
        }

    }

    /**
     * HTML article with up to three size variants, sorted by substrings of each file name.
     */
    public class PdfArticleHtml extends PdfMediaItem
    {
		protected File mFileBig;
		protected File mFileSmall;

        protected File mFileMedium;

		protected String mFileUriBig;
		protected String mFileUriSmall;
        protected String mFileUriMedium;

        protected PdfArticleHtml(JSONObject mediaObj, int idx, int rawPageIdx)
        {
            super(mediaObj, idx, rawPageIdx);
            try
			{
                // The type check also rejects items built directly with any type other than
                // article_json.
                if (!mType.equalsIgnoreCase(PdfMedia.PDF_ARTICLE_HTML_JSON_TYPE))
                    throw new JSONException("Bad media type!");
                // media_source must be a JSON array of file names; see the note in the base
                // constructor.
                JSONArray mediaResources = new JSONArray(mMediaSrc);
                for (int i=0; i<mediaResources.length(); i++)
                {
                    String fileName = mediaResources.getString(i);
	                // "big" is tested first, so a name containing both "big" and "small" counts as
	                // big; names with neither are medium. A later name in the same group replaces
	                // an earlier one.
	                if (fileName.contains(BIG))
					{
						mFileBig = new File(mMediaDir, fileName);
						mFileUriBig = "file://" + mFileBig.getAbsolutePath();
					}
					else if (fileName.contains(SMALL))
					{
						mFileSmall = new File(mMediaDir, fileName);
						mFileUriSmall = "file://" + mFileSmall.getAbsolutePath();
					}
					else
					{
                        mFileMedium = new File(mMediaDir, fileName);
                        mFileUriMedium = "file://" + mFileMedium.getAbsolutePath();
					}
                }
            }
			catch (Throwable t)
			{
				throw rethrow(t);
            }
        }

		public File getFileBig()
		{
			return mFileBig;
		}

        public File getFileMedium()
        {
            return mFileMedium;
        }

        public File getFileSmall()
		{
			return mFileSmall;
		}

		public String getFileUriBig()
		{
			return mFileUriBig;
		}

        public String getFileUriMedium()
        {
            return mFileUriMedium;
        }

        public String getFileUriSmall()
		{
			return mFileUriSmall;
		}

        /**
         * Points at the medium variant, so it returns null when the array has no medium file.
         */
        @Override
        public String getMediaUrl() {
            return mFileUriMedium;
        }
    }

    public class PdfHtml5 extends PdfMediaItem
    {
        protected File mIndexFile;

        protected PdfHtml5(JSONObject mediaObj, int idx, int rawPageIdx)
        {
            super(mediaObj, idx, rawPageIdx);
            // The content is read from a directory named after the source with dots replaced by
            // underscores, so "anim.zip" maps to anim_zip/index.html.
            File zipDir = new File(mMediaDir, mMediaSrc.replace('.', '_'));
            mIndexFile = new File(zipDir, "index.html");
        }

        public File getIndexHtmlFile()
        {
            return mIndexFile;
        }
    }

    public class PdfViewable extends PdfMediaItem
    {

        protected PdfViewable(JSONObject mediaObj, int idx, int rawPageIdx)
        {
            super(mediaObj, idx, rawPageIdx);
        }

        public boolean view(Context context)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mMediaSrc));
                context.startActivity(intent);
                return true;
            }
            catch (Throwable t)
            {
                try
                {
                    //retry with http:// prefix
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://" + mMediaSrc));
                    context.startActivity(intent);
                    return true;
                }
                catch (Throwable t2)
                {
                    return false;
                }
            }

        }
    }

    public class PdfPhoto extends PdfMediaItem
    {
        protected File mPhotoFile;
        protected PdfPhoto(JSONObject mediaObj, int idx, int rawPageIdx)
        {
            super(mediaObj, idx, rawPageIdx);
			mPhotoFile = new File(mMediaDir, mMediaSrc);
        }

        public File getPhotoFile()
        {
            return mPhotoFile;
        }
    }

    public class PdfGallery extends PdfMediaItem
    {
        protected File[] mPhotoFiles;
        protected String[] mTitles;
        protected String[] mDescriptions;

        /**
         * An array source gives one photo per entry; otherwise a single photo from the plain
         * source. Titles and descriptions come from the properties object keyed by each file name,
         * and entries with no properties stay null. With no source at all, the three arrays stay
         * null.
         */
        public PdfGallery(JSONObject mediaObj, int idx, int rawPageIdx)
        {
            super(mediaObj, idx, rawPageIdx);
            if (mMediaMultiSrc != null)
            {
                mPhotoFiles = new File[mMediaMultiSrc.length];
                mTitles = new String[mMediaMultiSrc.length];
                mDescriptions = new String[mMediaMultiSrc.length];
                for (int i=0; i<mMediaMultiSrc.length; i++)
                {
                    mPhotoFiles[i] = new File(mMediaDir, mMediaMultiSrc[i]);
                    if (mProperties != null)
                    {
                        JSONObject photoProps = mProperties.optJSONObject(mMediaMultiSrc[i]);
                        if (photoProps != null)
                        {
                            mTitles[i] = photoProps.optString(KEY_MEDIA_TITLE, null);
                            mDescriptions[i] = photoProps.optString(KEY_MEDIA_DESCRIPTION, null);
                        }
                    }
                }
            }
            else if (mMediaSrc != null)
            {
                mPhotoFiles = new File[1];
                mTitles = new String[1];
                mDescriptions = new String[1];
                mPhotoFiles[0] = new File(mMediaDir, mMediaSrc);
                if (mProperties != null)
                {
                    JSONObject photoProps = mProperties.optJSONObject(mMediaSrc);
                    if (photoProps != null)
                    {
                        mTitles[0] = photoProps.optString(KEY_MEDIA_TITLE, null);
                        mDescriptions[0] = photoProps.optString(KEY_MEDIA_DESCRIPTION, null);
                    }
                }
            }
        }

        public String[] getDescriptions()
        {
            return mDescriptions;
        }

        public File[] getPhotoFiles()
        {
            return mPhotoFiles;
        }

        public String[] getTitles()
        {
            return mTitles;
        }
    }

    public class PdfGalleryEmbedded extends PdfGallery
    {
        public PdfGalleryEmbedded(JSONObject mediaObj, int idx, int rawPageIdx)
        {
            super(mediaObj, idx, rawPageIdx);
        }
    }

    public class PdfBlackBox extends PdfMediaItem
    {
        protected PdfBlackBox(JSONObject mediaObj, int idx, int rawPageIdx)
        {
            super(mediaObj, idx, rawPageIdx);
        }
    }

    /**
     * Article carried in JSON, served as content through getContent. Ids come from the JSON or,
     * for the uid and string-id constructors, from the caller.
     */
    public class PdfArticleJson extends PdfMediaItem implements PdfArticleJsonHtmlLoader.PdfArticleJsonHtmlContentProvider
    {
        public static final String ARTICLE_ID = "articleId";
        public static final String ARTICLE_HERMES_ID = "hermesId";
        public static final String CONTENT_OBJ_ID = "content";
        public static final String DOCUMENT_ID = "documentId";

        private int articleId = -1;
        private String articleStringId;
        private int documentId = -1;

        /**
         * Full content
         */
        private JSONObject mFullContent;

        /**
         * The "content" sub-object
         */
        private JSONObject mContent;

        /**
         * Delegates with idx and page 0, so a synthesized id would be 0 before the uid replaces
         * it.
         */
        protected PdfArticleJson(JSONObject articleJson, int uid) throws JSONException
        {
            this(articleJson, 0,0);
            articleId = uid;
        }

        protected PdfArticleJson(JSONObject articleJson, String artStringId) throws JSONException {
            this(articleJson, 0, 0);
            articleStringId = artStringId;
        }

        protected PdfArticleJson(JSONObject mediaObj, int idx, int rawPageIdx) throws JSONException
        {
            super(mediaObj, idx, rawPageIdx);
            if (!mType.equalsIgnoreCase(PdfMedia.PDF_ARTICLE_JSON_JSON_TYPE))
                throw new JSONException("Bad media type!");

            mFullContent = mediaObj;

            // The int and string forms both read "articleId". optString returns "" when the key is
            // absent, which triggers the "hermesId" fallback.
            articleId = mediaObj.optInt(ARTICLE_ID, -1);
            articleStringId = mediaObj.optString(ARTICLE_ID);
            if (articleStringId == null || articleStringId.isEmpty())
                articleStringId = mediaObj.optString(ARTICLE_HERMES_ID);

            documentId = mediaObj.optInt(DOCUMENT_ID, -1);

            mContent = mediaObj.optJSONObject(CONTENT_OBJ_ID);
            // With no numeric article id, one is built from the array position and page, each cut
            // to 16 bits: idx 3 on page 12 gives (3 << 16) | 12 = 196620.
            if (articleId == -1)
            {
                int page = mRawPageIdx & 0x0000FFFF;
                int line = mIdx & 0x0000FFFF;
                articleId = (line<<16)|page;
            }
        }

        public int getArticleId()
        {
            return articleId;
        }

        /**
         * Falls back to the decimal numeric id when no string id was found or given.
         */
        public String getArticleStringId() {
            if(articleStringId == null || articleStringId.isEmpty())
                return Integer.toString(articleId);
            else
                return articleStringId;
        }

        @Override
        public String getContent(String whichThing)
        {
            String s = null;

            if (mContent != null)
                s = mContent.optString(whichThing, null);
            if (s == null)
            {
                if (mFullContent != null)
                {
                    s = mFullContent.optString(whichThing, null);
                }
            }

            return s;
        }

        public int getDocumentId()
        {
            return documentId;
        }

        public JSONObject getFullContent()
        {
            return mFullContent;
        }

        public JSONObject getContent() {
            return mContent;
        }

        @Override
        public Object getUniqueKey() {
            return this;
        }
    }

}
