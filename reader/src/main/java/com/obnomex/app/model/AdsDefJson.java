/*
 * Builds an ad layout from a JSON array whose entries each list tags and the ads placed for them.
 * The private constructor makes one TagAds per entry. Each TagAds is an inner class, so it
 * registers itself in the enclosing mAdsByTag under every upper-cased tag while it parses.
 * getAdsForTag upper-cases its argument the same way, so tag lookups ignore case.
 */
package com.obnomex.app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsDefJson {

    public class AdData {

        String adUnitId;
        int pageNumber;

        AdData(JSONObject object) throws JSONException {
            this.adUnitId = object.optString("UnitId");
            // getInt throws on a missing or non-numeric PageNumber and fails the whole parse,
            // while optString above lets UnitId be absent.
            this.pageNumber = object.getInt("PageNumber");
        }

        public String getAdUnitId() {
            return adUnitId;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        @Override
        public String toString() {
            return "AdData [mRessort=" + adUnitId + ", mPageNumber="
                    + pageNumber + "]";
        }
    }

    public class TagAds {

        ArrayList<String> tags = new ArrayList<String>();
        ArrayList<AdData> ads = new ArrayList<AdData>();

        TagAds(JSONObject object) throws JSONException {
            JSONArray tagsArray = object.getJSONArray("Tag");
            for (int i = 0; i < tagsArray.length(); i++) {
                String tag = tagsArray.getString(i)
                        .toUpperCase(Locale.GERMAN);
                tags.add(tag);
                // A tag listed by several entries maps to the entry parsed last, since put
                // replaces the earlier value.
                mAdsByTag.put(tag, this);

            }
            JSONArray ads = object.getJSONArray("Ads");
            for (int i = 0; i < ads.length(); i++) {
                this.ads.add(new AdData(ads.getJSONObject(i)));
            }
        }

        public List<AdData> getAds() {
            return ads;
        }

        public List<String> getTags() {
            return tags;
        }

        @Override
        public String toString() {
            return "TagAds [mTags=" + tags + ", mAds=" + ads + "]";
        }

    }

    private AdsDefJson(String jsonString) throws JSONException {
        JSONArray ads = new JSONArray(jsonString);
        for (int i = 0; i < ads.length(); i++) {
            mTaggedAds.add(new TagAds(ads.getJSONObject(i)));
        }
    }

    public static AdsDefJson fromJsonString(String jsonString) {
        try {
            return new AdsDefJson(jsonString);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private ArrayList<TagAds> mTaggedAds = new ArrayList<TagAds>();

    private HashMap<String, TagAds> mAdsByTag = new HashMap<String, TagAds>();

    public TagAds getAdsForTag(String tag) {
        // tag must not be null; upper-casing with the German locale matches the keys stored at
        // registration.
        return mAdsByTag.get(tag.toUpperCase(Locale.GERMAN));
    }

    public List<String> getPossibleRessorts() {
        return new ArrayList<String>(mAdsByTag.keySet());
    }

}
