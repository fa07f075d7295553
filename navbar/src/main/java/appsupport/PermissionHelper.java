/*
 * Checks and requests special Android access: an accessibility service, write-settings, Do Not
 * Disturb policy access, and device admin status. Each request method returns true when access is
 * already held; otherwise it shows an in-app dialog or posts a toast plus a Settings intent to the
 * main thread, then returns false, so callers learn of a grant only on a later call. The
 * accessibility path chains two dialogs: AccessibilityDialog's dismiss listener opens a
 * PermissionDialog when that dialog recorded a settings request. Failures to launch Settings
 * produce a fallback toast, and accessibility lookup errors go to CrashReporter.
 */
package appsupport;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import java.util.List;

import nu.ixvolin.mylibrary.service.AdminReceiver;

import dialogs.AccessibilityDialog;
import dialogs.PermissionDialog;

public abstract class PermissionHelper {

    /**
     * Returns true without any UI if a service whose ID starts with serviceId is enabled. With
     * useDialog set and requestCode -1, nothing is shown and false is returned.
     */
    public static boolean requestAccessibilityService(Context context, String serviceId, String serviceClassName, int requestCode, boolean useDialog) {
        boolean enabled = isAccessibilityServiceEnabled(context, serviceId);
        if (enabled) {
            return true;
        }
        if (useDialog) {
            if (requestCode != -1) {
                // When canShowDialog returns false, the AccessibilityDialog is shown and its
                // dismissal may lead to the PermissionDialog; otherwise the PermissionDialog is
                // shown directly. The cast requires an Activity context on this branch.
                if (!AccessibilityDialog.canShowDialog(context)) {
                    AccessibilityDialog dialog = new AccessibilityDialog((Activity) context, requestCode, true);
                    dialog.setOnDismissListener(dialogInterface -> openAccessibilitySettingsOnDismiss(dialog, context, serviceClassName, dialogInterface));
                    dialog.show();
                } else {
                    PermissionDialog permissionDialog = new PermissionDialog(context, "Please enable accessibility service for this action.", Settings.ACTION_ACCESSIBILITY_SETTINGS, false, serviceClassName);
                    permissionDialog.showDialog();
                }
            }
        } else {
            // Posting to the main looper lets this branch be called from a background thread while
            // the toast and startActivity run on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Please enable accessibility service for this action.", Toast.LENGTH_SHORT).show();
                    try {
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        // NEW_TASK allows starting Settings from a non-Activity context such as a
                        // service or application context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (serviceClassName != null) {
                            final Bundle bundle = new Bundle();
                            // Builds "package/class", e.g. "com.example/MyService", and passes it
                            // both as a direct extra and inside the show-fragment-args bundle.
                            final String showArgs = context.getPackageName() + "/" + serviceClassName;
                            bundle.putString(":settings:fragment_args_key", showArgs);

                            intent.putExtra(":settings:fragment_args_key", showArgs);
                            intent.putExtra(":settings:show_fragment_args", bundle);
                        }
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "Can't open accessibility service settings, please set enable it manually in Android Settings", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        return false;
    }

    public static boolean requestWriteSettingsPermission(Context context, boolean useDialog) {
        // Below API 23 this is treated as already granted, and canWrite is only reached on API 23
        // and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)) {
            return true;
        }
        if (useDialog) {
            PermissionDialog permissionDialog = new PermissionDialog(context, "Please allow this app to modify system settings.", Settings.ACTION_MANAGE_WRITE_SETTINGS, true);
            permissionDialog.showDialog();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Please allow permission for this action.", Toast.LENGTH_SHORT).show();
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // The package URI points the write-settings screen at this app's own
                        // entry.
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "Can't open permission settings, please set permission manually in Android Settings", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        return false;
    }

    public static boolean requestDndAccess(Context context, NotificationManager notificationManager, boolean useDialog) {
        // Notification policy access needs API 23, so older devices get a toast and false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "DND support Android 6.0+ only", Toast.LENGTH_SHORT).show();
                }
            });
            return false;

        } else {
            // A null manager is looked up from the context, so callers may pass null.
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                if (useDialog) {
                    PermissionDialog permissionDialog = new PermissionDialog(context, "Please allow this app to access Do Not Disturb.", Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, false);
                    permissionDialog.showDialog();
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Please allow permission for this action.", Toast.LENGTH_SHORT).show();
                            try {
                                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(context, "Can't open permission settings, please set permission manually in Android Settings", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Returns true on API 28 and above without querying DevicePolicyManager; below that, true only
     * when AdminReceiver is an active admin. A null context or missing service yields false.
     */
    public static boolean isDeviceAdminActive(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return true;
        }
        if (context == null) {
            return false;
        }
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager == null) {
            return false;
        }
        ComponentName componentName = new ComponentName(context, AdminReceiver.class);
        return devicePolicyManager.isAdminActive(componentName);
    }

    /**
     * Matches by prefix across enabled services of every feedback type, so a serviceId that
     * prefixes several enabled IDs matches any of them.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, String serviceId) {
        try {
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager != null) {
                List<AccessibilityServiceInfo> list = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
                if (list != null && list.size() > 0) {
                    for (AccessibilityServiceInfo serviceInfo : list) {
                        if (serviceInfo != null && serviceInfo.getId().startsWith(serviceId)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On any exception the same lookup is retried with the application context; only a
            // failure of that retry is reported, and false is returned.
            try {
                AccessibilityManager accessibilityManager = (AccessibilityManager) context.getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                if (accessibilityManager != null) {
                    List<AccessibilityServiceInfo> list = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
                    if (list != null && list.size() > 0) {
                        for (AccessibilityServiceInfo serviceInfo : list) {
                            if (serviceInfo != null && serviceInfo.getId().startsWith(serviceId)) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e1) {
                CrashReporter.recordException(e1);
            }
        }
        return false;
    }

    /**
     * settingsRequested is read after the AccessibilityDialog is dismissed, so the follow-up
     * PermissionDialog appears only when that dialog set the flag.
     */
    private static void openAccessibilitySettingsOnDismiss(AccessibilityDialog accessibilityDialog, Context context, String serviceClassName, DialogInterface dialogInterface) {
        if (accessibilityDialog.settingsRequested) {
            PermissionDialog permissionDialog = new PermissionDialog(context, "Please enable accessibility service for this action.", Settings.ACTION_ACCESSIBILITY_SETTINGS, false, serviceClassName);
            permissionDialog.showDialog();
        }
    }
}
