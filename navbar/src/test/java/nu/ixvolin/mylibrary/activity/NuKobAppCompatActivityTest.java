/*
 * Exercises the base class of the main screen through full launches made with AppStart. The review
 * flow is checked through the "launch_count" long in the "apprater" preferences. The update flow
 * is checked through intents started for a result, the dialogs shown, and install states pushed
 * into AppUpdateManager. The update offer is switched by a static call, so reset clears it after
 * each test.
 */
package nu.ixvolin.mylibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.InstallStatus;
import dialogs.DownloadProgressDialog;
import dialogs.UpdateProgressDialog;
import host.AppStart;
import java.util.ArrayList;
import java.util.List;
import nu.taltatia.bar.BarService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The review and flexible-update flows of the main screen's base class, through the Play Core stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NuKobAppCompatActivityTest {

  /**
   * Runs after every test so an offered update set by one test can't make later launches start the
   * update flow.
   */
  @After
  public void reset() {
    AppUpdateManager.setTestUpdateAvailable(false);
  }

  /**
   * The service is turned on first so the launch chain reaches the main screen rather than the
   * set-up page.
   */
  private static Activity startMain() throws Exception {
    BarService.turnOn();
    return AppStart.launch(AppStart.startIntent());
  }

  /**
   * Returns -1 when the key was never stored.
   */
  private static long launchCount(Context c) {
    return c.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", -1);
  }

  /** The store's update screen the activity started for a result, if any. */
  private static ShadowActivity.IntentForResult updateFlow(Activity a) {
    // Drains the activity's queue of for-result starts and skips any other intent. Whatever it
    // read is consumed, so a second call on the same activity finds nothing new.
    for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
      if (AppUpdateManager.ACTION_TEST_UPDATE_FLOW.equals(r.intent.getAction())) return r;
    }
    return null;
  }

  /** The progress bar the dialog shows (first view of its content). */
  private static ProgressBar bar(Dialog d) {
    // Depends on the dialog's layout: the content frame's first child is a group whose first child
    // is the ProgressBar. A layout change breaks these casts.
    ViewGroup content = d.findViewById(android.R.id.content);
    return (ProgressBar) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  /** After more than 10 counted backs the review flow runs on the next leave and resets the count. */
  @Test
  public void reviewFlowAfterMoreThanTenBacks() throws Exception {
    Activity main = startMain();
    // With a count not above ten, the second back leaves at once and the first launch's count is
    // stored as 1.
    main.onBackPressed();
    main.onBackPressed();
    assertTrue(main.isFinishing());
    assertEquals(1, launchCount(main));

    // The count is seeded at 10 so that the relaunch's counted leave goes past ten.
    main.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 10).commit();
    Activity again = AppStart.launch(new Intent(main, main.getClass()));
    again.onBackPressed();
    again.onBackPressed();
    // Not finishing yet: the review flow runs first, and the finish waits for it on the main
    // looper, which the idle below runs.
    assertFalse(again.isFinishing());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(again.isFinishing());
    // The review resets the count to 0.
    assertEquals(0, launchCount(again));
  }

  /** An offered update starts the flexible flow (request 1103); accepted, one dialog shows its download's progress and it completes once. */
  @Test
  public void flexibleUpdateShowsProgressAndCompletes() throws Exception {
    Activity plain = startMain();
    // With no update offered, a launch starts no update screen.
    assertNull(updateFlow(plain));

    AppUpdateManager.setTestUpdateAvailable(true);
    Activity main = AppStart.launch(new Intent(plain, plain.getClass()));
    // The relaunch sees the offered update and starts the store's flow for a result.
    ShadowActivity.IntentForResult flow = updateFlow(main);
    assertEquals(1103, flow.requestCode);

    // Accepting with RESULT_OK opens exactly one download progress dialog, and that dialog is an
    // UpdateProgressDialog.
    shadowOf(main).receiveResult(flow.intent, Activity.RESULT_OK, null);
    List<Dialog> progress = new ArrayList<>();
    for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof DownloadProgressDialog) progress.add(d);
    assertEquals(1, progress.size());
    assertTrue(progress.get(0) instanceof UpdateProgressDialog);

    // A total of 0 bytes must not divide by zero; the next state sets the real progress.
    AppUpdateManager.sendTestInstallState(new InstallState(InstallStatus.DOWNLOADING, 0, 0)); // size not known yet
    AppUpdateManager.sendTestInstallState(new InstallState(InstallStatus.DOWNLOADING, 3_000_000, 12_000_000));
    // 3,000,000 of 12,000,000 bytes is 3/12, which is 25 percent.
    for (Dialog d : progress) assertEquals(25, bar(d).getProgress());
    AppUpdateManager.sendTestInstallState(new InstallState(InstallStatus.DOWNLOADED, 12_000_000, 12_000_000));
    // DOWNLOADED completes the update once.
    assertEquals(1, AppUpdateManager.getTestCompletedUpdates());
    // A later FAILED state leaves no progress dialog showing.
    AppUpdateManager.sendTestInstallState(new InstallState(InstallStatus.FAILED, 0, 0));
    for (Dialog d : progress) assertFalse(d.isShowing());
  }
}
