/*
 * Runs one screenshot flow and then removes its own task. onCreate asks the system for screen
 * capture consent. When consent is given, onActivityResult moves the task back and, after 200 ms,
 * starts ScreenCapturer with the real display size. The captured bitmap is kept in
 * screenshotBitmap and saved at once if write-storage permission is held; otherwise permission is
 * requested, and onRequestPermissionsResult saves it afterwards. saveScreenshot writes a
 * timestamped PNG under Pictures/NavigationBar, shows a toast, and finishes through finishCapture,
 * which posts a notification that opens the file via a FileProvider uri.
 */
package nu.ixvolin.mylibrary.screenshot;

import android.Manifest;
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

import appsupport.CrashReporter;
import appsupport.ResourceIdsB;
import appsupport.StringIds;

public class TakeScreenshotActivity extends AppCompatActivity {

    /**
     * Keeps the last captured bitmap so it survives the permission round trip and can serve as the
     * notification's large icon.
     */
    private Bitmap screenshotBitmap = null;
    /**
     * Set in onCreate; finishCapture posts a notification only when this is non-null.
     */
    private ViewGroup rootLayout = null;
    /**
     * Both are requested together under request code 2, though hasStoragePermission checks only
     * the write permission.
     */
    private static final String[] PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Sends the given text as an accessibility announcement. Does nothing when the service is
     * missing or accessibility is off. Called with one text when the flow starts and another when
     * it ends.
     */
    private void announceAccessibilityEvent(String text){

        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

        if (am == null || !am.isEnabled()) {
            return;
        }

        AccessibilityEvent e = AccessibilityEvent.obtain();
        e.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        e.setContentDescription(text);

        e.setClassName(getClass().getName());
        e.setPackageName(getPackageName());

        am.sendAccessibilityEvent(e);

    }

    // Keeps request for image capture from screen
    private void requestScreenCapture() {
        // onActivityResult does not check request code 1. Without the projection service, the
        // activity finishes at once with nothing captured.
        final MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        if (mediaProjectionManager != null)
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 1);
        else
            finishCapture(null);
    }

    // Keeps request for storage permission
    private void requestStoragePermission() {
        // The answer arrives in onRequestPermissionsResult under request code 2.
        if (!hasStoragePermission()) {
            ActivityCompat.requestPermissions(this,
                    PERMISSIONS,
                    2);
        }
    }

    // Finishes the capture process
    private void finishCapture(Uri uri) {
        // A notification is shown only after a bitmap was captured. showSavedNotification also
        // skips it when uri is null, which is the case whenever saving failed.
        if (screenshotBitmap != null && rootLayout != null) {
            showSavedNotification(this, uri);
        }

        // Finishes the activity and removes its task from the recent tasks list.
        finishAndRemoveTask();
    }

    // Scales bitmap for notification icon
    private Bitmap scaleBitmapForIcon(Bitmap bitmap) {
        // Any exception or error while reading the dimension or scaling gives null, and the
        // notification is still built without failing.
        try {
            int notificationIconSize = getResources().getDimensionPixelSize(ResourceIdsB.notificationIconSize);
            return Bitmap.createScaledBitmap(bitmap, notificationIconSize, notificationIconSize, false);
        } catch (Exception | Error e) {
            return null;
        }
    }

    private boolean hasStoragePermission() {
        // This single write-permission check gates both the capture callback and saveScreenshot.
        return ContextCompat
                .checkSelfPermission(
                    this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED;
    }

    // Notification for screenshot capture
    private void showSavedNotification(Context context, Uri uri) {

        if (context == null || uri == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        String packageName = context.getPackageName();

        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists with the same values does nothing, so calling this on every screenshot is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(packageName + ".two",getApplicationInfo().packageName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(true);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // The small icon is looked up by name at run time. If the drawable is not found, the id is
        // 0 and no notification is posted.
        int smallIconResId = context.getResources().getIdentifier("baseline_photo_white_24", "drawable", packageName);

        if (smallIconResId != 0) {

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, packageName + ".two")
                            .setOngoing(false)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_LOW)
                            .setLargeIcon(scaleBitmapForIcon(screenshotBitmap))
                            .setSmallIcon(smallIconResId)
                            .setContentTitle(context.getString(StringIds.screenshotSavedTitle))
                            .setContentText(context.getString(StringIds.screenshotSavedText));

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "image/png");

            // FLAG_IMMUTABLE is used only from M on, hence the version check; ONE_SHOT lets the
            // intent be sent only once.
            int pflag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT : PendingIntent.FLAG_ONE_SHOT;
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 5, intent, pflag);

            notificationBuilder.setContentIntent(pendingIntent);

            if (pendingIntent != null) {
                notificationBuilder.setContentIntent(pendingIntent);
            }

            Notification notification = notificationBuilder.build();

            if (notificationManager != null) {
                // The fixed id 777 makes each new screenshot notification replace the previous
                // one.
                notificationManager.notify(777, notification);
            }
        }

    }

    // Saves screenshot to the public Pictures folder
    private void saveScreenshot(Bitmap bitmap) {

        // written stays false when permission or the bitmap is missing, which leads to the failure
        // toast.
        boolean written = false;
        Uri uri = null;
        File pictures = null;

        if (hasStoragePermission() && bitmap != null) {

            pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // From here on, written records whether each step succeeded; a delete or mkdir that
            // returns false stops the chain.
            written = true;

            // A plain file sitting at the Pictures path is deleted so the directory can be created
            // in its place.
            if (pictures.exists() && !pictures.isDirectory()) {
                written = pictures.delete();
            }

            if (written && !pictures.exists()) {
                written = pictures.mkdir();
            }

            if (written) {
                // Repeats the same delete-then-create checks for the NavigationBar subfolder.
                pictures = new File(pictures, "NavigationBar");

                if (pictures.exists() && !pictures.isDirectory()) {
                    written = pictures.delete();
                }

                if (written && !pictures.exists()) {
                    written = pictures.mkdir();
                }
            }

            if (written) {
                Date now = Calendar.getInstance().getTime();
                // Locale.US keeps the digits ASCII. Two captures in the same second get the same
                // name, and the later one overwrites the earlier.
                final String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now);
                String fileName = "Screenshot_" + timestamp + ".png";

                File file = new File(pictures, fileName);

                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value 90 has no effect; written takes the
                    // result of compress.
                    written = bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);

                    Uri fileUri = Uri.fromFile(file);

                    // Asks the media scanner to index the new file by its file uri.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));

                    // The authority is the package name plus ".provider". Only a successful
                    // compress yields a uri, and that uri is what the notification opens.
                    uri = written ? FileProvider.getUriForFile(
                            this,
                            getApplicationInfo().packageName + ".provider",
                            file) : null;

                } catch (Exception e) {
                    // Any failure while writing or building the uri is recorded and treated as not
                    // saved.
                    CrashReporter.recordException(e);
                    uri = null;
                    written = false;
                }
            }

        }

        // show toast for feedback
        if (written) {
            Toast.makeText(this, "Screenshot Captured!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Screenshot can't be saved!", Toast.LENGTH_SHORT).show();
        }

        // The closing announcement is sent after the activity has started finishing.
        finishCapture(uri);
        announceAccessibilityEvent("switchOn,true");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Every request code takes the same path; only RESULT_OK starts a capture.
        boolean capture = resultCode == Activity.RESULT_OK;
        if (capture) {
            // move this task to the background before capturing
            moveTaskToBack(false);

            // Real metrics include the system bars, so the capture size matches the whole physical
            // screen rather than the app area.
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            final int screenHeight = displayMetrics.heightPixels;
            final int screenWidth = displayMetrics.widthPixels;

            // start capturing after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs after 200 ms on this thread's looper, so the capture starts after
                    // moveTaskToBack. The consent resultCode and data are passed on unchanged to
                    // obtain the projection.
                    ScreenCapturer.getInstance()
                            .setSize(screenWidth, screenHeight)
                            .start(TakeScreenshotActivity.this, resultCode, data, new ScreenCapturer.CaptureCallback() {
                                @Override
                                public void onCaptured(Bitmap bitmap) {
                                    // The bitmap is stored in both branches and may be null if
                                    // copying failed. Without permission, saving waits for
                                    // onRequestPermissionsResult.
                                    if (hasStoragePermission()) {
                                        screenshotBitmap = bitmap;
                                        saveScreenshot(bitmap);
                                    } else {
                                        screenshotBitmap = bitmap;
                                        requestStoragePermission();
                                    }

                                }
                            });
                }
            }, 200);

        } else {
            // notify user
            Toast.makeText(this, "Please allow permission to save screenshot.", Toast.LENGTH_SHORT).show();
            // Declined consent ends the flow without a capture, a saved file or a notification.
            finishAndRemoveTask();
            announceAccessibilityEvent("switchOn,true");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty, full-size frame is the only content, and a non-null rootLayout is also
        // required for the notification in finishCapture.
        rootLayout = new FrameLayout(this);
        setContentView(rootLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        announceAccessibilityEvent("switchOn,false");

        // The rest of the flow continues in onActivityResult once the user answers the consent
        // screen.
        requestScreenCapture();
    }

    // handles the storage permission result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Calls saveScreenshot whether or not permission was granted. saveScreenshot re-checks
        // permission and, when it was denied, shows the failure toast and finishes.
        if (requestCode == 2) {
            saveScreenshot(screenshotBitmap);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

}
