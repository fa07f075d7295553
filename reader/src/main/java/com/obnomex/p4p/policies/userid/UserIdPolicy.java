/*
 * Holds the device's current user id (udid, appId and SSO fields) and keeps it in step with the
 * server. On app creation it loads the encrypted model from preferences, and on evAppInitDone it
 * may request an app id; the register and unregister calls change the id. Each network step runs
 * as a task on the app's P4P executor, HTTP failures reschedule it after 120 seconds, and the
 * nested result classes parse each JSON reply. New ids pass through the synchronized setters,
 * which post user id events and persist changed ids.
 */
package com.obnomex.p4p.policies.userid;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.FF;


import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UserIdPolicy implements EvReceiver {
    public static final String TAG = "P4PLib2";
    public static final String USERID_MODEL_PREF = "uidModel";

    public static final String K_UDID = "udid";
    public static final String K_APPID = "appId";
    public static final String K_SSOID = "p4pSsoId";
    public static final String K_SSO_TOKEN = "p4pUserSsoToken";

    /**
     * Query parameter carrying the legacy udid on a first app id request.
     */
    private static final String PARAM_OLD_UDID = "old_udid";

    /**
     * Immutable identity snapshot. As an inner class, each constructor records the policy's
     * current id at that moment as prev, and the change checks compare against that rather than
     * against the object a copy was made from.
     */
    public class UserId {
        /**
         * Cache for md5Hash; it is not part of equals or hashCode.
         */
        private String mHash = null;

        public final String udid;
        public final String appId;
        public final String p4pSsoId;
        public final String p4pUserSsoToken;
        public final UserId prev;

        protected UserId(String udid, String appId, String p4pSsoId, String p4pUserSsoToken) {
            this.udid = udid;
            this.appId = appId;
            this.p4pSsoId = p4pSsoId;
            this.p4pUserSsoToken = p4pUserSsoToken;

            // Null when the policy holds no id yet, which makes every has...Changed check true.
            prev = getUserId();
        }

        /**
         * Copies go through the constructor, so prev is the policy's current id, not this.
         * Example: with current A, storeAppIdResult builds A.withNewAppId(x).withNewP4pSsoId(s,
         * t), and both steps record prev = A because setUserId runs only afterwards.
         */
        public UserId withNewUdid(String newUdid) {
            return new UserId(newUdid, this.appId, this.p4pSsoId, this.p4pUserSsoToken);
        }

        public UserId withNewAppId(String newAppId) {
            return new UserId(this.udid, newAppId, this.p4pSsoId, this.p4pUserSsoToken);
        }

        public UserId withNewP4pSsoId(String newP4pSsoId, String p4pUserSsoToken) {
            return new UserId(this.udid, this.appId, newP4pSsoId, p4pUserSsoToken);
        }

        /**
         * True without a prev or when appIds differ; Objects.equals treats null against null as
         * unchanged.
         */
        public boolean hasAppidChanged() {
            return prev == null || (!Objects.equals(this.appId, prev.appId));
        }

        /**
         * equals(null) is false, so an id without a prev always counts as changed.
         */
        public boolean hasChanged() {
            return !equals(prev);
        }


        public boolean isLoggedInToSSO() {
            return p4pSsoId != null;
        }

        /**
         * Keys match those the JSON constructor reads; org.json drops a key put with a null value,
         * so null fields are left out and read back as null.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put(K_UDID, udid);
                o.put(K_APPID, appId);
                o.put(K_SSOID, p4pSsoId);
                o.put(K_SSO_TOKEN, p4pUserSsoToken);
            } catch (JSONException e) {
                //ignore
            }
            return o;
        }

        public boolean hasSsoidChanged() {
            return prev == null || (!Objects.equals(this.p4pSsoId, prev.p4pSsoId));
        }

        public boolean hasUdidChanged() {
            return prev == null || (!Objects.equals(this.udid, prev.udid));

        }

        /**
         * Concatenates the four fields, each null replaced by its field name, and caches the MD5.
         * Example: udid "u1" with the other fields null hashes "u1appIdp4pSsoIdp4pUserSsoToken".
         */
        public String md5Hash() {
            if (mHash != null) {
                return mHash;
            }
            String ret = ((udid != null ? udid : "udid") + (appId != null ? appId : "appId") + (p4pSsoId != null ? p4pSsoId : "p4pSsoId") + (p4pUserSsoToken != null ? p4pUserSsoToken : "p4pUserSsoToken"));
            return mHash = CryptoUtil.calculateMD5(ret);
        }

        /**
         * Compares only the four identity fields, ignoring prev and the cached hash; getClass must
         * match exactly.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UserId userId = (UserId) o;
            return Objects.equals(this.udid, userId.udid) &&
                    Objects.equals(this.appId, userId.appId) &&
                    Objects.equals(this.p4pSsoId, userId.p4pSsoId) &&
                    Objects.equals(this.p4pUserSsoToken, userId.p4pUserSsoToken);
        }

        @Override
        public int hashCode() {
            return Objects.hash(udid, appId, p4pSsoId, p4pUserSsoToken);
        }

        @Override
        public String toString() {
            return "UserId{" +
                           "udid='" + udid + '\'' +
                           ", appId='" + appId + '\'' +
                           ", p4pSsoId='" + p4pSsoId + '\'' +
                           ", p4pUserSsoToken='" + p4pUserSsoToken + '\'' +
                           ", prev=" + (prev == null ? "null" : prev.toJson().toString()) +
                           ", mHash='" + mHash + '\'' +
                           '}';
        }

        /**
         * Rebuilds an id from toJson output: getString throws JSONException when udid is missing,
         * while the other keys fall back to null. If no id is held when this runs, prev is null
         * and the loaded id counts as changed.
         */
        public UserId(String json) throws JSONException {
            JSONObject o = new JSONObject(json);

            udid = o.getString(K_UDID);
            appId = o.optString(K_APPID, null);
            p4pSsoId = o.optString(K_SSOID, null);
            p4pUserSsoToken = o.optString(K_SSO_TOKEN, null);

            prev = getUserId();
        }
    }

    public static String getANDROID_ID() {
        final ContentResolver cr = App.get().getContentResolver();
        return Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
    }

    /**
     * The udid is the MD5 of ANDROID_ID followed by the package name, so it stays the same while
     * both stay the same.
     */
    public static String getUdid() {
        final String pkgname = App.get().getPackageName();
        final String androidId = getANDROID_ID();

        return CryptoUtil.calculateMD5(androidId + pkgname);
    }

    /**
     * Null when the app has no migration policy; performAppIdGet asks for this only while no id is
     * held.
     */
    protected String getOldUdid() {
        if (App.get().getMigrationPolicy() != null) {
            return App.get().getMigrationPolicy().getLegacyUDID();
        }
        return null;
    }

    /**
     * Same scheme as getUdid, with a caller-supplied suffix in place of the package name.
     */
    protected static String genAndroidIdBasedUdid(String pkgNamePlusSsaid) {
        final String androidId = getANDROID_ID();

        return CryptoUtil.calculateMD5(androidId + pkgNamePlusSsaid);
    }

    public void onAppSessionStarted() {

    }

    public void onAppSessionEnded() {

    }

    /**
     * Receives the restored purchases from uiEvent; it does nothing in this class.
     */
    public void onPayLibPurchasesRestored(final List<PurchaseTag> restored) {

    }

    /**
     * Returns null here, and isLoggedInToSSO below returns false, even when the current UserId
     * carries an SSO id.
     */
    public P4PSsoUserIdPolicy.P4PSsoUserInfo getUserInfo(){
        return null;
    }
    public P4PSsoUserIdPolicy.SSO sso(){
        return null;
    }

    public boolean isLoggedInToSSO() {
        return false;
    }

    /**
     * Current user id, read and replaced through the synchronized getter and setters; null until
     * an id is loaded or fetched.
     */
    private UserId mCurrUserId = null;
    /**
     * While false and the udid is still null, the udid polling loops keep sleeping.
     */
    private boolean mUdidFailed = false;

    /**
     * Parses the app id reply. The reply's keys differ from the model keys: the SSO id arrives as
     * p4pssoId and the token as ssoToken. When getResponseAsJSONObject yields null, the fields
     * keep their defaults (status null, flags false).
     */
    protected static class AppIdGetResult extends P4PHttp.P4PResult {
        private JSONObject mJson;
        private String status;
        private String appId;
        private String p4pSsoId;
        private String p4pUserSsoToken;
        private boolean isNew;
        private boolean isReset;

        @Override
        public P4PHttp.Response processResponse(P4PHttp.Response rawResponse) {
            try {
                mJson = getResponseAsJSONObject(rawResponse);
                if (mJson == null) {
                    return rawResponse;
                }

                // A missing status reads as "error", so statusOk fails unless the server sends ok.
                status = mJson.optString("status", "error");
                appId = mJson.optString(K_APPID, null);
                p4pSsoId = mJson.optString("p4pssoId", null);
                p4pUserSsoToken = mJson.optString("ssoToken", null);
                // A flag is set only when the value is the integer 1; an absent key gives 0, which
                // means false.
                isNew = mJson.optInt("new", 0) == 1;
                isReset = mJson.optInt("reset", 0) == 1;

            } catch (Throwable t) {
                rawResponse.setProcessingError(t);
            }
            return rawResponse;
        }

        public JSONObject getJson() {
            return mJson;
        }

        public boolean statusOk() {
            return status.equalsIgnoreCase("ok");
        }

        public String getAppId() {
            return appId;
        }

        public String getP4PSsoId() {
            return p4pSsoId;
        }

        public String getP4PUserSsoToken() {
            return p4pUserSsoToken;
        }

        public String getStatus() {
            return status;
        }

        public boolean isNew() {
            return isNew;
        }

        public boolean isReset() {
            return isReset;
        }
    }

    /**
     * Parses the register reply: the status, an error text, and the raw payments string, which
     * defaults to empty.
     */
    protected static class AppIdRegisterDeviceResult extends P4PHttp.P4PResult {
        private String paymentsJson;
        private JSONObject mJson;
        private String status;

        private String errorMsg;

        @Override
        public P4PHttp.Response processResponse(P4PHttp.Response rawResponse) {
            try {
                mJson = getResponseAsJSONObject(rawResponse);
                if (mJson == null) {
                    return rawResponse;
                }

                status = mJson.optString("status", "error");
                paymentsJson = mJson.optString("payments", "");
                // Defaulting to "error" gives the failure log a message even when the reply has no
                // error key.
                errorMsg = mJson.optString("error", "error");

            } catch (Throwable t) {
                rawResponse.setProcessingError(t);
            }
            return rawResponse;
        }

        public JSONObject getJson() {
            return mJson;
        }

        public boolean statusOk() {
            return status.equalsIgnoreCase("ok");
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public String getPaymentsJson() {
            return paymentsJson;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Same status and error parsing as the register result, applied to the single-device
     * unregister reply.
     */
    protected static class AppIdUnregisterDeviceResult extends P4PHttp.P4PResult {
        private JSONObject mJson;
        private String status;

        private String errorMsg;

        @Override
        public P4PHttp.Response processResponse(P4PHttp.Response rawResponse) {
            try {
                mJson = getResponseAsJSONObject(rawResponse);
                if (mJson == null) {
                    return rawResponse;
                }

                status = mJson.optString("status", "error");
                errorMsg = mJson.optString("error", "error");

            } catch (Throwable t) {
                rawResponse.setProcessingError(t);
            }
            return rawResponse;
        }

        public JSONObject getJson() {
            return mJson;
        }

        public boolean statusOk() {
            return status.equalsIgnoreCase("ok");
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public String getStatus() {
            return status;
        }
    }

    protected static class AppIdUnregisterAllOthersResult extends P4PHttp.P4PResult {
        private JSONObject mJson;
        private String status;

        private String errorMsg;

        @Override
        public P4PHttp.Response processResponse(P4PHttp.Response rawResponse) {
            try {
                mJson = getResponseAsJSONObject(rawResponse);
                if (mJson == null) {
                    return rawResponse;
                }

                status = mJson.optString("status", "error");
                errorMsg = mJson.optString("error", "error");

            } catch (Throwable t) {
                rawResponse.setProcessingError(t);
            }
            return rawResponse;
        }

        public JSONObject getJson() {
            return mJson;
        }

        public boolean statusOk() {
            return status.equalsIgnoreCase("ok");
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public String getStatus() {
            return status;
        }
    }

    public UserIdPolicy() {
        EV.register("evAppInitDone", this);

        EV.register("evPayLibPurchasesRestored", this);
        EV.register("evPayLibInitDone", this);
    }

    /**
     * Queues a task that reads the model written by SaveUserIdModelTask, decrypts it with the same
     * password bytes, and installs it with setLoadedUserId, which posts events but does not save
     * again. A missing preference or any failure leaves the current id untouched.
     */
    protected void loadSavedUserIdModel() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    final String model = App.get().getDefaultPreferences().getString(USERID_MODEL_PREF, null);
                    if (model == null) {
                        return;
                    }

                    final byte[] pwd = App.get().getAppConsts().USER_ID_MODEL_PASSWORD().getBytes("US-ASCII");
                    final String modelDecrypted = CryptoUtil.decryptString(model, pwd);

                    final UserId res = new UserId(modelDecrypted);

                    setLoadedUserId(res);
                } catch (Throwable t) {
                    //ignore
                }
            }
        };
        App.get().getP4PSerialExecutor().execute(task);
    }

    /**
     * The load runs on the executor, so no id is available yet when this returns.
     */
    public void onAppCreated() {
        loadSavedUserIdModel();
    }

    /**
     * Queues a task that fetches this device's app id and SSO data and stores them as the current
     * user id. A reply whose status is not ok changes nothing except the stored server time.
     */
    public void performAppIdGet() {
        Runnable task = new Runnable() {
            // Without a current id, a fresh UserId is built with this udid. Otherwise the current
            // udid is kept and the appId and both SSO fields are replaced. setUserId then decides
            // the event and whether to save.
            private void storeAppIdResult(String udid, AppIdGetResult appIdGetResult) {
                final UserId newUserId = getUserId() == null
                                         ? new UserId(udid, appIdGetResult.getAppId(), appIdGetResult.getP4PSsoId(),
                                appIdGetResult.getP4PUserSsoToken())
                                         : getUserId()
                                                   .withNewAppId(appIdGetResult.getAppId())
                                                   .withNewP4pSsoId(appIdGetResult.getP4PSsoId(),
                                appIdGetResult.getP4PUserSsoToken());

                setUserId(newUserId);
            }

            @Override
            public void run() {
                try {

                    final P4PHttp.Call<AppIdGetResult> call;

                    // Checked before udid is resolved, so the legacy udid goes only with a first
                    // request.
                    String oldUdid = null;
                    if (getUserId() == null) {
                        oldUdid = getOldUdid();
                    }

                    String udid = null;
                    if (getUserId() == null) {
                        udid = getUdid();
                    }
                    else {
                        udid = getUserId().udid;
                    }

                    // Polls every 500 ms, blocking this task's thread, until a udid is found or
                    // mUdidFailed turns true; an interrupted sleep is ignored.
                    while (udid == null && !mUdidFailed) {
                        try {
                            Thread.sleep(500);
                        } catch (Throwable t1) {
                            //ignore
                        }

                        if (getUserId() == null) {
                            udid = getUdid();
                        }
                        else {
                            udid = getUserId().udid;
                        }
                    }
                    FF.assertNotNull(udid);

                    String url = App.get().getState().getP4PAppData().appIdGetUrl();

                    FF.assertNotNull(url);

                    String ssoId = (getUserId() != null) ? getUserId().p4pSsoId : null;

                    // Without a push policy, push_enabled is sent as 0.
                    boolean pushesEnabled = App.get().getPushMessagesPolicy() != null
                                                    ? App.get().getPushMessagesPolicy().pushesEnabledOnAppLevel()
                                                    : false;

                    // Parameters go in this order: udid, then p4pssoId and old_udid when present,
                    // then push_enabled as 1 or 0. For example, a first request with pushes off
                    // ends in udid=…&old_udid=…&push_enabled=0.
                    Uri.Builder builder = Uri.parse(url).buildUpon();

                    FF.assertNotNull(udid);
                    builder.appendQueryParameter(K_UDID, udid);
                    if (ssoId != null) {
                        builder.appendQueryParameter("p4pssoId", ssoId);
                    }
                    if (oldUdid != null){
                        builder.appendQueryParameter(PARAM_OLD_UDID, oldUdid);
                    }
                    builder.appendQueryParameter("push_enabled", Integer.toString(pushesEnabled ? 1:0));

                    final Uri uri = builder.build();

                    final AppIdGetResult appIdGetResult = new AppIdGetResult();

                    call = App.get().p4pHttp().p4pGET(uri).processResponseWith(appIdGetResult);
                    call.execSync();

                    // This same Runnable runs again after 120 seconds, and oldUdid and udid are
                    // recomputed at that point.
                    if (!appIdGetResult.httpOk()) {
                        //retry later
                        App.get().getP4PSerialExecutor().schedule(this, 120L, TimeUnit.SECONDS);
                        return;
                    }

                    // Read before the status check, so a reply with a failing status still updates
                    // the server time.
                    final String strCurrServerTime = appIdGetResult.mJson.optString("currentDate");

                    if(!strCurrServerTime.isEmpty()) {
                        // Parsed as yyyy-MM-dd HH:mm:ss in the Europe/Berlin zone and stored as
                        // epoch milliseconds under currServerTime. A parse failure ends the task
                        // through the outer catch, before the id is stored.
                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        TimeZone timeZone = TimeZone.getTimeZone("Europe/Berlin");
                        formatter.setTimeZone(timeZone);

                        final Date currServerTime = formatter.parse(strCurrServerTime);
                        final long ts = currServerTime.getTime();

                        App.get().getDefaultPreferences()
                                .edit()
                                .putLong("currServerTime", ts).commit();
                    }

                    if (!appIdGetResult.statusOk()) {
                        return;
                    }

                    // The id is stored first, then the server is called on the reset-flag URL;
                    // that reply is not examined.
                    if (appIdGetResult.isReset()) {
                        storeAppIdResult(udid, appIdGetResult);

                        String urlReset = App.get().getState().getP4PAppData().appIdSetResetFlagUrl();
                        FF.assertNotNull(urlReset);

                        final P4PHttp.Call<P4PHttp.P4PResult> backCall = App.get().p4pHttp().p4pGET(urlReset);
                        backCall.execSync();
                    }
                    else {
                        // Every remaining branch calls storeAppIdResult in the same way, so new,
                        // first-time, changed and unchanged replies all reach setUserId, which
                        // picks the event.
                        if (appIdGetResult.isNew()) {
                            storeAppIdResult(udid, appIdGetResult);
                        }
                        else {
                            if (getUserId() == null) {
                                storeAppIdResult(udid, appIdGetResult);
                            }
                            else {
                                if (!Objects.equals(appIdGetResult.appId, getUserId().appId)) {
                                    storeAppIdResult(udid, appIdGetResult);
                                }
                                else {
                                    storeAppIdResult(udid, appIdGetResult);
                                }
                            }
                        }
                    }

                } catch (Throwable t) {
                    //ignore
                }
            }
        };
        App.get().getP4PSerialExecutor().execute(task);
    }

    /**
     * Queues a task that registers this device's udid under the given appId. On an ok status the
     * id takes that appId through setUserId. evAppIdRegisterDevice is posted with the status after
     * any HTTP reply, while an HTTP failure reschedules the task without posting.
     */
    public void performRegisterDevice(final String appId) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    App.logf(TAG, "performing register device for " + appId);
                    final P4PHttp.Call<AppIdRegisterDeviceResult> call;
                    String url = App.get().getState().getP4PAppData().appIdRegisterDeviceUrl();

                    String udid = null;
                    if (getUserId() == null) {
                        udid = getUdid();
                    }
                    else {
                        udid = getUserId().udid;
                    }
                    while (udid == null && !mUdidFailed) {
                        try {
                            Thread.sleep(500);
                        } catch (Throwable t1) {
                            //ignore
                        }
                        if (getUserId() == null) {
                            udid = getUdid();
                        }
                        else {
                            udid = getUserId().udid;
                        }
                    }
                    FF.assertNotNull(udid);
                    Uri.Builder builder = Uri.parse(url).buildUpon();
                    builder.appendQueryParameter(K_UDID, udid);
                    builder.appendQueryParameter(K_APPID, appId);

                    final Uri uri = builder.build();

                    final AppIdRegisterDeviceResult appIdSetResult = new AppIdRegisterDeviceResult();

                    call = App.get().p4pHttp().p4pGET(uri).processResponseWith(appIdSetResult);
                    call.execSync();

                    if (!appIdSetResult.httpOk()) {
                        //retry later
                        App.get().getP4PSerialExecutor().schedule(this, 120L, TimeUnit.SECONDS);
                        return;
                    }

                    if (!appIdSetResult.statusOk()) {
                        App.logf(TAG, "performRegisterDevice failed! Error message: " + appIdSetResult.getErrorMsg());
                    }
                    else {
                        App.logf(TAG, "performRegisterDevice successful for " + appId);

                        // Without a current id, the new one has null SSO fields; otherwise only
                        // the appId changes and the SSO data is kept.
                        final UserId newUserId = getUserId() == null
                                                 ? new UserId(udid, appId, null, null)
                                                 : getUserId().withNewAppId(appId);
                        setUserId(newUserId);
                    }

                    EV.post("evAppIdRegisterDevice", appIdSetResult.statusOk());
                } catch (Throwable t) {
                    //ignore
                }
            }
        };
        App.get().getP4PSerialExecutor().execute(task);
    }

    /**
     * Queues a task that unregisters the udid and appId of the given id, both taken from the
     * argument. On success it clears the current appId and requests a new one. The event is posted
     * only in that case, so its flag is always true; a status failure only logs and returns.
     */
    public void performUnregisterDevice(final UserId userId) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    App.logf(TAG, "performing unregister device for " + String.valueOf(userId));
                    final P4PHttp.Call<AppIdUnregisterDeviceResult> call;
                    String url = App.get().getState().getP4PAppData().appIdUnregisterDeviceUrl();

                    String udid = userId.udid;

                    final String appId = userId.appId;

                    Uri.Builder builder = Uri.parse(url).buildUpon();
                    builder.appendQueryParameter(K_UDID, udid);
                    builder.appendQueryParameter(K_APPID, appId);

                    final Uri uri = builder.build();

                    final AppIdUnregisterDeviceResult appIdSetResult = new AppIdUnregisterDeviceResult();

                    call = App.get().p4pHttp().p4pGET(uri).processResponseWith(appIdSetResult);
                    call.execSync();

                    if (!appIdSetResult.httpOk()) {
                        //retry later
                        App.get().getP4PSerialExecutor().schedule(this, 120L, TimeUnit.SECONDS);
                        return;
                    }

                    if (!appIdSetResult.statusOk()) {
                        App.logf(TAG, "performUnregisterDevice failed! Error message: " + appIdSetResult.getErrorMsg());
                        return;
                    }
                    else {
                        // Assigned directly rather than through setUserId, so no user id event
                        // fires and nothing is saved here; the app's user id policy is then asked
                        // for a new app id.
                        mCurrUserId = mCurrUserId.withNewAppId(null);

                        App.logf(TAG, "performUnregisterDevice successful for " + String.valueOf(userId));

                        //get a new appId
                        App.get().getUserIdPolicy().performAppIdGet();
                    }

                    EV.post("evAppIdUnregisterDevice", appIdSetResult.statusOk());
                } catch (Throwable t) {
                    //ignore
                }
            }
        };
        App.get().getP4PSerialExecutor().execute(task);
    }

    /**
     * The id is passed in, not read from the current state.
     */
    public void performUnregisterAllOthers(final UserId userId) {
        App.get().getP4PSerialExecutor().execute(new UnregisterAllOthersTask(userId));
    }


    /**
     * Runs on the executor, so the write happens after this returns.
     */
    protected void saveUserIdModel(final UserId userId) {
        App.get().getP4PSerialExecutor().execute(new SaveUserIdModelTask(userId));
    }

    /**
     * Posts evUserIdEstablished if no id was held, evUserIdChanged if one was, or
     * evUserIdrefreshed when the id equals its prev. Unlike setUserId, it does not save. Example:
     * if the stored model is built while no id is held, prev is null, hasChanged is true, and
     * evUserIdEstablished follows.
     */
    protected synchronized void setLoadedUserId(UserId userId) {
        final boolean isFirst = mCurrUserId == null;

        mCurrUserId = userId;

        if (mCurrUserId.hasChanged()) {
            final String ev = isFirst ? "evUserIdEstablished" : "evUserIdChanged";
            EV.post(ev, mCurrUserId);
        }
        else {
            EV.post("evUserIdrefreshed", mCurrUserId);
        }
    }

    /**
     * Chooses the event as setLoadedUserId does and also queues a save for changed ids. hasChanged
     * compares with the id that was current when the argument was built, not necessarily with the
     * value replaced here. Events are posted while the lock is held.
     */
    protected synchronized void setUserId(UserId userId) {
        final boolean isFirst = mCurrUserId == null;

        mCurrUserId = userId;

        if (mCurrUserId.hasChanged()) {
            final String ev = isFirst ? "evUserIdEstablished" : "evUserIdChanged";
            EV.post(ev, mCurrUserId);

            saveUserIdModel(mCurrUserId);
        }
        else {
            EV.post("evUserIdrefreshed", mCurrUserId);
        }
    }

    public synchronized UserId getUserId() {
        return mCurrUserId;
    }

    public synchronized boolean isUserEstablished() {
        return mCurrUserId != null;
    }


    //RECV

    @Override
    public boolean uiEvent(String evName, Object data) {
        // Each payload is cast to the type its event carries: a PurchaseTag list for restores, the
        // AppState for init done.
        if (evName.equals("evPayLibPurchasesRestored")) {
            onPayLibPurchasesRestored((List<PurchaseTag>) data);
        }
        else if (evName.equals("evAppInitDone")) {
            final AppState appState = (AppState) data;

            // The app id is fetched only when the app data was not loaded from cache.
            if (!appState.getP4PAppData().isLoadedFromCache()) {
                performAppIdGet();
            }
        }else if (evName.equals("evPayLibInitDone")) {
        }

        // Returns true for every event name, including ones with no action.
        return true;
    }
}
