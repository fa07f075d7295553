/*
 * Captures the screen once through MediaProjection, saves it as a PNG in Pictures/NavigationBar,
 * shows a notification with a thumbnail, and finishes. onCreate announces "switchOn,false" and
 * asks for screen-capture consent. On approval, onActivityResult waits 200 ms and asks the
 * ScreenshotCapture singleton for a bitmap sized to the real display. The callback stores the
 * bitmap in capturedBitmap and then either saves it or asks for storage permission, in which case
 * onRequestPermissionsResult saves the stored bitmap. saveScreenshot shows a toast, finishes the
 * task through finishCapture and announces "switchOn,true".
 */
package nu.taltatia.bar.screenshot;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nu.taltatia.bar.R;
import nu.taltatia.bar.util.ErrorLogger;

public class TakeScreenshotActivity extends AppCompatActivity {
    /**
     * Both permissions are requested together under request code 2, but hasStoragePermission
     * checks only the write permission.
     */
    private static final String[] storagePermissions = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    /**
     * Set by the capture callback, so the bitmap survives the permission dialog and can later be
     * saved and shrunk into the notification's large icon.
     */
    private Bitmap capturedBitmap = null;
    /**
     * Assigned in onCreate, and finishCapture requires it to be non-null, together with the
     * bitmap, before it posts a notification.
     */
    private ViewGroup contentLayout = null;

    /**
     * uri is null when saving failed or no projection service exists; showSavedNotification then
     * returns early and the task is only removed.
     */
    private void finishCapture(Uri uri) {
        if (capturedBitmap != null && contentLayout != null) {
            showSavedNotification(this, uri);
        }
        finishAndRemoveTask();
    }

    private Bitmap createThumbnail(Bitmap bmp) {
        Bitmap thumbnail = null;
        try {
            int size = getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
            // Scales to a size-by-size square whatever the aspect ratio, so a 1080x2340 capture is
            // squashed to a square; filtering is off.
            thumbnail = Bitmap.createScaledBitmap(bmp, size, size, false);
        } catch (Exception ex) {
            thumbnail = null;
        } catch (Error er) {
            thumbnail = null;
        }
        return thumbnail;
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    private void showSavedNotification(Context context, Uri uri) {
        if (context == null || uri == null)
            return;
        // The channel id is the package name plus ".two", and the builder below reuses it.
        final String CHANNEL_ID = context.getPackageName() + ".two";
        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 onward; creating a channel with the same id again on
        // later calls does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.channel_name), importance);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(true);
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // The icon is looked up by name at run time; if it is missing the id is 0 and no
        // notification is posted.
        int iconResId = context.getResources().getIdentifier("baseline_photo_white_24",
                "drawable", context.getPackageName());
        if (0 == iconResId)
            return;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setLargeIcon(createThumbnail(capturedBitmap));
        builder.setSmallIcon(iconResId);
        builder.setContentTitle(context.getString(R.string.notification_title));
        builder.setContentText(context.getString(R.string.saved_to_pictures));
        // Tapping opens a viewer for the saved PNG; setDataAndType sets the same uri plus the MIME
        // type, and the read grant lets the viewer open the content uri.
        Intent notifyIntent = new Intent(Intent.ACTION_VIEW, uri);
        notifyIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        notifyIntent.setDataAndType(uri, "image/png");
        // Request code 5 with FLAG_ONE_SHOT, so the pending intent can be sent only once.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                context.getApplicationContext(), 5, notifyIntent,
                PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(notifyPendingIntent);
        if (notifyPendingIntent != null) {
            builder.setContentIntent(notifyPendingIntent);
        }
        Notification notification = builder.build();
        if (notificationManager != null) {
            // A fixed id of 777 means each new screenshot notification replaces the previous one.
            notificationManager.notify(777, notification);
        }
    }

    /**
     * result follows every step, and any false skips the later steps and gives the failure toast;
     * on every path the method ends by finishing and announcing.
     */
    private void saveScreenshot(Bitmap bmp) {
        boolean result = false;
        Uri uri = null;
        if (hasStoragePermission() && bmp != null) {
            File sd = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            result = true;
            // A plain file at the Pictures path is deleted so a directory can be made in its
            // place; the NavigationBar subfolder gets the same treatment below.
            if (sd.exists() && !sd.isDirectory()) {
                result = sd.delete();
            }
            if (result && !sd.exists()) {
                result = sd.mkdir();
            }
            if (result) {
                sd = new File(sd, "NavigationBar");
                if (sd.exists() && !sd.isDirectory()) {
                    result = sd.delete();
                }
                if (result && !sd.exists()) {
                    result = sd.mkdir();
                }
            }
            if (result) {
                Date now = Calendar.getInstance().getTime();
                // Locale.US keeps the timestamp digits ASCII whatever the device locale, giving
                // names like Screenshot_yyyyMMdd_HHmmss.png.
                SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                String strDate = dtFormat.format(now);
                File dest = new File(sd, "Screenshot_" + strDate + ".png");
                try {
                    try (FileOutputStream out = new FileOutputStream(dest)) {
                        // PNG is lossless, so compress ignores the quality value of 90.
                        result = bmp.compress(Bitmap.CompressFormat.PNG,
                                90, out);
                    }
                    Uri fileUri = Uri.fromFile(dest);
                    // The media scanner is told about the file so galleries index it; this runs
                    // even when compress returned false.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            fileUri));
                    // A content uri is produced only on success; a null uri suppresses the
                    // notification in finishCapture.
                    uri = result ? FileProvider.getUriForFile(this,
                            "nu.taltatia.float.provider", dest) : null;
                } catch (Exception ex) {
                    ErrorLogger.log(this, ex);
                    result = false;
                }
            }
        } else {
            result = false;
        }
        if (result) {
            Toast.makeText(this, "Screenshot Captured!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Screenshot can't be saved!", Toast.LENGTH_SHORT).show();
        }
        finishCapture(uri);
        announceState("switchOn,true");
    }

    // Sends the given state text to the enabled accessibility services as an announcement
    private void announceState(String text) {
        AccessibilityManager am = (AccessibilityManager) getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        if (am != null) {
            // sendAccessibilityEvent throws when accessibility is off, so the isEnabled check must
            // come first.
            if (am.isEnabled()) {
                AccessibilityEvent e = AccessibilityEvent.obtain();
                e.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                e.setContentDescription(text);
                e.setClassName(getClass().getName());
                e.setPackageName(getPackageName());
                am.sendAccessibilityEvent(e);
            }
        }
    }

    /**
     * Request code 1 starts the consent dialog; onActivityResult reacts only to resultCode, not to
     * this code.
     */
    private void requestCapture() {
        MediaProjectionManager manager = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager != null) {
            startActivityForResult(manager.createScreenCaptureIntent(), 1);
        } else {
            // Without a projection service there is nothing to capture, so the task just finishes.
            finishCapture(null);
        }
    }

    /**
     * Code 2 is what onRequestPermissionsResult matches to resume the save.
     */
    private void requestStoragePermission() {
        if (!hasStoragePermission()) {
            ActivityCompat.requestPermissions(this, storagePermissions, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The task goes to the back so this activity's window leaves the screen, and the 200
            // ms delay below gives that time to happen before capture starts.
            moveTaskToBack(false);
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics includes the system bars, so the capture covers the whole panel
            // rather than only the app area.
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            final int bms_height = metrics.heightPixels;
            final int bms_width = metrics.widthPixels;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScreenshotCapture capture = ScreenshotCapture.getInstance();
                    capture.setSize(bms_width, bms_height);
                    capture.capture(TakeScreenshotActivity.this, resultCode, data,
                            new ScreenshotCapture.ScreenshotCallback() {
                                @Override
                                public void onCaptured(Bitmap bitmap) {
                                    // The bitmap is stored before the permission request on
                                    // purpose, because the permission result handler saves
                                    // whatever capturedBitmap holds.
                                    if (hasStoragePermission()) {
                                        capturedBitmap = bitmap;
                                        saveScreenshot(bitmap);
                                    } else {
                                        capturedBitmap = bitmap;
                                        requestStoragePermission();
                                    }
                                }
                            });
                }
            }, 200);
        } else {
            // On refusal the task finishes and "switchOn,true" is still sent, matching the final
            // announcement of the success path.
            Toast.makeText(this, "Please allow permission to save screenshot.",
                    Toast.LENGTH_SHORT).show();
            finishAndRemoveTask();
            announceState("switchOn,true");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty full-screen FrameLayout is the only content; the screen shows nothing of its
        // own.
        contentLayout = new FrameLayout(this);
        setContentView(contentLayout,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // This announcement pairs with the "switchOn,true" sent when the flow ends, whether it
        // succeeds or is refused.
        announceState("switchOn,false");
        requestCapture();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 2) {
            // The save runs whatever the grant result; saveScreenshot checks the permission again
            // and shows the failure toast if it was denied.
            saveScreenshot(capturedBitmap);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
