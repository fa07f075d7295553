package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;

import org.json.JSONArray;

import java.io.IOException;

/**
 * A saved topic (topic-monitor folder) of the TMGS server. Its phrase is the search phrase,
 * optionally followed by a JSON array of search parameters, e.g.
 * {@code Name [{"field_name":"authors_ids","phrase":"123","search_type":"equals","author_id":"123"}]};
 * the clean phrase is the phrase without that array.
 */
public class TMGSTopicFolder {

    public static final String K_FOLDER_ID = "folderId";
    public static final String K_PHRASE = "phrase";
    public static final String K_IMAGE_URL = "imageUrl";
    public static final String K_ACTIVE = "active";

    protected long mUniqueId;
    protected String mGsFolderId;
    protected String mPhrase;
    protected String mCleanPhrase;
    protected String mImageUrl;
    protected boolean mActive = true;
    protected JSONArray mSearchParameters;

    /**
     * Reads one folder object of a folders array.
     */
    public TMGSTopicFolder(JsonReader r) throws IOException {
        r.beginObject();
        while (r.hasNext()) {
            String name = r.nextName();
            if (name.equals(K_FOLDER_ID)) {
                mGsFolderId = r.nextString();
            } else if (name.equals(K_PHRASE)) {
                mPhrase = r.nextString();
            } else if (name.equals(K_IMAGE_URL)) {
                mImageUrl = r.nextString();
            } else if (name.equals(K_ACTIVE)) {
                mActive = r.nextBoolean();
            } else {
                r.skipValue();
            }
        }
        r.endObject();

        if (mGsFolderId == null || mPhrase == null)
            throw new IllegalArgumentException("folder without id or phrase");

        try {
            mUniqueId = Long.parseLong(mGsFolderId);
        } catch (NumberFormatException e) {
            mUniqueId = mGsFolderId.hashCode();
        }
        setupPhrase();
    }

    /**
     * A folder created locally, before the server knows it.
     */
    public TMGSTopicFolder(long uniqueId, String phrase) {
        mUniqueId = uniqueId;
        mPhrase = phrase;
        setupPhrase();
    }

    private void setupPhrase() {
        mSearchParameters = getSearchParameters(mPhrase);
        mCleanPhrase = cleanPhrase(mPhrase);
    }

    /**
     * The phrase without its trailing parameters array.
     */
    private static String cleanPhrase(String phrase) {
        if (phrase == null)
            return null;
        int idx = phrase.indexOf('[');
        if (idx >= 0 && getSearchParameters(phrase) != null)
            return phrase.substring(0, idx).trim();
        return phrase.trim();
    }

    /**
     * The JSON array of search parameters that follows the words of the phrase, or null when
     * there is none.
     */
    public static JSONArray getSearchParameters(String phrase) {
        if (phrase == null)
            return null;
        int idx = phrase.indexOf('[');
        if (idx < 0 || !phrase.trim().endsWith("]"))
            return null;
        try {
            return new JSONArray(phrase.substring(idx).trim());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The name to show for a phrase: its words without the parameters; a phrase that holds only
     * parameters shows the parameters' own phrases; failing both, the fallback.
     */
    public static String getDisplayPhrase(JSONArray searchParameters, String phrase, String fallback) {
        String clean = cleanPhrase(phrase);
        if (clean != null && clean.length() > 0)
            return clean;

        if (searchParameters != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < searchParameters.length(); i++) {
                String p = searchParameters.optJSONObject(i) != null ? searchParameters.optJSONObject(i).optString("phrase") : "";
                if (p.length() > 0) {
                    if (sb.length() > 0)
                        sb.append(' ');
                    sb.append(p);
                }
            }
            if (sb.length() > 0)
                return sb.toString();
        }

        return fallback;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public String getCleanPhrase() {
        return mCleanPhrase;
    }

    public String getDisplayedName() {
        return getDisplayPhrase(mSearchParameters, mPhrase, mPhrase);
    }

    public String getGsFolderId() {
        return mGsFolderId;
    }

    public long getUniqueId() {
        return mUniqueId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public JSONArray getSearchParameters() {
        return mSearchParameters;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }
}
