package nu.taltatia.bar.util;

import android.content.Context;
import android.util.Log;

import appsupport.CrashReporter;

/**
 * Logs a caught exception and passes it to the crash reporter.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void log(Context context, Exception e) {
        String tag = context != null ? context.getPackageName() : "ErrorLogger";
        Log.e(tag, "Caught exception", e);
        CrashReporter.recordException(e);
    }
}
