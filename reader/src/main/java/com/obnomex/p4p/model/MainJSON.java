package com.obnomex.p4p.model;

import org.json.JSONObject;

/**
 * The app's main JSON (the app data) as ForcedUpdateCheck's test reads it: its "settings" object, whose
 * per-platform sections ("Android") hold the minimum versions.
 */
public class MainJSON {

    private final JSONObject mJSONObject;

    public MainJSON(JSONObject json) {
        mJSONObject = json;
    }

    /**
     * The "settings" object as a JSON string; "{}" when the main JSON has none.
     */
    public String getAppSettingsJsonStr() {
        JSONObject settings = mJSONObject.optJSONObject("settings");
        return settings != null ? settings.toString() : "{}";
    }
}
