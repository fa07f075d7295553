// Stand-in content server of the e-paper reader (its P4P platform): the app-id registry behind the app data's
// getAppIdUrl, registerDeviceUrl, unregisterDeviceUrl, resetAppIdUrl and setResetFlagUrl (as the reader's
// UserIdPolicy and UnregisterAllOthersTask call them).
package stubs.contentserver;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * An app id is the platform's account of a reader installation; devices (udids) are registered to one app id
 * each, and an SSO login names the app id of its account. The registry starts from the data folder's
 * {@code registry.json} and lives in memory while the server runs:
 * <pre>
 * { "nextAppId": 500001,
 *   "apps":    [ { "appId": "400001", "payments": [ ... ], "access": [ groupId, ... ] | "*" } ],
 *   "devices": [ { "udid": "...", "appId": "400001" } ],
 *   "sso":     [ { "p4pssoId": "...", "token": "...", "appId": "400001" } ] }
 * </pre>
 * "access" names the groups whose zips a secure download of that app id may fetch.
 */
final class AppIdRegistry {

    private static final class Device {
        String appId;
        boolean reset;
    }

    private static final class AppEntry {
        Object payments = new ArrayList<>();
        Object access = new ArrayList<>();
    }

    private static final class Sso {
        String token;
        String appId;
    }

    private final Map<String, AppEntry> mApps = new HashMap<>();
    private final Map<String, Device> mDevices = new HashMap<>();
    private final Map<String, Sso> mSso = new HashMap<>();
    private long mNextAppId = 500001;

    AppIdRegistry(File seed) throws IOException {
        if (!seed.isFile())
            return;
        Map<String, Object> j = Json.parseObject(seed);
        if (j.get("nextAppId") instanceof Number)
            mNextAppId = ((Number) j.get("nextAppId")).longValue();
        for (Map<String, Object> a : list(j.get("apps"))) {
            AppEntry e = new AppEntry();
            if (a.containsKey("payments"))
                e.payments = a.get("payments");
            if (a.containsKey("access"))
                e.access = a.get("access");
            mApps.put(String.valueOf(a.get("appId")), e);
        }
        for (Map<String, Object> d : list(j.get("devices"))) {
            Device dev = new Device();
            dev.appId = String.valueOf(d.get("appId"));
            mDevices.put(String.valueOf(d.get("udid")), dev);
        }
        for (Map<String, Object> s : list(j.get("sso"))) {
            Sso sso = new Sso();
            sso.token = (String) s.get("token");
            sso.appId = String.valueOf(s.get("appId"));
            mSso.put(String.valueOf(s.get("p4pssoId")), sso);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : Collections.<Map<String, Object>>emptyList();
    }

    private String newAppId() {
        String id;
        do {
            id = Long.toString(mNextAppId++);
        } while (mApps.containsKey(id));
        mApps.put(id, new AppEntry());
        return id;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        return f.format(new Date());
    }

    private static Map<String, Object> error(String msg) {
        return Json.obj("status", "error", "error", msg);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * getAppIdUrl?udid&[p4pssoId]&[old_udid]&push_enabled: the app id of the device (a new one for a device never
     * seen), of its SSO account when the SSO id is known, "reset":1 once when another device of its former app id
     * unregistered all others.
     */
    synchronized Map<String, Object> getAppId(String udid, String ssoId, String oldUdid) {
        if (empty(udid))
            return error("udid missing");
        Device dev = mDevices.get(udid);
        if (dev == null && !empty(oldUdid) && mDevices.containsKey(oldUdid)) {
            dev = mDevices.remove(oldUdid);
            mDevices.put(udid, dev);
        }
        boolean isNew = false;
        if (dev == null) {
            dev = new Device();
            dev.appId = newAppId();
            mDevices.put(udid, dev);
            isNew = true;
        }
        Sso sso = empty(ssoId) ? null : mSso.get(ssoId);
        if (sso != null && !sso.appId.equals(dev.appId)) {
            dev.appId = sso.appId;
            dev.reset = false;
        }
        Map<String, Object> r = Json.obj("status", "ok", "appId", dev.appId);
        if (sso != null) {
            r.put("p4pssoId", ssoId);
            r.put("ssoToken", sso.token);
        }
        r.put("new", isNew ? 1 : 0);
        r.put("reset", dev.reset ? 1 : 0);
        r.put("currentDate", now());
        return r;
    }

    /** setResetFlagUrl (udid among the standard parameters): the device has taken note of its reset. */
    synchronized Map<String, Object> setResetFlag(String udid) {
        Device dev = empty(udid) ? null : mDevices.get(udid);
        if (dev == null)
            return error("unknown udid");
        dev.reset = false;
        return Json.obj("status", "ok");
    }

    /** registerDeviceUrl?udid&appId: the device joins an existing app id (and gets its payments). */
    synchronized Map<String, Object> register(String udid, String appId) {
        if (empty(udid) || empty(appId))
            return error("udid and appId required");
        AppEntry app = mApps.get(appId);
        if (app == null)
            return error("unknown appId");
        Device dev = mDevices.get(udid);
        if (dev == null) {
            dev = new Device();
            mDevices.put(udid, dev);
        }
        dev.appId = appId;
        dev.reset = false;
        return Json.obj("status", "ok", "payments", app.payments);
    }

    /** unregisterDeviceUrl?udid&appId: the device leaves its app id; its next getAppId gives it a new one. */
    synchronized Map<String, Object> unregister(String udid, String appId) {
        Device dev = empty(udid) ? null : mDevices.get(udid);
        if (dev == null || !dev.appId.equals(appId))
            return error("device not registered to appId");
        mDevices.remove(udid);
        return Json.obj("status", "ok");
    }

    /**
     * resetAppIdUrl?udid&appId ("unregister all others"): every other device of the app id gets an app id of its
     * own and is told so ("reset") at its next getAppId.
     */
    synchronized Map<String, Object> unregisterAllOthers(String udid, String appId) {
        Device dev = empty(udid) ? null : mDevices.get(udid);
        if (dev == null || !dev.appId.equals(appId))
            return error("device not registered to appId");
        for (Map.Entry<String, Device> e : mDevices.entrySet()) {
            if (!e.getKey().equals(udid) && e.getValue().appId.equals(appId)) {
                e.getValue().appId = newAppId();
                e.getValue().reset = true;
            }
        }
        return Json.obj("status", "ok");
    }

    /** Whether the device is registered to the app id. */
    synchronized boolean isRegistered(String udid, String appId) {
        Device dev = empty(udid) ? null : mDevices.get(udid);
        return dev != null && dev.appId.equals(appId);
    }

    /** Whether the device is registered to the app id and the app id's "access" names the group. */
    synchronized boolean hasAccess(String udid, String appId, int groupId) {
        if (!isRegistered(udid, appId))
            return false;
        AppEntry app = mApps.get(appId);
        if (app == null)
            return false;
        if ("*".equals(app.access))
            return true;
        if (app.access instanceof List)
            for (Object o : (List<?>) app.access)
                if (o instanceof Number && ((Number) o).intValue() == groupId)
                    return true;
        return false;
    }

    /** The app id a device is registered to, or null. */
    synchronized String appIdOf(String udid) {
        Device dev = mDevices.get(udid);
        return dev == null ? null : dev.appId;
    }
}
