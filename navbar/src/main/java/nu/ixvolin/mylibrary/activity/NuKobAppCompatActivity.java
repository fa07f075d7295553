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

import h2.h_2;

import appsupport.LaunchCounter;

import dialogs.DownloadProgressDialog;

public abstract class NuKobAppCompatActivity extends AppCompatActivity {
    private ReviewInfo reviewInfo = null;
    private ReviewManager reviewManager = null;
    AppUpdateManager appUpdateManager = null;
    protected static boolean updateEnabled = true;

    private void onReviewInfoComplete(h_2 task) {
        if (task.o()) {
            Log.d("golf", "task.isSuccessful");
            reviewInfo = (ReviewInfo) task.l();
        } else {
            // There was some problem, continue regardless of the result.
            Log.d("golf", "error = " + task.k());
        }
    }
    private void completeFlexibleUpdate() {
        if (appUpdateManager == null) return;
        try {
            appUpdateManager.a();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {

        // 2 = update available, 0 = flexible update type
        if (appUpdateInfo.c() == 2 && appUpdateInfo.a(0)) {
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 0, this, 1103);

            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }
    private void onInstallStateChanged(DownloadProgressDialog progressDialog, InstallState installState) {
        if (installState.c() == InstallStatus.DOWNLOADING) {
            long bytesDownloaded = installState.a();
            long totalBytes = installState.e();
            if (progressDialog != null && progressDialog.isShowing() && totalBytes > 0) {
                progressDialog.setProgress(100 * bytesDownloaded / totalBytes);
            }
        } else if (installState.c() == InstallStatus.DOWNLOADED) {
            //DOWNLOADED!
            if (progressDialog != null && progressDialog.isShowing()) completeFlexibleUpdate();
        } else if (installState.c() == InstallStatus.CANCELED || installState.c() == InstallStatus.FAILED) {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        }
    }

    private void onReviewFlowComplete(h_2 flow) {
        Log.d("golf", "flow.addOnCompleteListener");
        // The flow has finished. The API does not indicate whether the user
        // reviewed or not, or even whether the review dialog was shown. Thus, no
        // matter the result, we continue our app flow.
        LaunchCounter.resetLaunchCount(this);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1103 && resultCode == RESULT_OK) {
            try {
                DownloadProgressDialog progressListener = new DownloadProgressDialog(this);
                progressListener.show();
                InstallStateUpdatedListener listener = (installState) -> onInstallStateChanged(progressListener, installState);
                appUpdateManager.c(listener);
            } catch (Exception ignored) {
            }
        }
    }
    @Override
    public void onBackPressed() {
        long launches = LaunchCounter.incrementLaunchCount(this);
        if (launches <= getReviewLaunchThreshold() || reviewInfo == null || reviewManager == null) {
            super.onBackPressed();
        } else {
            reviewManager.launchReviewFlow(this, reviewInfo).b(result -> onReviewFlowComplete(result));
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        long launches = LaunchCounter.peekLaunchCount(this);
        Log.d("golf", "super.onCreate launch_count = " + launches + ", APP_LAUNCH_COUNT_TO_SHOW_REVIEW =" + getReviewLaunchThreshold());
        if (launches > getReviewLaunchThreshold()) {
            reviewManager = ReviewManagerFactory.create(this);
            h_2 request = reviewManager.requestReviewFlow();
            request.b(result -> onReviewInfoComplete(result));
        }
        requestAppUpdate();
    }

    protected int getReviewLaunchThreshold() {
        return 10;
    }
    protected void requestAppUpdate() {
        if (!updateEnabled) return;
        appUpdateManager = AppUpdateManagerFactory.create(this);
        h_2<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.b();
        appUpdateInfoTask.e(result -> startUpdateFlow(result));
    }
}
