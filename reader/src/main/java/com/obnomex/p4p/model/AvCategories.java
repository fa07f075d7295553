/*
 * Holds category names read from a JSON array string, both as the raw array and as a sorted name
 * array. It stores itself in the P4P cache as a version number followed by the array's JSON text.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.TextUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;

public class AvCategories implements P4PCache.P4PCacheable {
	private String [] mNamesArray;
	private JSONArray mJArray;

	private static final int P4P_CACHE_VERSION = 1;

	public AvCategories() { 
		mNamesArray = new String[0];
		mJArray = new JSONArray();
	}

	public AvCategories(String jsonStr) {
		initWithJsonString(jsonStr);
	}

	/**
	 * On any parse failure the names array becomes empty, while mJArray keeps whatever was
	 * assigned, or becomes empty if nothing was.
	 */
	private void initWithJsonString(String jsonStr) {
		try {
			mJArray = new JSONArray(jsonStr);
			mNamesArray = new String[mJArray.length()];
			for(int i = 0; i < mJArray.length(); ++i) {
				mNamesArray[i] = mJArray.getString(i);
			}

			// Only the name array is sorted; mJArray keeps the original order, and that order is
			// what gets serialized.
			Arrays.sort(mNamesArray, TextUtils.createStringComparator());

		} catch (Throwable t) {
			mNamesArray = new String[0];
			if(mJArray == null) {
				mJArray = new JSONArray();
			}
		}
	}

	public String [] getNames() {
		return mNamesArray;
	}

	@Override
	public void p4pCacheDeserialize(DataInput in) throws Exception {

		int p4pCacheVersion = in.readInt();
		// Any other stored version is rejected with the shared exception instead of being parsed.
		if(p4pCacheVersion != P4P_CACHE_VERSION) {
			throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		}

		String jsonStr = in.readUTF();
		initWithJsonString(jsonStr);
	}

	@Override
	public void p4pCacheSerialize(DataOutput out) throws IOException {
		out.writeInt(P4P_CACHE_VERSION);
		// writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
		out.writeUTF(mJArray.toString());
	}
}
