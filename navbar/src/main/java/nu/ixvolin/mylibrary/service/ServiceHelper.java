package nu.ixvolin.mylibrary.service;

import android.accessibilityservice.AccessibilityService;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import appsupport.PermissionHelper;

/**
 * Screen-off helper for the accessibility service (actions 33 and 43).
 */
public class ServiceHelper {
    private static ServiceHelper instance;

    private ServiceHelper() {
    }

    public static ServiceHelper getInstance() {
        if (instance == null) {
            instance = new ServiceHelper();
        }
        return instance;
    }

    /**
     * Turns the screen off. From Android 9 the service's global lock action does it; before that
     * it needs the device admin, and without an active admin nothing happens.
     */
    public void turnScreenOff(AccessibilityService service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
        } else if (PermissionHelper.isDeviceAdminActive(service)) {
            DevicePolicyManager dpm = (DevicePolicyManager) service.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm != null) dpm.lockNow();
        }
    }
}
