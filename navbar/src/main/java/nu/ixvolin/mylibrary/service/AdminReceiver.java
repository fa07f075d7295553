package nu.ixvolin.mylibrary.service;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin component of the app (policy force-lock, see xml/device_admin.xml). Below Android 9
 * the lock screen action locks through DevicePolicyManager while this admin is active; the
 * uninstall item removes it again. It needs no callbacks of its own.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
