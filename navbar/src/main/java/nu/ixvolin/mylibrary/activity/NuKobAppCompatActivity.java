/*
 * Base activity that adds an in-app review prompt on Back and flexible in-app updates through Play
 * Core. onCreate reads the launch count and, when it is above the threshold, requests review info
 * asynchronously. Each Back press increments the count, and once it is over the threshold and
 * review info has arrived, Back launches the review flow. When that flow completes it resets the
 * count and performs the normal Back. requestAppUpdate checks for an update, starts a flexible
 * flow with request code 1103, and onActivityResult then tracks the download in a progress dialog
 * through one registered install listener, which is unregistered on replacement or in onDestroy.
 */
package nu.ixvolin.mylibrary.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import appsupport.LaunchCounter;

import dialogs.DownloadProgressDialog;

public abstract class NuKobAppCompatActivity extends AppCompatActivity {
    private ReviewInfo reviewInfo = null;
    private ReviewManager reviewManager = null;
    protected AppUpdateManager appUpdateManager = null;
    /**
     * Static, so turning it off disables the update check for every instance of every subclass in
     * the process.
     */
    protected static boolean updateEnabled = true;
    /**
     * The single listener currently registered; a replaced listener is unregistered first, and
     * onDestroy removes the last one.
     */
    private InstallStateUpdatedListener installStateListener = null;

    private void onReviewInfoComplete(Task task) {
        // Only a successful request leaves reviewInfo non-null, which onBackPressed requires
        // before prompting.
        if (task.isSuccessful()) {
            Log.d("golf", "task.isSuccessful");
            reviewInfo = (ReviewInfo) task.getResult();
        } else {
            // There was some problem, continue regardless of the result.
            Log.d("golf", "error = " + task.getException());
        }
    }
    private void completeFlexibleUpdate() {
        if (appUpdateManager == null) return;
        try {
            // Installs the downloaded flexible update; any exception is printed and otherwise
            // ignored.
            appUpdateManager.completeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {

        // 2 = update available, 0 = flexible update type
        if (appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.isUpdateTypeAllowed(0)) {
            try {
                // Request code 1103 is what onActivityResult matches to start tracking the
                // download.
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 0, this, 1103);

            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }
    private void onInstallStateChanged(DownloadProgressDialog progressDialog, InstallState installState) {
        if (installState.installStatus() == InstallStatus.DOWNLOADING) {
            long bytesDownloaded = installState.bytesDownloaded();
            long totalBytes = installState.totalBytesToDownload();
            // totalBytes > 0 avoids division by zero, and multiplying first stops integer division
            // from truncating: 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
            if (progressDialog != null && progressDialog.isShowing() && totalBytes > 0) {
                progressDialog.setProgress(100 * bytesDownloaded / totalBytes);
            }
        } else if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            //DOWNLOADED!
            if (progressDialog != null && progressDialog.isShowing()) completeFlexibleUpdate();
        } else if (installState.installStatus() == InstallStatus.CANCELED || installState.installStatus() == InstallStatus.FAILED) {
            // A cancelled or failed install only closes the dialog; the listener stays registered.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        }
    }

    private void onReviewFlowComplete(Task flow) {
        Log.d("golf", "flow.addOnCompleteListener");
        // The flow has finished. The API does not indicate whether the user
        // reviewed or not, or even whether the review dialog was shown. Thus, no
        // matter the result, we continue our app flow.
        LaunchCounter.resetLaunchCount(this);
        // Calls the superclass directly so the overridden onBackPressed is not re-entered, which
        // would count another launch and could prompt again.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted flexible update starts progress tracking; a new dialog and listener are
        // created each time.
        if (requestCode == 1103 && resultCode == RESULT_OK) {
            try {
                DownloadProgressDialog progressDialog = new DownloadProgressDialog(this);
                progressDialog.show();
                InstallStateUpdatedListener listener = (installState) -> onInstallStateChanged(progressDialog, installState);
                if (installStateListener != null) appUpdateManager.unregisterListener(installStateListener);
                installStateListener = listener;
                appUpdateManager.registerListener(listener);
            } catch (Exception ignored) {
            }
        }
    }
    @Override
    public void onBackPressed() {
        long launches = LaunchCounter.incrementLaunchCount(this);
        // Example: with the default threshold of 10, a returned count of 11 or more prompts, but
        // only if reviewInfo has already arrived.
        if (launches <= getReviewLaunchThreshold() || reviewInfo == null || reviewManager == null) {
            super.onBackPressed();
        } else {
            reviewManager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(result -> onReviewFlowComplete(result));
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        long launches = LaunchCounter.peekLaunchCount(this);
        Log.d("golf", "super.onCreate launch_count = " + launches + ", APP_LAUNCH_COUNT_TO_SHOW_REVIEW =" + getReviewLaunchThreshold());
        // Review info is requested only here, so an instance created at or below the threshold
        // never prompts, even if Back presses later push the count past it.
        if (launches > getReviewLaunchThreshold()) {
            reviewManager = ReviewManagerFactory.create(this);
            Task request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(result -> onReviewInfoComplete(result));
        }
        requestAppUpdate();
    }

    @Override
    protected void onDestroy() {
        if (appUpdateManager != null && installStateListener != null) {
            appUpdateManager.unregisterListener(installStateListener);
            installStateListener = null;
        }
        super.onDestroy();
    }

    /**
     * Subclasses override this to change when the review prompt may appear.
     */
    protected int getReviewLaunchThreshold() {
        return 10;
    }
    protected void requestAppUpdate() {
        if (!updateEnabled) return;
        appUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        // The update flow starts only if the check succeeds; failures are not handled.
        appUpdateInfoTask.addOnSuccessListener(result -> startUpdateFlow(result));
    }
}
