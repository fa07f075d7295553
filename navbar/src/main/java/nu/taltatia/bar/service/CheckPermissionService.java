/*
 * Polls on the main thread until the app's accessibility service is enabled, then brings up the
 * welcome screen in a fresh task and stops itself. onCreate makes the first check after 500 ms,
 * and each failed check reposts the same runnable 300 ms later. onDestroy removes any pending
 * check, so the loop ends with the service.
 */
package nu.taltatia.bar.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import appsupport.PermissionHelper;

import nu.taltatia.bar.R;
import nu.taltatia.bar.activity.WelcomeActivity;

public class CheckPermissionService extends Service {
    private Handler handler;
    private Runnable checkRunnable;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        handler = new Handler();
        // Only the main flavour gets the showHowto extra on the welcome intent.
        boolean isMainApp = getString(R.string.app_flavour).equals("nu.taltatia.bar");

        // Poll until the permission is granted, then return to the welcome screen.
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                if (PermissionHelper.isAccessibilityServiceEnabled(CheckPermissionService.this, getPackageName())) {
                    Intent intent = new Intent(CheckPermissionService.this, WelcomeActivity.class);
                    // CLEAR_TASK only works together with NEW_TASK, and the pair leaves the
                    // welcome screen as the only activity in its task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    if (isMainApp) {
                        intent.putExtra("showHowto", true);
                    }
                    startActivity(intent);
                    // This branch does not repost, so stopping here ends the polling.
                    stopSelf();
                } else {
                    handler.postDelayed(checkRunnable, 300);
                }
            }
        };

        handler.postDelayed(checkRunnable, 500);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system does not recreate the service, so polling resumes
        // only on an explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }
}
