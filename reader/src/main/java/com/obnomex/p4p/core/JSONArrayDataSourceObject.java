package com.obnomex.p4p.core;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A data source object whose server data is a JSON array, parsed into {@link #mJSONArray};
 * subclasses read their model from it after calling super.
 */
public abstract class JSONArrayDataSourceObject extends P4PDataSource.DataSourceObject {

    protected JSONArray mJSONArray;

    @Override
    public void loadStateFromOriginalStream(long streamLength, InputStream inputStream) throws IOException, JSONException {
        mJSONArray = new JSONArray(JSONObjectDataSourceObject.readText(inputStream));
    }
}
