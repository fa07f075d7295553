/*
 * Tracks a reader's external subscriptions by asking a remote server, then decides whether a given
 * issue may be opened. performCheck picks how to authenticate (the current token, a pending
 * migration token, or a login with username and password), parses the returned list into
 * FAZExternalAboItem entries and updates mAbos, the token and the user hashes. hasDocAccess and
 * check read that list to decide access per group and report it. serialize and deserialize persist
 * the same state in a versioned binary layout, migrateOldData imports an older encrypted store,
 * and a SessionManager created on success or restored from JSON drives logout.
 */
package com.obnomex.app.model;

import android.util.Log;


import com.obnomex.app.multisession.SessionManager;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.DateUtils;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FAZ implementation of the external abos
 *
 */
public class FAZExternalAbo extends FAZBaseExternalAbo {
    private static final String DBG_TAG = "ExternalAboModel";
    /**
     * With DBG false every Log call guarded by it is skipped, so neither the request URL nor the
     * raw response is logged.
     */
    private static final boolean DBG = false;

    /**
     * Entry keys inside the old CryptedStorage read by migrateOldData: set 6 holds the newer item
     * layout with weekdays and is tried first, set 1 the older one, and 3 and 4 hold the last
     * failed and last successful check times as text.
     */
    private static final int EXTERNAL_ABOS_SET_ID = 1;
    private static final int EXTERNAL_ABOS_SET_ID_V2 = 6;
    private static final int LAST_FAIL_DATE_SET_ID = 3;
    private static final int LAST_RELOAD_SET_ID = 4;
    /**
     * Regular check interval: 3,600,000 ms times 18 is 64,800,000 ms, which is 18 hours and still
     * fits in an int.
     */
    private static final long RELOAD_DURATION = 3600000 * 18;
    /**
     * Used only by migrateOldData to parse the stored check times, and shared by all instances as
     * a static field.
     */
    private static SimpleDateFormat formatter = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);

    /**
     * Sole product name returned by getDocAccessProducts and sent with the group reports in check.
     */
    public static final String PRODUCT_ID = "FAZAbo";

    /**
     * Posted after every check; the login-finished event below is posted once the session has been
     * removed on logout.
     */
    public static final String EV_EXTERNAL_ABO_STATE_UPDATED = "EvExternalAboStateUpdated";
    public static final String EV_EXTERNAL_ABO_LOGIN_FINISHED = "EvExternalAboLoginFinished";

    /**
     * Key in the app parameters that holds the server base URL read by getUrl.
     */
    private static final String kFAZExternalAboUrl = "fazAboServerUrl";

    /**
     * Token from the last successful check or restored by deserialize; null means none yet, and
     * serialize stores null as an empty string.
     */
    private volatile String mCurrentToken = null;
    /**
     * Set by setPendingMigrationToken; performCheck tries it when no current token exists and
     * clears it once the server's answer is read as ok or as not ok.
     */
    private String mPendingToken = null;
    private String mLogin = null;
    /**
     * Kept in memory only: serialize writes the login but never the password, so the login request
     * in performCheck relies on the credentials given to the constructor.
     */
    private String mPassword = null;
    /**
     * Hashes come from the user object of a successful answer; empty values are treated as absent
     * by the getters and by deserialize.
     */
    private String mUsernameHash = null;

    private String mSSOIDHash = null;
    private String mEmailHash = null;

    /**
     * Null until a check succeeds or deserialize restores it; logout, the session-limit query and
     * createSessionIfNeeded depend on it.
     */
    private SessionManager mSessionManager;

    /**
     * One subscription entry: the group it unlocks, the first date it covers and an optional
     * weekday mask, built from the server JSON, from the current binary layout, or from the old
     * layout during migration.
     */
    public static class FAZExternalAboItem {

        /* item properties */
        private int mGroupId;
        private Date mStartDate = null;
        private boolean[] mWeekDays = null;

        /**
         * Created on first use and shared by all items to parse the since field.
         */
        private static SimpleDateFormat sinceDateFormatter;
        /**
         * Shared by all items and only touched under the class lock in weekDayValid, because a
         * Calendar holds mutable state between setTime and get.
         */
        private static Calendar mCalendar;


        /**
         * Only used by readFromStream, which fills the fields itself.
         */
        private FAZExternalAboItem() {
        }

        /**
         * Old layout order: group id, an unused int, the start time in ms, then fields that are
         * read and dropped, and last the weekday block handled by getWeekdays.
         */
        static FAZExternalAboItem readFromStream(DataInputStream str, int version) throws IOException {
            FAZExternalAboItem aboItem = new FAZExternalAboItem();
            aboItem.mGroupId = str.readInt();
            str.readInt();
            aboItem.mStartDate = new Date(str.readLong());
            // remaining fields of the old format are skipped
            str.readLong();
            str.readUTF();
            str.readUTF();
            str.readBoolean();
            aboItem.getWeekdays(version, str);
            return aboItem;
        }

        /**
         * A missing or non-numeric pdfplaceId gives group -1, and a missing or unparsable since
         * gives Date(0), which isValidForDate treats as having no start date.
         */
        FAZExternalAboItem(JSONObject obj) {
            String pdfplaceId = obj.optString("pdfplaceId", "");
            try {
                mGroupId = Integer.parseInt(pdfplaceId);
            } catch (Throwable tr) {
                mGroupId = -1;
            }

            String startDate = obj.optString("since", "");
            try {
                if (sinceDateFormatter == null) {
                    sinceDateFormatter = new SimpleGMTDateFormat("yyyy-MM-dd", Locale.GERMAN);
                }
                mStartDate = sinceDateFormatter.parse(startDate);

            } catch (Throwable tr) {
                mStartDate = new Date(0);
            }
            // A missing restrictionsWeekdays array yields null, meaning the entry is valid on
            // every day.
            JSONArray weekdaysRestrictionJson = obj.optJSONArray("restrictionsWeekdays");
            mWeekDays = parseWeekdaysRestriction(weekdaysRestrictionJson);
        }

        /**
         * days start with monday in index 0 and end with sunday in index 6
         * if weekdaysRestriction == null then null is returned
         */
        private boolean[] parseWeekdaysRestriction(JSONArray weekdaysRestrictionJson) {
            if (weekdaysRestrictionJson == null) {
                return null;
            }
            // Unknown names are ignored, case does not matter and duplicates set the same slot
            // again; for example ["Monday", "FRIDAY", "holiday"] gives true only at indexes 0 and
            // 4, while an empty array gives all false, so no day is valid.
            boolean[] weedays = new boolean[7];
            Arrays.fill(weedays, false);
            for (int i = 0; i < weekdaysRestrictionJson.length(); ++i) {
                String weekDay = weekdaysRestrictionJson.optString(i);
                if (weekDay.equalsIgnoreCase("monday")) {
                    weedays[0] = true;
                } else if (weekDay.equalsIgnoreCase("tuesday")) {
                    weedays[1] = true;
                } else if (weekDay.equalsIgnoreCase("wednesday")) {
                    weedays[2] = true;
                } else if (weekDay.equalsIgnoreCase("thursday")) {
                    weedays[3] = true;
                } else if (weekDay.equalsIgnoreCase("friday")) {
                    weedays[4] = true;
                } else if (weekDay.equalsIgnoreCase("saturday")) {
                    weedays[5] = true;
                } else if (weekDay.equalsIgnoreCase("sunday")) {
                    weedays[6] = true;
                }
            }
            return weedays;
        }

        /**
         * Reads the layout writeTo produces: item version, group id, start time in ms, weekday
         * count and that many booleans; a count of 0 restores null, matching writeTo, which writes
         * 0 for null.
         */
        FAZExternalAboItem(DataInput str) throws IOException {
            str.readInt(); // version, not used
            mGroupId = str.readInt();
            long val = str.readLong();
            mStartDate = new Date(val);
            int weekdaysLength = str.readInt();
            // an empty list means no weekday restriction
            if (weekdaysLength > 0) {
                mWeekDays = new boolean[weekdaysLength];
                for (int i = 0; i < weekdaysLength; ++i) {
                    mWeekDays[i] = str.readBoolean();
                }
            } else {
                mWeekDays = null;
            }
        }

        /**
         * Weekday block of the old layout for version 2 and up is a stream version, a count and
         * that many booleans; a negative count or version 1 leaves the entry without a
         * restriction.
         */
        private void getWeekdays(int version, DataInputStream str) throws IOException {
            if (version >= 2) {
                str.readInt(); // weekdays stream version, not used
                int weekdaysLength = str.readInt();
                if (weekdaysLength >= 0) {
                    mWeekDays = new boolean[weekdaysLength];
                    for (int i = 0; i < weekdaysLength; ++i) {
                        mWeekDays[i] = str.readBoolean();
                    }
                } else {
                    mWeekDays = null;
                }
            } else {
                mWeekDays = null;
            }
        }

        /**
         * An issue is covered when its date is on or after the start date and its weekday is
         * allowed; a start one day after the release date returns false, while a start equal to
         * the date passes on to the weekday test because after is strict.
         */
        final boolean isValidForDate(Date date) {
            if (mStartDate == null || mStartDate.getTime() == 0) {
                return weekDayValid(date); // no start date: only the weekday restriction applies
            }
            if (mStartDate.after(date)) {
                return false;
            }
            return weekDayValid(date);
        }

        final void writeTo(DataOutput str) throws IOException {
            // The leading item version 1 is what the DataInput constructor reads and skips.
            str.writeInt(1);
            str.writeInt(mGroupId);
            if (mStartDate != null) {
                str.writeLong(mStartDate.getTime());
            } else {
                str.writeLong(0);
            }
            if (mWeekDays != null) {
                str.writeInt(mWeekDays.length);
                for (boolean b : mWeekDays) {
                    str.writeBoolean(b);
                }
            } else {
                str.writeInt(0);
            }
        }

        /**
         * Compares group id, start date and weekday contents; hashCode uses the same fields so
         * equal items hash alike in sets and maps.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FAZExternalAboItem item = (FAZExternalAboItem) o;
            return mGroupId == item.mGroupId &&
                    Objects.equals(mStartDate, item.mStartDate) &&
                    Arrays.equals(mWeekDays, item.mWeekDays);
        }

        public Group getGroup() {
            // Looks the group up in the app's current pdf places by the stored id; isFASSubscriber
            // and isFAZSubscriber classify subscriptions through it.
            return App.get().getState().getPdfPlaces().findGroupById(getGroupId());
        }

        public int getGroupId() {
            return mGroupId;
        }

        public Date getStartDate() {
            return mStartDate;
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(mGroupId, mStartDate);
            result = 31 * result + Arrays.hashCode(mWeekDays);
            return result;
        }

        @Override
        public String toString() {
            return "FAZExternalAboItem{" +
                    "mGroupId=" + mGroupId +
                    ", mStartDate=" + mStartDate +
                    ", mWeekDays=" + Arrays.toString(mWeekDays) +
                    '}';
        }

        /**
         * Maps the date to a mask slot, with the mask starting at Monday; a Wednesday yields
         * Calendar.WEDNESDAY and reads index 2, a Sunday reads index 6, and with no mask every day
         * is valid.
         */
        public boolean weekDayValid(Date date) {
            if (mWeekDays == null) {
                return true;
            }

            int dayNum;
            // The lock keeps concurrent callers from changing the shared calendar's time between
            // setTime and reading the day.
            synchronized (FAZExternalAboItem.class) {
                if (mCalendar == null) {
                    mCalendar = DateUtils.getCalendar();
                }

                mCalendar.setTime(date);
                dayNum = mCalendar.get(Calendar.DAY_OF_WEEK);
            }
            switch (dayNum) {
                case Calendar.SUNDAY:
                    return mWeekDays[6];
                case Calendar.MONDAY:
                    return mWeekDays[0];
                case Calendar.TUESDAY:
                    return mWeekDays[1];
                case Calendar.WEDNESDAY:
                    return mWeekDays[2];
                case Calendar.THURSDAY:
                    return mWeekDays[3];
                case Calendar.FRIDAY:
                    return mWeekDays[4];
                case Calendar.SATURDAY:
                    return mWeekDays[5];
            }
            return false;
        }
    }
	
	private String getUrl() {
        // Returns null if the app, its state, app data or parameters are missing; a missing key
        // yields an empty string from optString rather than null.
        if (App.get() != null && App.get().getState() != null && App.get().getState().getP4PAppData() != null && App.get().getState().getP4PAppData().getParameters() != null) {
			JSONObject params = App.get().getState().getP4PAppData().getParameters();
			return params.optString(kFAZExternalAboUrl);
		}
		return null;
	}

    /**
     * Constructor
     */
    public FAZExternalAbo() {
        super(0, false);
    }

    /**
     * Stores credentials so that a later performCheck without any token logs in by POST.
     */
    public FAZExternalAbo(String login, String password) {
        super(0, true);
        mLogin = login;
        mPassword = password;
    }

    @Override
    protected ExternalAbo.EXT_ABO_STATUS performCheck() {
        // Chooses one request: a GET for the abo list with the current token, else a GET with the
        // pending migration token, else a POST login with username and password. invalidIfFailed
        // is set only for the pending token, so a failed attempt with it counts as INVALID instead
        // of FAILED_TO_CHECK.
        String externalAboUrl = getUrl();
        HashMap<String, String> postMap = null;

        String udid = App.get().getUserIdPolicy().getUserId().udid;
        String appid = App.get().getUserIdPolicy().getUserId().appId;

        String token = mCurrentToken;
        boolean invalidIfFailed = false;
        // we see if we have a successful token
        if (externalAboUrl == null || token == null) {
            // we see if we have a pending token to retry
            if (externalAboUrl != null && mPendingToken != null) {
                token = mPendingToken;
                invalidIfFailed = true;
                if (appid != null) {
                    externalAboUrl = String.format(
                            "%s?action=abolist&token=%s&udid=%s&appid=%s&applicationId=com.iapps.faz&appId=%s",
                            externalAboUrl, token, udid, appid, "FAZ-FAS-APP");
                } else {
                    // no appid yet
                    externalAboUrl = String.format(
                            "%s?action=abolist&token=%s&udid=%s&applicationId=com.obnomex.faz&appId=%s", externalAboUrl,
                            token, udid, "FAZ-FAS-APP");
                }
            }
            // we retry if we have a valid username/password credentials
            else if (externalAboUrl != null && mLogin != null && mPassword != null) {
                postMap = new HashMap<String, String>();
                postMap.put("action", "login");
                postMap.put("username", mLogin);
                postMap.put("password", mPassword);
                postMap.put("udid", udid);
                postMap.put("applicationId", "com.obnomex.faz");
                postMap.put("appId", "FAZ-FAS-APP");
                if (appid != null) {
                    postMap.put("appid", appid);
                }
                invalidIfFailed = false;
            } else {
                externalAboUrl = null;
                invalidIfFailed = false;
            }
        } else {
            // set url
            if (appid != null) {
                externalAboUrl = String.format(
                        "%s?action=abolist&token=%s&udid=%s&appid=%s&applicationId=com.iapps.faz&appId=%s",
                        externalAboUrl, token, udid, appid, "FAZ-FAS-APP");
            } else {
                // no appid yet
                externalAboUrl = String.format("%s?action=abolist&token=%s&udid=%s&applicationId=com.obnomex.faz&appId=%s",
                        externalAboUrl, token, udid, "FAZ-FAS-APP");
            }
        }

        if (DBG) {
            Log.d(DBG_TAG, "external abo url " + externalAboUrl);
        }
        P4PHttp.Response response;

        try {
            // A POST map exists only in the login branch; every other path sends a GET.
            if (postMap != null) {
                response = App.get().p4pHttp().POST(externalAboUrl).postParams(postMap).build().execSync();
            } else {
                response = App.get().p4pHttp().p4pGET(externalAboUrl).build().execSync();
            }

            // Stored before the body is read; an exception anywhere in the try block sets it to -1
            // below.
            mHttpStatus = response.code();

            if (response.commOk()) {
                String data = response.getContentStr();
                if (DBG) {
                    Log.d(DBG_TAG, "correct response " + data);
                }
                // An empty array falls through to INVALID; a body that is not a JSON array, or a
                // first object without status, throws and ends in the catch below.
                JSONArray jsonResp = new JSONArray(data);
                if (jsonResp.length() > 0) {
                    JSONObject jsonObj = jsonResp.getJSONObject(0);
                    // Error text and the server-side status code are kept even when status is not
                    // ok.
                    mResponseError = jsonObj.optString("error", null);
                    mRequestStatus = jsonObj.optInt("httpResponseCode", -1);

                    if (jsonObj.getString("status").equalsIgnoreCase("ok")) {
                        // A missing token field stores null here, so the current token is replaced
                        // even when the answer lacks one.
                        mCurrentToken = jsonObj.optString("token", null);
                        JSONObject jsonObjUser = jsonObj.optJSONObject("user");
                        if (jsonObjUser != null) {
                            mSSOIDHash = jsonObjUser.optString("ssoIdHash", null);
                            mEmailHash = jsonObjUser.optString("emailHash", null);
                            mUsernameHash = jsonObjUser.optString("userNameHash", null);
                        }
                        mPendingToken = null;

                        ArrayList<FAZExternalAboItem> abos = new ArrayList<FAZExternalAboItem>();
                        JSONArray jsonAbos = jsonObj.optJSONArray("abos");
                        if (jsonAbos != null) {
                            // Null or malformed entries are skipped one by one so the rest of the
                            // list still loads.
                            for (int i = 0; i < jsonAbos.length(); i++) {
                                JSONObject jsonAbo = jsonAbos.optJSONObject(i);
                                try {
                                    if (jsonAbo == null) {
                                        continue;
                                    }
                                    FAZExternalAboItem item = new FAZExternalAboItem(jsonAbo);
                                    abos.add(item);
                                } catch (Throwable tr) {
                                }
                            }
                        }
                        // A fresh session manager is built on every successful check, replacing
                        // any restored one, before the new list is assigned.
                        mSessionManager = new SessionManager(this, null);
                        mAbos = abos;
                        return ExternalAbo.EXT_ABO_STATUS.VALID;
                    }
                }
                // Reached when the array is empty or status is not ok: the pending token is
                // dropped and the subscription counts as invalid.
                mPendingToken = null;
                return ExternalAbo.EXT_ABO_STATUS.INVALID;
            } else {
                // not invalid just return that we have an fail for now
                if (DBG) {
                    Log.d(DBG_TAG, "error in getting response");
                }

                // Transport failure: only an attempt with the pending token ends as INVALID;
                // otherwise the result is just a failed check.
                if (invalidIfFailed) {
                    return ExternalAbo.EXT_ABO_STATUS.INVALID;
                } else {
                    return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
                }

            }

        } catch (Exception iex) {
            mHttpStatus = -1;
            if (invalidIfFailed) {
                return ExternalAbo.EXT_ABO_STATUS.INVALID;
            } else {
                return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
            }
        }
    }

    @Override
    public ExternalAbo.EXT_ABO_STATUS check() {
        // Runs the base check, notifies listeners, then reports for each known group whether its
        // latest issue is accessible; with groups 5 and 7 where only 5's latest issue is covered,
        // one report sends [5] as true and another [7] as false, and an empty side sends nothing.
        EXT_ABO_STATUS status = super.check();
        EV.post(EV_EXTERNAL_ABO_STATE_UPDATED, this);


        if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null && App.get().getState().getPdfPlaces().getGroups() != null) {
            List<Integer> validGroups = new ArrayList<>();
            List<Integer> invalidGroups = new ArrayList<>();
            for (Group group : App.get().getState().getPdfPlaces().getGroups()) {
                if (hasDocAccess(group.getLatestDoc())) {
                    validGroups.add(group.getGroupId());
                } else {
                    invalidGroups.add(group.getGroupId());
                }
            }
            if (validGroups.size() > 0) {
                int[] gids = new int[validGroups.size()];
                int i = 0;
                for (int v : validGroups) {
                    gids[i++] = v;
                }
                ExternalAbo.reportAboStatusToP4P(gids, PRODUCT_ID, true);
            }

            if (invalidGroups.size() > 0) {
                int[] gids = new int[invalidGroups.size()];
                int i = 0;
                for (int v : invalidGroups) {
                    gids[i++] = v;
                }
                ExternalAbo.reportAboStatusToP4P(gids, PRODUCT_ID, false);
            }

        }
        return status;
    }

    @Override
    public long getCheckIntervalMillis() {
        // While only a pending migration token exists the interval returned is 1 ms instead of the
        // 18-hour default.
        if (mCurrentToken == null && mPendingToken != null) {
            return 1L;
        }
        return RELOAD_DURATION;
    }

    public String getCurrentToken() {
        // Prefers a non-empty current token, then a non-empty pending one; otherwise returns the
        // current value, which may be null or empty.
        if (mCurrentToken != null && mCurrentToken.length() > 0) {
            return mCurrentToken;
        }
        if (mPendingToken != null && mPendingToken.length() > 0) {
            return mPendingToken;
        }
        return mCurrentToken;
    }

    public String getCurrentSsoIDHash() {
        // Empty strings count as absent here and in the next two getters.
        if (mSSOIDHash != null && mSSOIDHash.length() > 0) {
            return mSSOIDHash;
        }
        return null;
    }

    public String getCurrentEmailHash() {
        if (mEmailHash != null && mEmailHash.length() > 0) {
            return mEmailHash;
        }
        return null;
    }

    public String getCurrentLogin() {
        if (mLogin != null && mLogin.length() > 0) {
            return mLogin;
        }
        return null;
    }

    public String getCurrentUsernameHash() {
        // Prefers the hash from the server; without it falls back to the value
        // CryptoUtil.calculateMD5 derives from the login.
        if (mUsernameHash != null && mUsernameHash.length() > 0) {
            return mUsernameHash;
        }

        if (mLogin != null && mLogin.length() > 0) {
            return CryptoUtil.calculateMD5(mLogin);
        }

        return null;
    }

    @Override
    protected boolean deserialize(DataInput str) throws IOException {
        // Mirrors serialize: version, item count and items, token, then login from version 2 and
        // the three hashes from version 3, and finally the session JSON, which is always present.
        int version = str.readInt();
        ArrayList<FAZExternalAboItem> abos = new ArrayList<FAZExternalAboItem>();
        int elements = str.readInt();
        for (int i = 0; i < elements; i++) {
            abos.add(new FAZExternalAboItem(str));
        }

        mCurrentToken = str.readUTF();
        // An empty stored token stands for null.
        if (mCurrentToken.length() == 0) {
            mCurrentToken = null;
        }
        mAbos = abos;
        if (version >= 2) {
            mLogin = str.readUTF();
        }

        if (version >= 3) {
            mUsernameHash = str.readUTF();
            mEmailHash = str.readUTF();
            mSSOIDHash = str.readUTF();
            // Turning empty hashes into null also lets serialize choose its version from real
            // values only.
            if (mUsernameHash != null && mUsernameHash.equalsIgnoreCase("")) {
                mUsernameHash = null;
            }
            if (mEmailHash != null && mEmailHash.equalsIgnoreCase("")) {
                mEmailHash = null;
            }
            if (mSSOIDHash != null && mSSOIDHash.equalsIgnoreCase("")) {
                mSSOIDHash = null;
            }
        }
        final String sessionJson = str.readUTF();
        // Restores the session manager from the stored text, which serialize writes as null when
        // no manager existed.
        mSessionManager = SessionManager.Companion.from(this, sessionJson);
        return true;
    }

    /**
     * Returns Unit so it can be passed as the completion callback to deleteSession.
     */
    private Unit onSessionRemoved() {
        super.logout();
        EV.post(EV_EXTERNAL_ABO_LOGIN_FINISHED, this);
        return Unit.INSTANCE;
    }

    @Override
    public void logout() {
        // Only the session is deleted here. The base logout and the login-finished event follow in
        // onSessionRemoved when the session manager calls back, or at once when there is none.
        if (mSessionManager == null) {
            onSessionRemoved();
            return;
        }
        mSessionManager.deleteSession(mSessionManager.getCurrentSession(), this::onSessionRemoved, false);
    }

    /**
     * Imports state from the old encrypted store: set 6 if present, else set 1, each followed by
     * the token, then the last failed and last successful check times. Any read or parse failure
     * returns false, and fields assigned before the failure stay set; on success the result is
     * isValid().
     */
    public synchronized boolean migrateOldData(String fileName, byte[] data) {
        if (DBG) {
            Log.d(DBG_TAG, "loadOldData start");
        }

        CryptedStorage st = new CryptedStorage(fileName, data);
        if (st.load()) {
            try {
                byte[] jsonData = st.getBin(EXTERNAL_ABOS_SET_ID_V2);
                if (jsonData != null) {
                    ArrayList<FAZExternalAboItem> abos = new ArrayList<FAZExternalAboItem>();
                    DataInputStream str = new DataInputStream(new ByteArrayInputStream(jsonData));
                    int elements = str.readInt();
                    for (int i = 0; i < elements; i++) {
                        // Version 2 reads the weekday block; the set 1 path below passes 1, which
                        // leaves its entries without a weekday restriction.
                        abos.add(FAZExternalAboItem.readFromStream(str, 2));
                    }

                    mCurrentToken = str.readUTF();
                    mAbos = abos;
                } else {
                    jsonData = st.getBin(EXTERNAL_ABOS_SET_ID);
                    if (jsonData != null) {
                        ArrayList<FAZExternalAboItem> abos = new ArrayList<FAZExternalAboItem>();
                        DataInputStream str = new DataInputStream(new ByteArrayInputStream(jsonData));
                        int elements = str.readInt();
                        for (int i = 0; i < elements; i++) {
                            abos.add(FAZExternalAboItem.readFromStream(str, 1));
                        }

                        mCurrentToken = str.readUTF();
                        mAbos = abos;
                    }
                }

                String lastFailCheck = st.getString(LAST_FAIL_DATE_SET_ID, null);
                if (lastFailCheck != null) {
                    // Both check times are stored as text in the formatter's yyyy-MM-dd HH:mm:ss
                    // pattern; an absent entry clears the date.
                    mFailedCheckDate = formatter.parse(lastFailCheck);
                } else {
                    mFailedCheckDate = null;
                }

                String lastSuccessfulCheck = st.getString(LAST_RELOAD_SET_ID, null);
                if (lastSuccessfulCheck != null) {
                    mValidCheckDate = formatter.parse(lastSuccessfulCheck);
                } else {
                    mValidCheckDate = null;
                }
                return isValid();
            } catch (Throwable tr) {
                if (DBG) {
                    Log.e(DBG_TAG, "Failed to load!", tr);
                }
            }
        }
        return false;
    }

    @Override
    protected boolean serialize(DataOutput str) throws IOException {
        // The version follows the data present: 3 when a username hash exists, 2 when only a login
        // exists, else 1, and deserialize reads exactly the fields that version implies.
        if (mUsernameHash != null) {
            str.writeInt(3);
        } else if (mLogin != null) {
            str.writeInt(2);
        } else {
            str.writeInt(1);
        }
        // Reads mAbos once so the count and the items come from the same list.
        List<FAZExternalAboItem> abos = mAbos;
        int elements = (abos == null) ? 0 : abos.size();
        str.writeInt(elements);
        for (int i = 0; i < elements; i++) {
            abos.get(i).writeTo(str);
        }

        // A null token is written as an empty string, which deserialize turns back into null.
        str.writeUTF(mCurrentToken == null ? "" : mCurrentToken);
        if (mLogin != null) {
            str.writeUTF(mLogin);
        } else if (mUsernameHash != null) {
            // version 3 always carries a login entry
            str.writeUTF("");
        }

        // The three hashes follow only in version 3, each null written as empty.
        if (mUsernameHash != null) {
            str.writeUTF(mUsernameHash == null ? "" : mUsernameHash);
            str.writeUTF(mEmailHash == null ? "" : mEmailHash);
            str.writeUTF(mSSOIDHash == null ? "" : mSSOIDHash);
        }
        // The session JSON is always written last; the literal text null stands for no session
        // manager.
        str.writeUTF(mSessionManager != null ? mSessionManager.getSessionJson() : "null");
        return true;
    }

    @Override
    public String[] getDocAccessProducts(Issue doc) {
        // Access is reported under the single product name, or under no product.
        if (hasDocAccess(doc)) {
            return new String[]{PRODUCT_ID};
        } else {
            return new String[]{};
        }
    }

    public boolean isFASSubscriber() {
        // True when any entry's group is classed as FAS by FAZUserIssuesPolicy; isFAZSubscriber
        // below does the same with isFAZ.
        if (mAbos == null) {
            return false;
        }
        for (FAZExternalAboItem aboItem : mAbos) {
            Group g = aboItem.getGroup();
            if (FAZUserIssuesPolicy.isFAS(g)) {
                return true;
            }
        }
        return false;
    }

    public boolean isFAZSubscriber() {
        if (mAbos == null) {
            return false;
        }
        for (FAZExternalAboItem aboItem : mAbos) {
            Group g = aboItem.getGroup();
            if (FAZUserIssuesPolicy.isFAZ(g)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasDocAccess(Issue doc) {
        // Uses the external abo id of the parent group or the group itself, and the first entry
        // with that id decides by the release date; a missing or non-numeric id throws in parseInt
        // and ends as false, as does no matching entry.
        if (doc == null || doc.getGroup() == null) {
            return false;
        }

        String groupId = doc.getGroup().getParentGroupOrSelf().getProperties().getExternalAboId();
        try {
            // A single read of mAbos, so a check that assigns a new list does not change this
            // pass.
            List<FAZExternalAboItem> abosCopy = mAbos;
            if (abosCopy != null) {
                int gid = Integer.parseInt(groupId);
                for (FAZExternalAboItem abo : abosCopy) {
                    if (abo.getGroupId() == gid) {
                        return abo.isValidForDate(doc.getReleaseDateFull());
                    }
                }
            }
        } catch (Throwable tr) {
        }
        return false;
    }

    @Override
    protected Date getExpireDate() {
        // No expiry date is known for these subscriptions.
        return null;
    }

    @Override
    protected String getExternalAboUid() {
        // The token, current or pending, serves as the subscription's unique id.
        return getCurrentToken();
    }

    public boolean isSessionLimitExceeded() {
        // False while no session manager exists.
        return mSessionManager != null && mSessionManager.isSessionLimitExceeded();
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    public boolean setPendingMigrationToken(String token) {
        // Refused when a non-empty current token already exists or the new token is null or empty;
        // otherwise it becomes the token performCheck tries next and the object is flagged as new
        // via setIsNew.
        if ((mCurrentToken != null && mCurrentToken.length() != 0) ||
                token == null || token.length() <= 0) {
            return false;
        }
        mPendingToken = token;

        setIsNew(true);
        return true;
    }

    public void createSessionIfNeeded() {
        // Does nothing until a session manager exists, that is before a successful check or a
        // restore by deserialize.
        if (mSessionManager != null) {
            mSessionManager.createSessionIfNeeded();
        }
    }
}
