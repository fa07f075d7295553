package com.obnomex.util;

import android.util.Log;

import com.obnomex.p4plib.BuildConfig;

/**
 * Fail-fast asserts: a broken assumption throws when BuildConfig.FAIL_FAST is on, else it is
 * logged and the code goes on.
 */
public final class FF {
    public static final String TAG = "FF";

    private FF() {
    }

    public static void assertTrue(boolean condition) {
        if (!condition)
            fail("assertTrue failed");
    }

    public static void assertFalse(boolean condition) {
        if (condition)
            fail("assertFalse failed");
    }

    public static void assertNotNull(Object o) {
        if (o == null)
            fail("assertNotNull failed");
    }

    private static void fail(String msg) {
        if (BuildConfig.FAIL_FAST)
            throw new AssertionError(msg);
        Log.w(TAG, msg, new Throwable());
    }
}
