package com.obnomex.paylib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sku mapping from a JSON dictionary {"platformSku": "storeSku", ...} (the app data's
 * "gpProductMapping" parameter). Skus not in the dictionary map to themselves.
 */
public class DictionarySkuMapping implements SkuMapping {
    private final Map<String, String> mToStore = new HashMap<>();
    private final Map<String, String> mToPlatform = new HashMap<>();

    /**
     * @throws JSONException when the text is no JSON object
     */
    public DictionarySkuMapping(String json) throws JSONException {
        JSONObject dict = new JSONObject(json);
        Iterator<String> keys = dict.keys();
        while (keys.hasNext()) {
            String platform = keys.next();
            String store = dict.getString(platform);
            mToStore.put(platform, store);
            mToPlatform.put(store, platform);
        }
    }

    @Override
    public String mapToStoreSku(String platformSku) {
        String s = mToStore.get(platformSku);
        return s != null ? s : platformSku;
    }

    @Override
    public String mapToPlatformSku(String storeSku) {
        String s = mToPlatform.get(storeSku);
        return s != null ? s : storeSku;
    }
}
