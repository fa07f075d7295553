/*
 * Runs one numbered device action, such as navigation, screenshots, volume and media keys, radios,
 * rotation, brightness, do-not-disturb, screen off or wake, on its own thread, driven by an
 * accessibility service. The caller builds the thread with an action code and an optional string
 * argument, then starts it, and run() checks the code against ActionCatalog before branching on
 * it. Actions that start activities, show toasts or chain delayed steps are posted to the
 * service's main looper, while settings writes and system-service calls run on this thread itself.
 * The static helpers for permission requests and System settings writes are public and can be used
 * without a thread.
 */
package app.actionpicker;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import java.net.URISyntaxException;
import java.util.List;

import appsupport.PermissionHelper;
import appsupport.StringIds;

import nu.ixvolin.mylibrary.activity.RequestPermissionActivity;
import nu.ixvolin.mylibrary.screenshot.TakeScreenshotActivity;

import nu.ixvolin.mylibrary.service.ServiceHelper;

/**
 * A one-shot worker whose run() performs exactly the action picked by actionCode, so each action
 * needs a new instance started once.
 */
public class DeviceActionThread extends Thread {

    /**
     * Used both as the Context for system services, settings and activity starts and as the target
     * of global actions and the synthetic announcement events.
     */
    private final AccessibilityService service;
    /**
     * Selects the branch in run(); negative codes are the navigation actions and codes with no
     * case fall through to default and do nothing.
     */
    private final int actionCode;
    /**
     * Null when the two-argument constructor is used; codes 17 and 24 read it as an intent URI,
     * codes 26 and 27 parse it as a rotation number, and code 28 passes it on to the permission
     * request.
     */
    private final String argument;

    /**
     * Builds a thread with no argument, which codes 17 and 24 answer with an error toast and codes
     * 26 and 27 answer by reading the current display rotation.
     */
    public DeviceActionThread(AccessibilityService service, int actionCode) {
        this.service = service;
        this.actionCode = actionCode;
        this.argument = null;
    }

    /**
     * Stores the extra string as argument for the codes that read it; for other codes it has no
     * effect on the action.
     */
    public DeviceActionThread(AccessibilityService service, int actionCode, String arguments) {
        this.service = service;
        this.actionCode = actionCode;
        this.argument = arguments;
    }

    /**
     * Builds an announcement event carrying text in its content description, tagged with this
     * thread's class name and the service's package. The callers hand it straight to
     * service.onAccessibilityEvent rather than sending it through the system, so only the
     * service's own handler sees it.
     */
    private AccessibilityEvent createAccessibilityEvent(String text) {
        AccessibilityEvent ev = AccessibilityEvent.obtain();
        ev.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        ev.setContentDescription(text);
        ev.setClassName(this.getClass().getName());
        ev.setPackageName(service.getPackageName());
        return ev;
    }

    /**
     * Opens RequestPermissionActivity with the permission, the action code and the argument as
     * extras named "permission", "action" and "uri", so the activity receives what it needs to ask
     * for the permission and knows which action it was for.
     */
    private static void launchPermissionActivity(Context context, String permission, int actionCode, String args) {
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        // The service is not an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK to start an
        // activity from such a Context; CLEAR_TASK below drops any task already holding this
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("permission", permission);
        intent.putExtra("action", actionCode);
        intent.putExtra("uri", args);
        context.startActivity(intent);
    }

    /**
     * Does nothing when the permission is already granted; otherwise posts the launch to the main
     * looper of the given context, so it can be called from this worker thread.
     */
    public static void requestPermission(final Context context, final String permission, final int actionCode, final String args) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    launchPermissionActivity(context, permission, actionCode, args);
                }
            });
        }
    }

    /**
     * Toasts must be created on a thread with a Looper, and this worker thread has none, so both
     * overloads post the toast to the service's main looper.
     */
    private void showToast(@StringRes final int stringId) {
        new Handler(service.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(service, stringId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same posting as the resource-id overload, for literal text.
     */
    private void showToast(final String text) {
        new Handler(service.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(service, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes one integer System setting only when PermissionHelper.requestWriteSettingsPermission
     * returns true; returns false both when that check fails and when putInt reports failure.
     */
    public static boolean putSystemSetting(Context context, String key, int value) {
        boolean result = false;
        if (PermissionHelper.requestWriteSettingsPermission(context, false))
            result = Settings.System.putInt(context.getContentResolver(), key, value);
        return result;
    }

    /**
     * Writes keys[i] = values[i] for each index up to the shorter array's length, after a single
     * permission check.
     */
    public static boolean putSystemSettings(Context context, String[] keys, int[] values) {
        if (PermissionHelper.requestWriteSettingsPermission(context, false)) {
            for (int i = 0; i < keys.length && i < values.length; i++) {
                // Stops at the first failed write and returns false; writes before it stay
                // applied, so a two-key call can leave only the first key changed.
                if (!Settings.System.putInt(context.getContentResolver(), keys[i], values[i])) return false;
            }
            // Also reached with empty arrays, which returns true without writing anything.
            return true;
        }
        return false;
    }

    /**
     * Runs on this thread after start(); each case either acts directly or posts work to the main
     * looper and returns at once, so run() ending does not mean a posted action has finished.
     */
    @Override
    public void run() {
        // Any code that ActionCatalog reports as exempt only shows the actionBlocked toast and
        // never reaches the switch.
        if (ActionCatalog.isExempt(actionCode)) {
            showToast(StringIds.actionBlocked);
            return;
        }

        switch (actionCode) {
            case -3: // back
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                break;

            case -2: // home
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                break;

            case -1: // recents
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                break;

            case 2: { // lock screen
                // Android 9 added the lock-screen global action; older versions need an active
                // device administrator to call lockNow, and without one only a toast explains the
                // requirement.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
                } else {
                    if (PermissionHelper.isDeviceAdminActive(service)) {
                        DevicePolicyManager dpm = (DevicePolicyManager) service.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        if (dpm != null)
                            dpm.lockNow();
                    } else {
                        showToast("Please enable device administrator to allow locking screen.");
                    }
                }
                break;
            }

            case 3: // power dialog
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
                break;

            case 4: // split screen
                // Below Android 7 the split-screen global action does not exist, so this code
                // silently does nothing there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                }
                break;

            // Screenshot. On Android 9 and later, the service is first sent "switchOn,false", the
            // screenshot runs 500 ms later, and "switchOn,true" follows 1000 ms after that, so the
            // two events bracket the capture by about 1.5 s in total.
            case 5: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    new Handler(service.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            service.onAccessibilityEvent(createAccessibilityEvent("switchOn,false"));
                            // The nested postDelayed calls fix the order of the three steps; each
                            // delay counts from when the previous step ran on the main looper.
                            new Handler(service.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT);
                                    new Handler(service.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            service.onAccessibilityEvent(createAccessibilityEvent("switchOn,true"));
                                        }
                                    }, 1 * 1000);
                                }
                            }, 500);
                        }
                    });
                } else { // legacy version
                    // Before Android 9 the capture is delegated to TakeScreenshotActivity, and a
                    // failure to start it becomes a toast.
                    new Handler(service.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Intent mediaIntent = new Intent(service, TakeScreenshotActivity.class);
                            mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                service.startActivity(mediaIntent);
                            } catch (Exception ex) {
                                Toast.makeText(service,"Your device doesn't support screenshot command.",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                break;
            } // screenshot

            case 6: { // camera
                new Handler(service.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Starts whatever camera app answers the image-capture action; with no
                        // such app, startActivity throws and the catch shows a toast instead.
                        Intent mediaIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                        mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            service.startActivity(mediaIntent);
                        } catch (Exception ex) {
                            Toast.makeText(service, "Your device doesn't support camera.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            }

            case 7: { // show volume panel
                // ADJUST_SAME with FLAG_SHOW_UI leaves the stream level unchanged and only shows
                // the volume panel.
                AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                if (null != audioManager) {
                    audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                }
                break;
            }

            case 8: {
                // From Android 10 an app can no longer switch Wi-Fi itself, so this opens the
                // system internet-connectivity panel for the user; the catch covers both Exception
                // and Error from the start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Intent panelIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                    panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        service.startActivity(panelIntent);
                    } catch (Exception | Error ex) {
                        showToast("Your device doesn't support toggle wifi.");
                    }
                } else {
                    // Before Android 10 the current state decides the direction: enabled turns off
                    // with the wifiDisabled toast, disabled turns on with wifiEnabled.
                    WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (null != wifiManager) {
                        if (wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(false);
                            showToast(StringIds.wifiDisabled);
                        } else {
                            wifiManager.setWifiEnabled(true);
                            showToast(StringIds.wifiEnabled);
                        }
                    }
                }
                break;
            } // WIFI

            case 9: {
                new Handler(service.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Starts the voice-command action; if no app handles it, the catch shows a
                        // toast.
                        final String action = "android.intent.action.VOICE_COMMAND";
                        Intent intent = new Intent(action);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            service.startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(service, "Your device doesn't support voice command.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            } // VOICE_COMMAND

            case 10: {
                new Handler(service.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        final String webIntent = "com.google.android.googlequicksearchbox.GOOGLE_SEARCH";
                        Intent intent = new Intent(webIntent);
                        // Checks that some activity resolves the search-box action before
                        // launching the generic ACTION_WEB_SEARCH; an empty result and a failed
                        // start both give the same toast.
                        List<ResolveInfo> list = service.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (list.size() > 0) {
                            intent = new Intent(Intent.ACTION_WEB_SEARCH);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                service.startActivity(intent);
                            } catch (Exception | Error ex) {
                                Toast.makeText(service, "Your device doesn't support web search.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(service, "Your device doesn't support web search.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            } // WEB_SEARCH

            case 11: // notifications
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                break;

            case 12: // quick settings
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
                break;

            case 13: {
                new Handler(service.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            service.startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(service, "Your device doesn't support dialer.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            } // DIALER

            case 14: {
                new Handler(service.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Viewing the about:blank URI lets the system pick the app that opens web
                        // content for it, usually the default browser.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("about:blank"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            service.startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(service, "Your device doesn't support web browser.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            } // BROWSER

            case 15: {
                new Handler(service.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        final String action = "android.settings.SETTINGS";
                        Intent intent = new Intent(action);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            service.startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(service, "Your device doesn't support settings.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            } // SETTINGS

            case 16: {
                new Handler(service.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Opens this app's own launcher activity by asking the package manager for
                        // the launch intent of the service's package.
                        String packageName = service.getApplicationInfo().packageName;
                        Intent intent = service.getPackageManager().getLaunchIntentForPackage(packageName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            service.startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(service, "Your device doesn't support calling activity.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            } // OPEN_ACTIVITY

            case 17:
            case 24: {
                new Handler(service.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Codes 17 and 24 share this path; only 24 checks for the phone-call
                        // permission before the start.
                        Intent intent = new Intent();
                        // A null argument means no target was stored for this action, so the user
                        // is asked to choose the application again.
                        if (null == argument) {
                            Toast.makeText(service, "error. Please choose application again.", Toast.LENGTH_SHORT).show();
                        } else if (actionCode == 24 && argument.contains(Intent.ACTION_CALL) && (ContextCompat.checkSelfPermission(service, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)) {
                            requestPermission(service, Manifest.permission.CALL_PHONE, actionCode, argument);
                        } else {
                            try {
                                // The argument is an intent in URI form; if parsing throws, the
                                // stack trace is printed and intent keeps the empty Intent made at
                                // the start of run.
                                intent = Intent.parseUri(argument, 0);
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                            // NEW_TASK is added after parsing because parseUri returns a new
                            // Intent and any flags set earlier would be lost.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                service.startActivity(intent);
                            } catch (Exception ex) {
                                Toast.makeText(service, "Your device doesn't support calling activity.", Toast.LENGTH_SHORT).show();
                            }
                        } // end of not null
                    } // end of run
                });
                break;
            } // CALL_ACTIVITY

            case 18: { // switch off, back on after 9 seconds
                new Handler(service.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Sends "switchOn,false" to the service now and "switchOn,true" 9000 ms
                        // later, both through the main looper.
                        service.onAccessibilityEvent(createAccessibilityEvent("switchOn,false"));
                        new Handler(service.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                service.onAccessibilityEvent(createAccessibilityEvent("switchOn,true"));
                            }
                        }, 9 * 1000);
                    }
                });
                break;
            }

            case 19: {
                AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                if (null != audioManager) {
                    // ADJUST_RAISE with FLAG_SHOW_UI raises the volume one step and shows the
                    // panel; code 20 does the same with ADJUST_LOWER.
                    audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                }
                break;
            } // ADJUST_VOLUME_UP

            case 20: {
                AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                if (null != audioManager) {
                    audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                }
                break;
            } // ADJUST_VOLUME_DOWN

            case 21: {
                AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                if (null != audioManager) {
                    // A down event followed by an up event makes one full key press; sending only
                    // one of them would leave the receiver with half a press.
                    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
                }
                break;
            }
            case 22: {
                AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                if (null != audioManager) {
                    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                }
                break;
            }
            case 23: {
                AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                if (null != audioManager) {
                    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                }
                break;
            }


            case 25: { // toggle auto-rotation
                try {
                    int accelerometerRotation = Settings.System.getInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
                    // Flips the setting between 0 and 1; any nonzero value counts as unlocked and
                    // is written back as 0.
                    int value = accelerometerRotation == 0 ? 1 : 0;
                    if (putSystemSetting(service, Settings.System.ACCELEROMETER_ROTATION, value)) {
                        // The toast is chosen from the old value and shown only when the write
                        // succeeded, so a denied write permission gives no toast.
                        showToast(accelerometerRotation == 0 ? "Rotation unlocked" : "Rotation locked");
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }

            case 26:
            case 27: { // lock orientation, switching away from the current one
                // -1 marks that no rotation was found, either because no WindowManager or display
                // was returned.
                int orientation = -1;
                if (null == argument) {
                    WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
                    if (null != wm) {
                        Display display = wm.getDefaultDisplay();
                        if (null != display) orientation = display.getRotation();
                    }
                } else {
                    // A supplied argument overrides the display reading and must be a whole number
                    // in the same range as Surface rotations, 0 to 3.
                    orientation = Integer.parseInt(argument);
                }

                if (orientation == -1) {
                    showToast("Cannot detect current rotation. Please try again.");
                } else {
                    // Chooses the lock away from the current rotation: from ROTATION_90 or
                    // ROTATION_270 (1 or 3) it locks ROTATION_0, from ROTATION_0 or ROTATION_180
                    // (0 or 2) code 26 locks ROTATION_90 and code 27 keeps ROTATION_270.
                    int lockValue = Surface.ROTATION_270;
                    if (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) {
                        lockValue = Surface.ROTATION_0;
                    } else if (actionCode == 26) {
                        lockValue = Surface.ROTATION_90;
                    }

                    // Auto-rotation is turned off in the same call as USER_ROTATION is written, so
                    // the chosen rotation is not overridden by the sensor; both must succeed for a
                    // toast.
                    if (putSystemSettings(service,
                            new String[]{Settings.System.ACCELEROMETER_ROTATION, Settings.System.USER_ROTATION},
                            new int[]{0, lockValue})) {
                        // Every lock value except ROTATION_0 is a landscape rotation, so
                        // ROTATION_90 and ROTATION_270 both report landscape.
                        if (lockValue == Surface.ROTATION_0)
                            showToast("Portrait locked");
                        else
                            showToast("Landscape locked");
                    }
                }
                break;
            }
            case 28: {
                // From Android 12 toggling the adapter needs the BLUETOOTH_CONNECT runtime
                // permission; without it only the permission activity is opened and the adapter is
                // left alone.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (ContextCompat.checkSelfPermission(service, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                    requestPermission(service, Manifest.permission.BLUETOOTH_CONNECT, actionCode, argument);
                } else {
                    BluetoothManager bluetoothManager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
                    if (null != bluetoothManager) {
                        BluetoothAdapter adapter = bluetoothManager.getAdapter();
                        if (null != adapter) {
                            // The toast is shown right after enable or disable is called, without
                            // checking those calls' return values.
                            if (adapter.isEnabled()) {
                                adapter.disable();
                                showToast(StringIds.bluetoothDisabled);
                            } else {
                                adapter.enable();
                                showToast(StringIds.bluetoothEnabled);
                            }
                        } else {
                            showToast("no bluetooth detected");
                        }
                    } else {
                        showToast("no bluetooth detected.");
                    }
                }
                break;
            } // BLUETOOTH

            case 29: { // toggle auto/manual brightness
                try {
                    int autoBrightness = Settings.System.getInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                    // Only the automatic mode switches to manual; any other stored mode value is
                    // switched to automatic.
                    int value = autoBrightness == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ? Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL : Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
                    if (putSystemSetting(service, Settings.System.SCREEN_BRIGHTNESS_MODE, value)) {
                        showToast(autoBrightness == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ? "Manual brightness" : "Auto brightness");
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }

            case 30:
            case 31:
            case 39:
            case 40: { // step brightness up (30, 39) or down (31, 40)
                // Steps are on the 0 to 255 System brightness scale: codes 30 and 31 move by 15,
                // codes 39 and 40 by 70.
                int stepUpDown = 15; // 5%
                if (actionCode == 39 || actionCode == 40)
                    stepUpDown = 70; // ~30%
                try {
                    int curBrightnessValue = Settings.System.getInt(
                            service.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS);

                    int brightness;
                    // Codes 30 and 39 raise, codes 31 and 40 lower, and the result is clamped to 0
                    // to 255; for example 250 + 15 = 265 becomes 255, and 10 - 70 = -60 becomes 0.
                    if (actionCode == 30 || actionCode == 39) {
                        brightness = curBrightnessValue + stepUpDown;
                        if (brightness > 255) brightness = 255;
                    } else {
                        brightness = curBrightnessValue - stepUpDown;
                        if (brightness < 0) brightness = 0;
                    }

                    // In automatic mode the manual brightness value is not the one shown, so the
                    // mode is forced to manual before the new value is written.
                    int autoBrightness = Settings.System.getInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                    if (autoBrightness != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                        putSystemSetting(service, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL); // Manual Mode

                    // The return value is ignored, so a denied write permission leaves brightness
                    // unchanged without a toast.
                    putSystemSetting(service, Settings.System.SCREEN_BRIGHTNESS, brightness);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }

            case 32: { // toggle do not disturb
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The filter is changed only when PermissionHelper.requestDndAccess returns
                    // true for this notification manager.
                    if (PermissionHelper.requestDndAccess(service, notificationManager, false)) {
                        // Switches between INTERRUPTION_FILTER_ALL and
                        // INTERRUPTION_FILTER_PRIORITY; any filter other than ALL, such as NONE or
                        // ALARMS, goes back to ALL.
                        int value = notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL ? NotificationManager.INTERRUPTION_FILTER_PRIORITY : NotificationManager.INTERRUPTION_FILTER_ALL;
                        notificationManager.setInterruptionFilter(value);
                    }
                } else {
                    showToast("DND only support Android 6.0+");
                }
                break;
            }

            case 33:
            case 43: {
                // Codes 33 and 43 both hand the service to the shared ServiceHelper instance's
                // turnScreenOff.
                ServiceHelper.getInstance().turnScreenOff(service);
                break;
            }

            case 34:
            case 35:
            case 36:
            case 37:
            case 38: { // fixed brightness levels
                try {
                    // Maps the code to a fixed brightness on the 0 to 255 scale: 34 gives 0, 35
                    // gives 64, 36 gives 128, 37 gives 192 and 38 gives 255.
                    int value = 0;
                    if (actionCode == 38) value = 255;
                    else if (actionCode == 37) value = 192;
                    else if (actionCode == 36) value = 128;
                    else if (actionCode == 35) value = 64;

                    // As with the step actions, automatic mode is switched to manual first so the
                    // written value takes effect.
                    int autoBrightness = Settings.System.getInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);

                    if (autoBrightness != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                        putSystemSetting(service, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL); // Manual Mode

                    putSystemSetting(service, Settings.System.SCREEN_BRIGHTNESS, value);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }

            case 42: { // wake the screen
                PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and
                // ON_AFTER_RELEASE resets the user-activity timer on release, so the screen does
                // not go dark again at once.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "AppName:WakeLock");
                // The timeout releases the lock by itself after 1000 ms, so no explicit release
                // call is needed.
                wakeLock.acquire(1 * 1000);
                break;
            }

            // Codes with no case, such as 0, 1 and 41, end here with no effect and no toast.
            default:
                break;
        } // end of switch
    }
}
