/*
 * Builds the screenshot activity with a new-task intent, checks that it asks for capture consent
 * for a result with request code 1 using the MediaProjectionManager's capture intent, then
 * refuses. The refusal shows a toast and finishes the activity.
 */
package nu.ixvolin.mylibrary.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The legacy screenshot, started by the intent DeviceActionThread sends for action 5 below Android 9. It asks for
 * screen-capture consent; a refusal saves nothing and finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class TakeScreenshotActivityTest {

  @Test
  public void asksForCaptureConsentAndFinishesWhenRefused() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Carries FLAG_ACTIVITY_NEW_TASK, as an activity started from a non-activity context must.
    Intent intent = new Intent(app, TakeScreenshotActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    TakeScreenshotActivity activity = Robolectric.buildActivity(TakeScreenshotActivity.class, intent).setup().get();
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(1, consent.requestCode);
    // Components are compared rather than intents, because Intent does not define equals and a
    // freshly made capture intent is a different object.
    assertEquals(((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
        .createScreenCaptureIntent().getComponent(), consent.intent.getComponent());
    // RESULT_CANCELED with no data is the user's refusal.
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
    assertEquals("Please allow permission to save screenshot.", ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }
}
