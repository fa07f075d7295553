/*
 * Forwards throwables to Firebase Crashlytics, swallowing any Exception or Error from that call so
 * reporting never throws to the caller.
 */
package appsupport;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class CrashReporter {

    public static void recordException(Throwable throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (Exception | Error ignored) {
        }
    }

}
