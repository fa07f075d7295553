package com.obnomex.p4p.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A data source object whose server data is one JSON object, parsed into {@link #mJSONObject}.
 * When the server sends an array, {@link #extractJSONObject(JSONArray)} picks the object.
 */
public abstract class JSONObjectDataSourceObject extends P4PDataSource.DataSourceObject {

    protected JSONObject mJSONObject;

    @Override
    public void loadStateFromOriginalStream(long streamLength, InputStream inputStream) throws IOException, JSONException {
        Object value = new JSONTokener(readText(inputStream)).nextValue();
        if (value instanceof JSONArray)
            mJSONObject = extractJSONObject((JSONArray) value);
        else if (value instanceof JSONObject)
            mJSONObject = (JSONObject) value;
        else
            throw new JSONException("neither a JSON object nor an array");
    }

    /**
     * Picks the object from an array the server sent; by default its first element.
     */
    protected JSONObject extractJSONObject(JSONArray arr) throws JSONException {
        return arr.getJSONObject(0);
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
