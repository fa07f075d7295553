/*
 * Builds one search-result article from a streamed JSON object, or a placeholder article from a
 * date. The reading constructor copies known keys into fields. It stores any other key as a string
 * in mContent only if the app callback's getValidKeysForTMGSContent lists it, ignoring case, and
 * getProperty later reads those values. getIssue resolves the article's issue id against the app's
 * pdf places first, then against the user issues model.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TMGSArticle
{
    private static final boolean DBG=false;
    public static final String K_ARTICLE_ID="article_id";
    public static final String K_SECTION_ID="section_id";
    public static final String K_GROUP_ID="pdf_place_id";
    public static final String K_ISSUE_ID="document_id";
    public static final String K_RELEASE_DATE="release_date";
    public static final String K_GS_ID="id";
    public static final String K_ARTICLE_HERMES_ID="hermesId";
    public static final String K_BOOKMARK_ID = "bookmarkId";

    /**
     * These stay null, or 0 for the int ids, when the object lacks the matching key.
     */
    protected String mGsId;
    protected String mArticleId;
    protected String mSectionId;
    protected int mGroupId;
    protected int mIssueId;
    protected String mReleaseDateStr;
    protected Date mDate;

    protected String mBookmarkId;

    protected JSONObject mContent;

    /**
     * A null key or a null allowed list rejects every key.
     */
    private boolean isValidKey(String k)
    {
        if (k==null)return false;

        String[] allowedKeys=TMGSManager.get().getAppCallback().getValidKeysForTMGSContent();
        if (allowedKeys!=null)
        {
            for (String s : allowedKeys)
            {
                if (s.equalsIgnoreCase(k))return true;
            }
        }

        return false;
    }

    /**
     * Errors are swallowed. A failure mid-object keeps the fields read so far and leaves the
     * reader inside the object, since endObject is not reached.
     */
    public TMGSArticle(JsonReader reader, DateFormat df)
    {
        mContent=new JSONObject();

        try
        {
            reader.beginObject();

            while (reader.hasNext())
            {

                String key = reader.nextName();

                if (key.equals(K_GS_ID))

                {
                    mGsId=reader.nextString();
                }
                else if (key.equals(K_ISSUE_ID))

                {
                    mIssueId=reader.nextInt();
                }
                else if (key.equals(K_GROUP_ID))

                {
                    mGroupId=reader.nextInt();
                }
                else if (key.equals(K_RELEASE_DATE))

                {
                    // The raw string is kept even when df cannot parse it; mDate then stays null.
                    mReleaseDateStr=reader.nextString();
                    try
                    {
                        mDate=df.parse(mReleaseDateStr);
                    }
                    catch (Throwable t){}
                }
                else if (key.equals(K_ARTICLE_ID))

                {
                    mArticleId=reader.nextString();
                }
                else if (key.equals(K_ARTICLE_HERMES_ID))

                {
                    // hermesId fills the id only when article_id has not been read yet. A later
                    // article_id still overwrites it, so article_id wins in either order.
                    if (mArticleId==null)mArticleId=reader.nextString();
                    else reader.skipValue();
                }
                else if (key.equals(K_BOOKMARK_ID))

                {
                    mBookmarkId=reader.nextString();

                }
                else if (key.equals(K_SECTION_ID))
                {
                    mSectionId=reader.nextString();
                }
                else
                {
                    if (isValidKey(key))
                    {
                        try
                        {
                            // nextString accepts numbers as text, but a boolean, null or nested
                            // value throws IllegalStateException. That is not the JSONException
                            // caught here, so it ends parsing through the outer catch.
                            mContent.put(key, reader.nextString());
                        }
                        catch (JSONException e)
                        {
                        }
                    }
                    else reader.skipValue();
                }
            }

            reader.endObject();
        }
        catch (Throwable t){
        }
    }

    /**
     * Placeholder article in which both ids are "dummyId-" + bookmarkId + epoch millis; for
     * example, bookmarkId b7 at 1000 ms gives dummyId-b71000. date must not be null.
     */
    public TMGSArticle(Date date, String bookmarkId)
    {
        mDate=date;
        mArticleId=mGsId="dummyId-"+bookmarkId+date.getTime();
        mContent=new JSONObject();
    }

    /**
     * Same placeholder without a bookmark id; two placeholders for the same millisecond share an
     * id.
     */
    public TMGSArticle(Date date)
    {
        mDate=date;
        mArticleId=mGsId="dummyId-"+date.getTime();
        mContent=new JSONObject();
    }

    /**
     * Returns null rather than an empty string when the key was not stored.
     */
    public String getProperty(String name)
    {
        return mContent.optString(name,null);
    }

    public String getArticleId()
    {
        return mArticleId;
    }

    public Date getDate()
    {
        return mDate;
    }

    public int getGroupId()
    {
        return mGroupId;
    }

    public int getIssueId()
    {
        return mIssueId;
    }

    public String getBookmarkId(){return mBookmarkId;}


    public String getGsId(){return mGsId;}

    public String getSectionId()
    {
        return mSectionId;
    }

    /**
     * Returns null when neither source knows the id or when any lookup throws.
     */
    public Issue getIssue()
    {
        try
        {
            Issue res=App.get().getState().getPdfPlaces().findDocumentById(getIssueId());
            if (res!=null)return res;

            res=App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(getIssueId());
            if (res!=null)return res;
        }
        catch (Throwable t){}

        return null;
    }

    public String getReleaseDateStr() {
        return mReleaseDateStr;
    }
}
