package nu.ixvolin.mylibrary.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The legacy screenshot, started by the intent DeviceActionThread sends for action 5 below Android 9. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakeScreenshotActivityTest {

  private final Context app = RuntimeEnvironment.getApplication();

  private TakeScreenshotActivity start() {
    Intent intent = new Intent(app, TakeScreenshotActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return Robolectric.buildActivity(TakeScreenshotActivity.class, intent).setup().get();
  }

  @Test
  public void consentedCaptureSavesPngAndPostsNotification() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    TakeScreenshotActivity activity = start();
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(1, consent.requestCode);
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

    // the mirrored display delivers one frame to the capturer
    ImageReader reader = ImageReader.newInstance(40, 30, PixelFormat.RGBA_8888, 2);
    Canvas canvas = reader.getSurface().lockCanvas(null);
    canvas.drawColor(0xFF336699);
    reader.getSurface().unlockCanvasAndPost(canvas);
    ScreenCapturer.getInstance().onImageAvailable(reader);

    File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        "NavigationBar").listFiles();
    assertEquals(1, saved.length);
    assertTrue(saved[0].getName().matches("Screenshot_\\d{8}_\\d{6}\\.png"));
    assertEquals(40, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(777);
    assertNotNull(n);
    assertEquals(app.getPackageName() + ".two", n.getChannelId());
    assertEquals("Screenshot Captured!", ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }

  /** Refused consent captures nothing and finishes. */
  @Test
  public void refusedConsentSavesNothing() throws Exception {
    TakeScreenshotActivity activity = start();
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
    assertEquals("Please allow permission to save screenshot.", ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }
}
