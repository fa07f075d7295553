/*
 * Stores strings in a SharedPreferences with hashed keys and encrypted values: each key becomes
 * "csp_" plus the MD5 hex of the key, and each value is encrypted with CryptoUtil using the
 * US-ASCII bytes of the app's CRYPTED_PREFS_PASSWORD. getString reverses this, falling back to the
 * default when the entry is absent or any step throws.
 */
package com.obnomex.util;

import android.content.SharedPreferences;

import com.obnomex.p4p.core.App;

/**
 * SharedPreferences wrapper with encoded/decoded content
 *
 */

public class CryptedSharedPreferences {
    protected SharedPreferences mSharedPrefs;

    public static final String CRYPTED_PREF_NAME_PREFFIX = "csp_";
    public static final String TAG = "P4PLib2";

    public CryptedSharedPreferences(SharedPreferences prefs) {
        mSharedPrefs = prefs;
    }

    /**
     * decryptString returns null rather than throwing, so a stored value that fails to decrypt
     * comes back as null, not defaultValue.
     */
    public String getString(String key, String defaultValue) {
        try {
            String encKey = CRYPTED_PREF_NAME_PREFFIX + CryptoUtil.calculateMD5(key);

            String encStrVal = mSharedPrefs.getString(encKey, null);

            if (encStrVal == null) {
                return defaultValue;
            }
            String decStrVal = CryptoUtil.decryptString(encStrVal, App.get().getAppConsts().CRYPTED_PREFS_PASSWORD().getBytes("US-ASCII"));

            return decStrVal;
        } catch (Throwable ex) {
            return defaultValue;
        }
    }


    /**
     * Failures are swallowed; commit writes synchronously and its result is ignored.
     */
    public void setString(String key, String value) {
        try {
            String encKey = CRYPTED_PREF_NAME_PREFFIX + CryptoUtil.calculateMD5(key);

            String encStrVal = CryptoUtil.encryptString(value, App.get().getAppConsts().CRYPTED_PREFS_PASSWORD().getBytes("US-ASCII"));

            mSharedPrefs.edit().putString(encKey, encStrVal).commit();
        } catch (Throwable ex) {
        }
    }

}
