package com.obnomex.p4p.policies.migration.legacyp4p;

import android.content.Context;

import com.obnomex.p4p.core.App;
import com.obnomex.util.CryptoUtil;

import java.util.Date;

/**
 * What the code carried over from the legacy P4P library still reads of its settings: the clock,
 * and the device values that named and keyed its encrypted files.
 */
public class Settings {

    private static final Settings sInstance = new Settings();

    public static Settings get() {
        return sInstance;
    }

    /**
     * The current time the legacy models compare their dates against: the app's clock, which a
     * device clock set back does not move (App.currTimeMillis).
     */
    public Date getTime() {
        return new Date(App.get().currTimeMillis());
    }

    public static String calculateMD5(String data) {
        return CryptoUtil.calculateMD5(data);
    }

    public static String getANDROID_ID(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * A file name that is the same for the same store on this device only: MD5 of the name, the
     * device's ANDROID_ID and the kind, e.g. ("p4p_audio", "content_manager").
     */
    public static String genDeviceSpecificFileName(String name, String kind) {
        return calculateMD5(name + getANDROID_ID(App.get()) + kind);
    }
}
