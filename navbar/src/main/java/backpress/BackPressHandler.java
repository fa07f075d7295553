package backpress;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * Press back twice to leave: the first press only shows a hint and is consumed. A second press
 * within EXIT_WINDOW_MS is left to the activity's default back handling.
 */
public abstract class BackPressHandler {

    private static final long EXIT_WINDOW_MS = 2000;

    private static long lastPressUptime = 0;
    private static int lastActivityHash = 0;

    /**
     * Returns true when the press was consumed, false when the caller should go back.
     */
    public static boolean handleBackPressed(Activity activity) {
        long now = SystemClock.uptimeMillis();
        int activityHash = System.identityHashCode(activity);
        if (activityHash == lastActivityHash && now - lastPressUptime < EXIT_WINDOW_MS) {
            lastPressUptime = 0;
            return false;
        }
        lastPressUptime = now;
        lastActivityHash = activityHash;
        Toast.makeText(activity, "Press back again to exit", Toast.LENGTH_SHORT).show();
        return true;
    }
}
