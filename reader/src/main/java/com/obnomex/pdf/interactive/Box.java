/*
 * Reads a plain rectangle from JSON, as the base class does, and identifies it by a hash string.
 * It adds no class-specific JSON data, since genClassSpecificJsonData returns null.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain rectangle on the page, with no content of its own.
 */
public class Box extends InteractiveObject {

    public Box(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public String genHashString() {
        // The page size and the four edges are joined in a fixed order, so two boxes with the same
        // edges on same-sized pages get equal hash strings.
        return new StringBuilder("box-").append(mPageWidth).append('x').append(mPageHeight)
                .append('-').append(mLeft).append('-').append(mTop)
                .append('-').append(mRight).append('-').append(mBottom).toString();
    }

    @Override
    protected JSONObject genClassSpecificJsonData() throws JSONException {
        return null;
    }
}
