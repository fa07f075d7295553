package com.obnomex.audio.content.mobiledatausage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user's answer to the audio player's mobile-data hint: whether the hint is still
 * wanted, and that it has been shown.
 */
public class MobileDataUsageManager {

    private static final String PREFS_NAME = "p4p_audio_mobile_data_usage";
    private static final String KEY_HINT_ENABLED = "hintEnabled";
    private static final String KEY_HINT_SHOWN = "hintShown";

    private final SharedPreferences mPreferences;

    public MobileDataUsageManager(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setMobileDataUsageHintEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(KEY_HINT_ENABLED, enabled).apply();
    }

    public void setMobileDataUsageHintShown() {
        mPreferences.edit().putBoolean(KEY_HINT_SHOWN, true).apply();
    }
}
