/*
 * Holds advertisements parsed from a JSON array, each element turned into an Advertisement. The
 * object is built either from a JSON string through fromJSON or from a stream through the
 * superclass loader. Both paths keep the raw JSON text next to the parsed list, and lookups scan
 * that list by position id.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.JSONArrayDataSourceObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Advertisements extends JSONArrayDataSourceObject implements P4PCache.P4PCacheable {

    private Vector<Advertisement> mAdverts;
    /**
     * fromJSON stores its input string unchanged here; the stream path stores the re-serialized
     * array instead.
     */
    private String mUnparsedJsonData;
    
    public static Advertisements fromJSON(String jsonStringRep) throws JSONException {
        Advertisements adv = new Advertisements();
        JSONArray json;

		// A null input gives an empty array, so the result has no adverts and its unparsed data is
		// the empty array's text, not null.
		if(jsonStringRep == null) {
			json = new JSONArray();
		} else {
	        json = new JSONArray(jsonStringRep);
		}
        
        adv.mUnparsedJsonData = jsonStringRep != null ? jsonStringRep : json.toString(); 
        adv.mAdverts = new Vector<Advertisement>();
        
        for(int i = 0; i < json.length(); ++i) {
            // getJSONObject throws JSONException when an element is not an object, which aborts
            // the whole parse.
            JSONObject elem = json.getJSONObject(i);
            Advertisement a = Advertisement.fromJSON(elem);
            adv.mAdverts.add(a);
        }
        
        return adv;
    }
    
    final String getUnparsedJsonData() {
        return mUnparsedJsonData;
    }
    
    public Advertisement getAdvertisementForId(int id) {
        // Linear scan that returns the first advert with a matching position id, or null when none
        // matches; later duplicates are never returned.
        for(int i = 0; i < mAdverts.size(); ++i) {
            Advertisement a = mAdverts.get(i);
            if(a.getPositionId() == id)
                return a;
        }
        
        return null;
    }
    
    public Vector<Advertisement> getAdvertisements() {
        return mAdverts;
    }

	@Override
	public void loadStateFromOriginalStream(long version, InputStream in) throws IOException, JSONException {
		// The superclass fills mJSONArray from the stream, so it must run before the fields below
		// are rebuilt from that array.
		super.loadStateFromOriginalStream(version, in);
		this.mUnparsedJsonData = mJSONArray.toString();
		mAdverts = new Vector<Advertisement>();
		for(int i = 0; i < mJSONArray.length(); ++i) {
			JSONObject elem = mJSONArray.getJSONObject(i);
			Advertisement a = Advertisement.fromJSON(elem);
			mAdverts.add(a);
		}
	}

	@Override
	public void p4pCacheDeserialize(DataInput in) {
	}

	@Override
	public void p4pCacheSerialize(DataOutput out) {
	}
	
}
