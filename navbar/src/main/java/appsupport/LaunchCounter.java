/*
 * Keeps a launch counter in the private "apprater" preferences under "launch_count": increment
 * adds one and returns the new value, peek returns what the next increment would store without
 * writing, and reset sets it back to zero. Writes use apply(), so they persist asynchronously.
 */
package appsupport;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class LaunchCounter {

    public static long incrementLaunchCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A missing key reads as 0, so the first call stores and returns 1.
        long count = preferences.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", count);
        editor.apply();
        return count;
    }

    public static long peekLaunchCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Value the next increment would store
        return preferences.getLong("launch_count", 0L) + 1;
    }

    public static void resetLaunchCount(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit();
        if(editor != null) {
            editor.putLong("launch_count", 0L);
            editor.apply();
        }
    }

}
