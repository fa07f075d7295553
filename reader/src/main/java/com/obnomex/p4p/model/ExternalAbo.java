/*
 * Base for external subscription logins that also act as document access filters. check() runs the
 * subclass's performCheck with retries. It then records the valid or failed time in an encrypted
 * per-id state file, or, on INVALID, deletes that file and unregisters the subscription from the
 * access policy. isValid allows a grace period: a subscription is valid within the check interval,
 * and then for a further span counted from the first recorded failure. save and load write two
 * timestamps and then the subclass's own data. A static helper posts device and status details to
 * the server.
 */
package com.obnomex.p4p.model;

import android.os.Build;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.access.DocAccessFilter;
import com.obnomex.util.FilesUtil;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public abstract class ExternalAbo implements DocAccessFilter {

    public static final String TAG = "ExtAbo";

    /**
     * The state file is this prefix plus the id in the base data directory, so each id owns one
     * file.
     */
    private static final String STATE_FILE_PREFFIX = "extabo-";

    protected Date mValidCheckDate = null;
    protected Date mFailedCheckDate = null;
    private int mId;
    private boolean mIsNew;
    /**
     * True for a new subscription until its first tracked login. Until then automatic logouts are
     * not tracked, and the first login is reported as manual.
     */
    private boolean mTrackNewManualLoginEvent;

    protected String mLastCheckErrorMessage = null;

    public static final boolean EXTERNAL_ABO_ACCELERATE = false;

    public ExternalAbo(int id, boolean isNew) {
        // Ids must be non-negative because they name the state file.
        if (id < 0) {
            throw new IllegalArgumentException("supplied id must be >= 0!");
        }
        mId = id;
        mIsNew = isNew;
        mTrackNewManualLoginEvent = isNew;
    }

    public static enum EXT_ABO_STATUS {
        VALID, INVALID, FAILED_TO_CHECK
    }

    private File getAboSaveFile() {
        return new File(App.get().getStoragePolicy().getBaseDataDir(), STATE_FILE_PREFFIX + mId);
    }

    /**
     * Returns false when app state, parameters or the server URL are missing, or when anything
     * throws. Otherwise it returns whether the synchronous POST succeeded, so the calling thread
     * blocks on the network.
     */
    public static boolean reportAboStatusToP4P(int[] pdfPlaceIds, String aboType, boolean status) {

        try {

            if (App.get().getState() == null
                    || App.get().getState().getP4PAppData() == null
                    || App.get().getState().getP4PAppData().getParameters() == null) {
                return false;
            }

            String aboUrl = App.get().getState().getP4PAppData().getExternalAboServerUrl();

            if (aboUrl == null || aboUrl.length() == 0) {
                return false;
            }

            String udid = App.get().p4pInstanceParams().getUDID();
            String appId = App.get().p4pInstanceParams().getAPPID();
            String version = App.get().getAppConsts().APP_VERSION();
            String os = "Android-" + App.get().p4pInstanceParams().getOsVersion();
            // The os field is capped at 16 characters.
            os = os.length() > 16 ? os.substring(0, 16) : os;

            int[] dpDisplaySize = App.get().p4pInstanceParams().getDisplaySizeDp();
            // The device field is capped at 32 characters, and the display part is always kept in
            // full. For example, ";360x640;2" is 10 characters, which leaves 22 for model and
            // manufacturer.
            String displayInfo = ";" + dpDisplaySize[0] + "x" + dpDisplaySize[1] + ";" + dpDisplaySize[2];
            int maxDeviceFromServerSide = 32 - displayInfo.length();

            String deviceInfo = Build.MODEL;
            // Example: a 7-character model with that display part gives 17 characters, so
            // freeSpace is 15. A 6-character manufacturer fits whole, giving 6+1+17=24.
            if (deviceInfo.length() < maxDeviceFromServerSide) {
                String tempDeviceInfo = deviceInfo + displayInfo;
                int freeSpace = 32 - tempDeviceInfo.length();
                if (freeSpace > Build.MANUFACTURER.length()) {
                    deviceInfo = Build.MANUFACTURER + ";" + tempDeviceInfo;
                } else if (freeSpace > 3) {
                    // The manufacturer is cut to freeSpace-1 characters so that, with the ";", the
                    // total is exactly 32. For example, freeSpace 5 keeps 4 characters.
                    deviceInfo = Build.MANUFACTURER.substring(0, freeSpace - 1) + ";" + tempDeviceInfo;
                } else {
                    // With 3 or fewer characters free, the manufacturer is left out.
                    deviceInfo = tempDeviceInfo;
                }
            } else {
                // A model at or over the limit is cut to fill exactly 32 characters with the
                // display part, and the manufacturer is dropped.
                deviceInfo = deviceInfo.substring(0, maxDeviceFromServerSide) + displayInfo;
            }

            String language = App.get().getLocalizationPolicy().getCurrentDeviceLangCode();
            String country = App.get().getLocalizationPolicy().getCurrentDeviceCountryCode();
            String applicationId = App.get().getAppConsts().APPLICATION_ID();

            HashMap<String, String> vars = new HashMap<String, String>();
            vars.put("udid", udid);
            vars.put("country", country);
            vars.put("language", language);
            vars.put("device", deviceInfo);
            vars.put("os", os);
            vars.put("app", version);
            vars.put("application_id", applicationId);
            vars.put("sys", App.get().p4pInstanceParams().getOsType());

            if (appId != null) {
                vars.put("appid", appId);
            }

            JSONArray gIds = new JSONArray();
            for (int i = 0; i < pdfPlaceIds.length; i++) {
                int pdfPlaceId = pdfPlaceIds[i];
                gIds.put(pdfPlaceId);
            }
            // Group ids are sent as JSON array text, for example "[12,34]".
            vars.put("pdf_place_id", gIds.toString());

            if (aboType != null) {
                // The subscription type is capped at 12 characters.
                aboType = aboType.length() > 12 ? aboType.substring(0, 12) : aboType;
                vars.put("abotype", aboType);
            }

            vars.put("status", status ? "1" : "0");

            return App.get().p4pHttp().p4pPOST(aboUrl).postParams(vars).execSync().success();

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    /**
     * Runs at most getFailedToCheckMaxRetryCount attempts, 3 by default. It sleeps
     * getFailedToCheckRetryIntervalMillis after every FAILED_TO_CHECK result, the last one
     * included, so by default it can block for about 15 s plus the checks themselves.
     */
    public EXT_ABO_STATUS check() {

        mLastCheckErrorMessage = null;

        EXT_ABO_STATUS status = EXT_ABO_STATUS.FAILED_TO_CHECK;

        int checksCount = 0;
        while (checksCount < getFailedToCheckMaxRetryCount()) {
            checksCount++;

            try {
                // A throwing performCheck leaves status at FAILED_TO_CHECK, so an exception counts
                // as a failed attempt.
                status = performCheck();
            } catch (Throwable t) {

            }

            if (status == EXT_ABO_STATUS.FAILED_TO_CHECK) {
                try {
                    Thread.sleep(getFailedToCheckRetryIntervalMillis());
                } catch (Throwable t) {

                }
            } else {
                break;
            }
        }

        switch (status) {

            case FAILED_TO_CHECK:

                // The failure time is recorded only once and only after an earlier success. The
                // grace window therefore counts from the first failure, not the latest one.
                if (mValidCheckDate != null && mFailedCheckDate == null) {
                    mFailedCheckDate = currTime();
                    save();
                }

                break;

            case INVALID:
                // Deletes the state file and unregisters this subscription; the in-memory dates
                // are left unchanged.
                remove();

                trackAutomaticLogout();

                break;

            case VALID:
                // A success clears any pending failure, so the grace window starts again at the
                // next failure.
                mValidCheckDate = currTime();
                mFailedCheckDate = null;
                save();

                trackLogin();

                break;
        }

        return status;

    }

    protected Date currTime() {
        return App.get().currDate();
    }

    public int getId() {
        return mId;
    }

    public String getLastCheckErrorMsg() {
        return mLastCheckErrorMessage;
    }

    public String getAboDescription() {
        return null;
    }

    public List<String> getAboMultipleDescriptions() {
        return null;
    }

    public boolean isNew() {
        return mIsNew;
    }

    /**
     * With the defaults, a check 10 h ago is valid. At 30 h with no failure recorded, it stores a
     * failure time, saves and still returns true. Three days after that failure it is valid, and
     * eight days after it is not. A negative span, such as after the clock moved back, falls
     * through to the failure branches. This method can write the state file.
     */
    public boolean isValid() {

        if (mValidCheckDate != null) {
            long validMsecsSpan = currTime().getTime() - mValidCheckDate.getTime();
            if (validMsecsSpan >= 0 && validMsecsSpan < getCheckIntervalMillis()) {
                return true;
            } else if (mFailedCheckDate == null) {
                // valid but just expired -> so set first failed check date only
                mFailedCheckDate = currTime();
                save();
                return true;
            } else {
                long noticableDowntimeStep = currTime().getTime() - mFailedCheckDate.getTime();
                if (noticableDowntimeStep >= 0 && noticableDowntimeStep < getMaxFailedCheckIntervalMillis()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads in the same order save writes. Any error, including a missing file, returns false and
     * may leave the dates only partly updated.
     */
    public final boolean load() {
        File saveFile = getAboSaveFile();
        try {
            InputStream fis = FilesUtil.openCryptedFileInputStream(saveFile, App.get().getAppConsts().ACCESS_MODEL_PASSWORD());
            try (DataInputStream dis = new DataInputStream(fis)) {

                {
                    long validCheckMillis = dis.readLong();
                    // Zero is the stored marker for a null date, matching save.
                    if (validCheckMillis == 0) {
                        mValidCheckDate = null;
                    } else {
                        mValidCheckDate = new Date(validCheckMillis);
                    }
                }

                {
                    long failedCheckMillis = dis.readLong();
                    if (failedCheckMillis == 0) {
                        mFailedCheckDate = null;
                    } else {
                        mFailedCheckDate = new Date(failedCheckMillis);
                    }
                }

                deserialize(dis);

            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public void logout() {
        remove();

        trackManualLogout();
    }

    /**
     * A check is needed when the subscription was never validated, when a failure is pending, or
     * when the last success lies outside 0 to getCheckIntervalMillis.
     */
    public boolean needsCheck() {
        if (mValidCheckDate == null || mFailedCheckDate != null) {
            return true;
        } else {
            long validMsecsSpan = currTime().getTime() - mValidCheckDate.getTime();
            return validMsecsSpan < 0 || validMsecsSpan > getCheckIntervalMillis();
        }
    }

    public void remove() {
        File saveFile = getAboSaveFile();
        saveFile.delete();
        App.get().getAccessPolicy().removeExternalAbo(this);
    }

    public final boolean save() {
        File saveFile = getAboSaveFile();
        try {
            // The same app password is used here and in load, so both open the same encrypted
            // format.
            OutputStream fos = FilesUtil.openCryptedFileOutputStream(saveFile, App.get().getAppConsts().ACCESS_MODEL_PASSWORD());

            try (DataOutputStream dos = new DataOutputStream(fos)) {

                // Null dates are written as 0, the marker load turns back into null.
                dos.writeLong(mValidCheckDate == null ? 0 : mValidCheckDate.getTime());
                dos.writeLong(mFailedCheckDate == null ? 0 : mFailedCheckDate.getTime());

                // Subclass data follows the two timestamps; deserialize must read it in the same
                // order.
                serialize(dos);

                dos.flush();
            }

            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public void setIsNew(boolean isNew) {
        mIsNew = isNew;
    }

    /**
     * Skipped while mTrackNewManualLoginEvent is still true, so a new subscription's logouts are
     * tracked only after its first tracked login.
     */
    protected void trackAutomaticLogout() {
        if (!mTrackNewManualLoginEvent) {
            App.get().p4pTracking().trackExternalAboLogout(false);
        }
    }

    /**
     * Reports the ids of groups whose latest document this filter grants access to, although the
     * array is named docIds. Errors while listing groups are swallowed, so the login is still
     * tracked with the ids gathered so far. Only the first tracked login can carry the manual
     * flag.
     */
    protected void trackLogin() {
        JSONArray docIds = new JSONArray();
        try {
            for (Group group : App.get().getState().getPdfPlaces().getGroups()) {
                if (hasDocAccess(group.getLatestDoc())) {
                    docIds.put(group.getGroupId());
                }
            }
        } catch (Throwable t) {

        }
        Date expire = getExpireDate();
        String externalUid = getExternalAboUid();
        App.get().p4pTracking().trackExternalAboLogin(
                mTrackNewManualLoginEvent,
                docIds, expire, externalUid
        );
        mTrackNewManualLoginEvent = false;
    }

    protected void trackManualLogout() {
        App.get().p4pTracking().trackExternalAboLogout(true);
    }

    protected abstract EXT_ABO_STATUS performCheck();

    protected abstract Date getExpireDate();

    protected abstract boolean deserialize(DataInput dataInput) throws IOException;

    protected abstract boolean serialize(DataOutput dataOutput) throws IOException;

    protected abstract String getExternalAboUid();

    public long getMaxFailedCheckIntervalMillis() {
        // 604,800,000 ms, seven days; this fits in int arithmetic, whose maximum is 2,147,483,647,
        // before widening to long.
        return 7 * 24 * 60 * 60 * 1000;
    }

    public long getCheckIntervalMillis() {
        // 86,400,000 ms, one day; both isValid and needsCheck use it.
        return 24 * 60 * 60 * 1000;
    }

    public int getFailedToCheckMaxRetryCount() {
        return 3;
    }

    public int getFailedToCheckRetryIntervalMillis() {
        // Wait after each failed attempt in check().
        return 5000;
    }

    @Override
    public String toString() {
        return "";
    }

}
