// Stand-in for Play Core's com.google.android.play.core.appupdate.AppUpdateManager (flexible in-app update). There
// is no store: it reports no update available, starts no flow and sends no install state, unless a test's own call
// says an update is available (setTestUpdateAvailable). Then getAppUpdateInfo reports it, startUpdateFlowForResult
// opens the store's update screen for the caller's result (an intent with action ACTION_TEST_UPDATE_FLOW that
// nothing answers), and a test's sendTestInstallState reaches the registered listeners.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    public static final String ACTION_TEST_UPDATE_FLOW = "com.google.android.play.core.appupdate.TEST_UPDATE_FLOW";

    // Test state: set only by a test's own call. One store, shared by every manager.
    private static boolean testUpdateAvailable;
    private static int testCompletedUpdates;
    private static final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

    AppUpdateManager() {
    }

    /** Whether the store offers a (flexible) update. Also forgets the listeners and completed updates. */
    public static synchronized void setTestUpdateAvailable(boolean available) {
        testUpdateAvailable = available;
        testCompletedUpdates = 0;
        listeners.clear();
    }

    /** Sends an install state to every registered listener, as the store does during a download. */
    public static synchronized void sendTestInstallState(InstallState state) {
        for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(state);
        }
    }

    /** How many times completeUpdate was called since setTestUpdateAvailable. */
    public static synchronized int getTestCompletedUpdates() {
        return testCompletedUpdates;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        // 2 = UPDATE_AVAILABLE, 1 = UPDATE_NOT_AVAILABLE
        return new Task<>(new AppUpdateInfo(testUpdateAvailable ? 2 : 1), null);
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (appUpdateInfo.updateAvailability() != 2) {
            return false;
        }
        activity.startActivityForResult(new Intent(ACTION_TEST_UPDATE_FLOW), requestCode);
        return true;
    }

    public Task<Void> completeUpdate() {
        synchronized (AppUpdateManager.class) {
            testCompletedUpdates++;
        }
        return new Task<>(null, null);
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        synchronized (AppUpdateManager.class) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        synchronized (AppUpdateManager.class) {
            listeners.remove(listener);
        }
    }
}
