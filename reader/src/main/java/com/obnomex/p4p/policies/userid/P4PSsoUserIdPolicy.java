/*
 * Adds single-sign-on state to the user-id policy. When the app reports evAppInitDone, an SSO
 * helper is built from the "SSO" settings section; if required settings are missing the helper
 * stays null and SSO features are skipped. Login, logout and profile fetches hand their network
 * work to the app's P4P serial executor, and their results come back through setUserId and
 * setUserInfo. Those methods post evSsoStateChanged when an SSO id appears or disappears and
 * evUserInfoChanged when the profile changes. The profile is cached encrypted in default
 * preferences under "userInfoModel" and reloaded whenever a user id is loaded.
 */
package com.obnomex.p4p.policies.userid;

import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.util.CryptedSharedPreferences;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.HttpHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P4PSsoUserIdPolicy extends UserIdPolicy
{
    /**
     * Stays null until evAppInitDone, and also afterwards when the SSO constructor throws; every
     * use below checks for null.
     */
    protected SSO mSSO = null;
    /**
     * Last known profile; setLoadedUserInfo sets it from storage without writing back, setUserInfo
     * sets it and persists it.
     */
    protected P4PSsoUserInfo mUserInfo = null;

    public P4PSsoUserInfo getUserInfo()
    {
        // May be null before any profile is loaded or fetched, and after logout clears it.
        return mUserInfo;
    }

    /**
     * False when no user id is stored yet; otherwise the id object decides.
     */
    public boolean isLoggedInToSSO()
    {
        final UserId uid = getUserId();
        if (uid == null)
        {
            return false;
        }
        return uid.isLoggedInToSSO();
    }

    /**
     * Reads the encrypted profile, decrypts it with the US-ASCII bytes of the app's model password
     * and parses it. A missing key returns without clearing mUserInfo, and any decrypt or parse
     * failure is swallowed, leaving the current profile in place.
     */
    protected void loadSavedUserInfoModel()
    {
        String model = null;
        try
        {
            model = App.get().getDefaultPreferences().getString("userInfoModel", null);
            if (model == null)
            {
                return;
            }

            // Must use the same password bytes and encoding as saveUserInfoModel, or stored data
            // will not decrypt.
            model = CryptoUtil.decryptString(model, App.get().getAppConsts().USER_ID_MODEL_PASSWORD().getBytes("US-ASCII"));
            setLoadedUserInfo( new P4PSsoUserInfo(model) );

        }
        catch (Throwable t)
        {
        }

    }

    /**
     * Writes the profile encrypted, or removes the key when given null so the next load finds
     * nothing; commit writes synchronously, and any failure is ignored.
     */
    protected void saveUserInfoModel(P4PSsoUserInfo model)
    {
        try
        {
            if (model != null)
            {
                // toJson returns the raw JSON the model was built from, so fields not held in the
                // model's own members are persisted too.
                String m = model.toJson().toString();
                m = CryptoUtil.encryptString(m, App.get().getAppConsts().USER_ID_MODEL_PASSWORD().getBytes("US-ASCII"));
                App.get().getDefaultPreferences().edit().putString("userInfoModel", m).commit();
            } else
            {
                App.get().getDefaultPreferences().edit().remove("userInfoModel").commit();
            }
        }
        catch (Throwable t)
        {

        }
    }

    /**
     * Runs when a stored id is loaded: userId must be non-null since it is dereferenced below.
     */
    @Override
    protected synchronized void setLoadedUserId(UserId userId)
    {
        super.setLoadedUserId(userId);

        // Without a previous id there is nothing to compare, so no SSO state event is posted.
        if (userId.prev != null)
        {
            // Gaining an SSO id posts true, losing one posts false; an unchanged presence posts
            // nothing.
            if (userId.prev.p4pSsoId == null && userId.p4pSsoId != null)
            {
                EV.post("evSsoStateChanged", true);
            }
            else if (userId.prev.p4pSsoId != null && userId.p4pSsoId == null)
            {
                EV.post("evSsoStateChanged", false);
            }
        }

        // Brings mUserInfo in line with the cached profile; an event follows only if it differs.
        loadSavedUserInfoModel();

    }

    /**
     * Same change check as setUserInfo but without saving, since the value just came from storage.
     * When mUserInfo is null, any model, including null, is stored and announced.
     */
    protected void setLoadedUserInfo(P4PSsoUserInfo model )
    {
        if (mUserInfo != null && mUserInfo.equals(model))
        {
            return; // no change
        }

        mUserInfo = model;

        EV.post("evUserInfoChanged", mUserInfo);
    }

    @Override
    protected synchronized void setUserId(UserId userId)
    {
        // dont allow setting SSO id in case we are not logged in yet
        boolean current_logged_in_sso = getUserId() == null;
        // With no stored id, an incoming id that is logged in to SSO is not stored at all; instead
        // a logout request is queued for it when SSO is configured.
        if (current_logged_in_sso && userId.isLoggedInToSSO())
        {
            // perform logout ...
            if (mSSO != null)
            {
                mSSO.logout(userId);
            }
        } else {
            // Otherwise the id is stored first, then the same SSO transition events as in
            // setLoadedUserId are posted.
            super.setUserId(userId);

            if (userId.prev != null)
            {
                if (userId.prev.p4pSsoId == null && userId.p4pSsoId != null)
                {
                    EV.post("evSsoStateChanged", true);
                }
                else if (userId.prev.p4pSsoId != null && userId.p4pSsoId == null)
                {
                    EV.post("evSsoStateChanged", false);
                }
            }
            // Refreshes the profile after every stored id: it is cleared at once when no longer
            // logged in, or fetched in the background.
            if (mSSO != null)
            {
                mSSO.updateUserInfo();
            }
        }
    }

    /**
     * Persists before posting, so listeners reading preferences see the new value; a null model
     * erases the saved copy.
     */
    protected void setUserInfo(P4PSsoUserInfo model)
    {
        if (mUserInfo != null && mUserInfo.equals(model))
        {
            return; // no change
        }

        mUserInfo = model;

        saveUserInfoModel(model);
        EV.post("evUserInfoChanged", mUserInfo);
    }

    /**
     * Null when SSO is disabled or the app has not finished initialising.
     */
    @Override
    public SSO sso()
    {
        return mSSO;
    }

    /**
     * Builds the SSO helper from the AppState passed with evAppInitDone; a constructor failure
     * leaves mSSO null. Every event is still forwarded to the parent policy.
     */
    @Override
    public boolean uiEvent(String name, Object data)
    {
        if (name.equals("evAppInitDone"))
        {
            try
            {
                mSSO = new SSO((AppState) data);
            }
            catch (Throwable t)
            {
                // disable SSO ...
            }
        }
        return super.uiEvent(name, data);
    }

    /**
     * Restored purchases have no effect on SSO state.
     */
    @Override
    public void onPayLibPurchasesRestored(List<PurchaseTag> restored)
    {

    }

    /**
     * Holds the SSO endpoints read from settings and runs the login, logout and profile requests.
     * Network work is handed to the app's P4P serial executor, so the public calls return before
     * any request completes.
     */
    public class SSO
    {
        public static final String TAG = "SSO";
        /**
         * Being false, the failure logs guarded by it never print; logout's progress logs are
         * unguarded.
         */
        private static final boolean DBG = false;

        /**
         * Same key the outer class uses for the cached profile.
         */
        public static final String PREF_USERINFO_MODEL = "userInfoModel";

        public static final String SSOID_PARAM_NAME = "p4pssoId";
        /**
         * Placeholders replaced in the logout suffix; the second evaluates to "{p4pssoId}".
         */
        public static final String LOGOUT_URL_UDID_PARAM_NAME = "{udid}";
        public static final String LOGOUT_URL_SSOID_PARAM_NAME = "{" + SSOID_PARAM_NAME + "}";

        /**
         * baseUrl, login and logout are required; the remaining values may be null.
         */
        protected final String mBaseUrl;
        protected final String mSuffixLogin;
        protected final String mSuffixLogout;
        protected final String mSuffixRegister;
        protected final String mSuffixLostPassword;
        protected final String mUserInfoUrl;
        protected final String mLoginEndpoint;

        /**
         * Throws "SSO Not enabled" when baseUrl, login or logout is missing, which uiEvent treats
         * as SSO disabled.
         */
        public SSO(AppState m) throws Exception
        {
            mBaseUrl = m.getP4PAppData().getSettings().getSetting("SSO", "baseUrl", null);
            mSuffixLogin = m.getP4PAppData().getSettings().getSetting("SSO", "login", null);
            mSuffixLogout = m.getP4PAppData().getSettings().getSetting("SSO", "logout", null);

            if (mBaseUrl == null || mSuffixLogin == null || mSuffixLogout == null)
                throw new Exception("SSO Not enabled");

            // A null login endpoint makes login() return false, and a null user-info URL makes
            // updateUserInfo skip its request.
            mSuffixRegister = m.getP4PAppData().getSettings().getSetting("SSO", "register", null);
            mSuffixLostPassword = m.getP4PAppData().getSettings().getSetting("SSO", "lost-password", null);
            mLoginEndpoint = m.getP4PAppData().getSettings().getSetting("SSO", "loginEndpoint", null);
            mUserInfoUrl = m.getP4PAppData().getSettings().getSetting("SSO", "userInfo", null);
        }

        protected CryptedSharedPreferences getCryptedPrefs()
        {
            return new CryptedSharedPreferences(App.get().getDefaultPreferences());
        }

        /**
         * Passes device and user values to the page's setParams function after URL-encoding each
         * in UTF-8. URLEncoder turns a quote into %27, so no value can end the single-quoted
         * literals early. Any failure, such as no stored user id, is swallowed.
         */
        public void callJavascriptSetParams(WebView view)
        {
            try
            {
                UserId uid = App.get().getUserIdPolicy().getUserId();
                String udidParam = URLEncoder.encode(uid.udid, "utf-8");
                String appOrSsoIdParam = uid.appId;
                if (appOrSsoIdParam != null)
                    appOrSsoIdParam = URLEncoder.encode(appOrSsoIdParam, "utf-8");
                if (uid.p4pSsoId != null)
                {
                    appOrSsoIdParam = uid.p4pSsoId;
                    appOrSsoIdParam = URLEncoder.encode(appOrSsoIdParam, "utf-8");
                }

                String applicationIdParam = URLEncoder.encode(App.get().getAppConsts().APPLICATION_ID(), "utf-8");
                String osTypeParam = URLEncoder.encode(App.get().p4pInstanceParams().getOsType(), "utf-8");
                String languageParam = URLEncoder.encode(App.get().p4pInstanceParams().getDeviceLanguageCode(), "utf-8");
                String countryParam = URLEncoder.encode(App.get().p4pInstanceParams().getDeviceCountryCode(), "utf-8");
                String osVersionParam = URLEncoder.encode(App.get().p4pInstanceParams().getOsVersion(), "utf-8");
                String deviceTypeParam = URLEncoder.encode(App.get().p4pInstanceParams().getDeviceType(), "utf-8");
                String appVersionParam = URLEncoder.encode(App.get().p4pInstanceParams().getAppVersion(), "utf-8");
                String carrierInfoParam = URLEncoder.encode(App.get().p4pInstanceParams().getDeviceCarrierInfo(), "utf-8");

                // Argument order: udid, app version, application id, OS version, device type,
                // language, country.
                view.loadUrl("javascript:setParams('"+udidParam+"','"+appVersionParam+"','" + applicationIdParam + "','" + osVersionParam + "','"+deviceTypeParam+"','"+languageParam+"','"+countryParam+"')");
            }
            catch (Throwable t)
            {
                if (DBG) App.logf(TAG, "Failed to set SSO webview parameters: " + t.getMessage());
            }

        }

        public String getLoginUrl()
        {
            return mBaseUrl + mSuffixLogin;
        }

        public String getRegisterUrl()
        {
            return mBaseUrl + mSuffixRegister;
        }

        public String getUserInfoUrl()
        {
            return mUserInfoUrl;
        }

        /**
         * Reads ids from a URL of the form .../webview/<appId>/<ssoId>[/<token>]. For
         * ".../webview/A1/S9/T7" this gives appId A1, ssoId S9 and token T7; without the third
         * segment the token is null. Returns true once the new id has been handed to setUserId.
         */
        public boolean processLoginSuccessUrl(String url)
        {
            try
            {
                int i = url.indexOf("webview/");
                // i > 0 rejects both a missing marker and a URL that starts with "webview/".
                if (i > 0)
                {
                    url = url.substring(i + "webview/".length());
                    // format: .../webview/<APPID>/<P4P_SSO_ID>[/<TOKEN>]
                    String[] parts = url.split("/");
                    // Fewer than two segments throws here, and the catch turns that into false.
                    String appId = parts[0];
                    String p4pSsoId= parts[1];
                    String token = null;
                    if (parts.length > 2)
                    {
                        token = parts[2];
                    }

                    // With no stored id, prev is null and the next line throws, so the result is
                    // false.
                    final UserId prev = getUserId();
                    UserId uid = prev.withNewP4pSsoId(p4pSsoId, token).withNewAppId(appId);

                    setUserId(uid);

                    {
                        return true;
                    }
                }
            }
            catch (Throwable t)
            {
                if (DBG) App.logf(TAG, t.getMessage());
            }
            return false;
        }

        /**
         * Returns false only when no login endpoint is configured; true means the request was
         * queued, not that login succeeded. On a good response the first array element's ids
         * become the new user id. Otherwise callbackFailure runs on the executor thread.
         */
        public boolean login(final String email, final String password, final Runnable callbackFailure)
        {
            if (mLoginEndpoint == null) return false;

            App.get().getP4PSerialExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    try
                    {
                        // 1. invoke login endpoint
                        HashMap<String, String> params = new HashMap<>();
                        params.put("email", email);
                        params.put("password", password);
                        // forceLogin is always sent as "1".
                        params.put("forceLogin", "1");

                        com.obnomex.p4p.core.P4PHttp.Response r =
                                App.get().p4pHttp().p4pPOST(mLoginEndpoint)
                                        .postParams(params).execSync();


                        if (r.commOk())
                        {
                            JSONArray array = new JSONArray( r.getContentStr());
                            if (array.length() > 0)
                            {
                                JSONObject item = array.getJSONObject(0);
                                // Missing keys yield null, so a response without p4pSsoId produces
                                // an id with no SSO id.
                                String appId = item.optString("appId", null);
                                String p4pSsoId = item.optString("p4pSsoId", null);
                                String token = item.optString("token", null);


                                final UserId prev = getUserId();
                                UserId uid = prev.withNewP4pSsoId(p4pSsoId, token).withNewAppId(appId);

                                setUserId(uid);

                                return;
                            }
                        }
                    }
                    catch (Throwable t)
                    {

                    }

                    // Reached on every path except the success return: communication failure, an
                    // empty array, or any exception.
                    if (callbackFailure != null)
                    {
                        callbackFailure.run();
                    }
                }
            });

            return true;
        }

        public void logout()
        {
            logout(getUserId());
        }

        /**
         * Does nothing when uid is null or not logged in to SSO. The queued task fills the logout
         * URL placeholders, sends a GET and, on a communication-level success whose body parses as
         * a JSON object, requests a new app id and posts evSsoStateChanged false. This task never
         * calls setUserId itself.
         */
        public void logout(final UserId uid)
        {


            if (uid == null || !uid.isLoggedInToSSO()) return;

            Runnable logoutTask = new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        App.logf(TAG, "performing logout for " + uid);

                        String logoutUrl = mBaseUrl + mSuffixLogout;

                        // String.replace substitutes every occurrence; a suffix without the
                        // placeholder is left unchanged.
                        logoutUrl = logoutUrl.replace(LOGOUT_URL_UDID_PARAM_NAME, uid.udid);
                        logoutUrl = logoutUrl.replace(LOGOUT_URL_SSOID_PARAM_NAME, uid.p4pSsoId);

                        HttpHelper.Response<String> r = HttpHelper.RequestGet(logoutUrl);

                        if (r.commStatusOk())
                        {
                            JSONObject json = new JSONObject( r.getContent() );

                            String appId = json.optString("appId", null);
                            String p4pSsoId = json.optString("p4pssoId", null);

                            // The new app id is requested before the state event is posted.
                            App.get().getUserIdPolicy().performAppIdGet();

                            App.logf(TAG, "logout successful for " + uid);

                            EV.post("evSsoStateChanged", false);
                        }
                    }
                    catch (Throwable t)
                    {
                        if (DBG) App.logf(TAG, "Logout failed");
                    }
                }
            };

            App.get().getP4PSerialExecutor().execute(logoutTask);
        }

        /**
         * When not logged in, the profile is cleared synchronously, which also removes the saved
         * copy. Otherwise the queued task reads the user id at run time, not at scheduling time,
         * and needs an SSO id, a token and a user-info URL before posting. Any failure leaves the
         * previous profile unchanged.
         */
        public void updateUserInfo()
        {
            if (!isLoggedInToSSO())
            {
                setUserInfo(null);
                return;
            }

            Runnable b = new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        final UserId uid = App.get().getUserIdPolicy().getUserId();
                        String userInfoUrl = getUserInfoUrl();

                        if (uid.p4pSsoId != null && uid.p4pUserSsoToken != null)
                        {
                            HashMap params = new HashMap<String, String>();
                            params.put("ssoId", uid.p4pSsoId);
                            params.put("token", uid.p4pUserSsoToken);

                            if (userInfoUrl != null)
                            {
                                try
                                {
                                    HttpHelper.Response<String> r = HttpHelper.RequestPost(userInfoUrl, params);

                                    if (r.httpOK())
                                    {
                                        String str = r.getContent();
                                        JSONArray array = new JSONArray(str);
                                        // The first array element is re-parsed into a JSONObject;
                                        // an empty array throws here and is caught below.
                                        JSONObject object = new JSONObject(array.get(0).toString());
                                        P4PSsoUserInfo userInfo = new P4PSsoUserInfo(object);
                                        // Saves and posts only when the profile differs from the
                                        // current one by equals.
                                        setUserInfo(userInfo);
                                    }
                                }
                                catch (Exception e)
                                {

                                }
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                    }

                }
            };
            App.get().getP4PSerialExecutor().execute(b);
        }
    }

    /**
     * Profile model built from a JSON object, which it keeps for persistence. Missing string
     * fields become "" because optString defaults to the empty string, and devices are sorted most
     * recently active first. Being an inner class, it needs an enclosing policy instance.
     */
    public class P4PSsoUserInfo
    {
        public JSONObject infoObject;
        public final String fullName;
        public final String email;
        public final String ssoId;
        /**
         * Never null after construction; empty when "devices" is absent or empty.
         */
        public List<P4PSsoUserDeviceInfo> devices;

        protected P4PSsoUserInfo(JSONObject object)
        {
            infoObject = object;

            fullName = object.optString("fullName");
            email = object.optString("email");
            ssoId = object.optString("ssoId");

            devices = new ArrayList<>();

            JSONArray devs = object.optJSONArray("devices");
            if (devs != null && devs.length() > 0)
            {
                for (int i = 0; i < devs.length(); i++)
                {
                    // A non-object entry yields null, and the device constructor then throws, so
                    // the whole model fails to build; both callers catch this.
                    JSONObject d = devs.optJSONObject(i);
                    P4PSsoUserDeviceInfo dev = new P4PSsoUserDeviceInfo(d);
                    devices.add(dev);
                }

                // Uses the device compareTo, so lastActive values 200 and 500 end up ordered 500,
                // 200.
                Collections.sort(devices);
            }
        }

        /**
         * Used when reading the cached model; malformed text throws JSONException.
         */
        public P4PSsoUserInfo(String jsonModel) throws JSONException
        {
            this(new JSONObject(jsonModel));
        }

        /**
         * infoObject is not compared, so an update that changes only other JSON fields counts as
         * no change and is not saved.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            P4PSsoUserInfo that = (P4PSsoUserInfo) o;
            // List equality depends on order, which is consistent because both lists are sorted
            // the same way.
            return Objects.equals(fullName, that.fullName) &&
                    Objects.equals(email, that.email) &&
                    Objects.equals(ssoId, that.ssoId) &&
                    Objects.equals(devices, that.devices);
        }

        @Override
        public int hashCode()
        {

            return Objects.hash(fullName, email, ssoId, devices);
        }

        /**
         * Returns the held object itself, so changes made to it alter what saveUserInfoModel
         * writes.
         */
        public JSONObject toJson()
        {
            return infoObject;
        }

        @Override
        public String toString()
        {
            return "P4PSsoUserInfo{" +
                    "fullName='" + fullName + '\'' +
                    ", email='" + email + '\'' +
                    ", ssoId='" + ssoId + '\'' +
                    '}';
        }

        /**
         * One device entry; missing fields become "" or 0.
         */
        public class P4PSsoUserDeviceInfo implements Comparable<P4PSsoUserDeviceInfo>
        {
            public final String type;
            public final String version;
            public final long lastActive;
            public final String sessionId;

            public P4PSsoUserDeviceInfo(JSONObject obj)
            {
                type = obj.optString("type");
                version = obj.optString("version");
                lastActive = obj.optLong("lastActive");
                sessionId = obj.optString("sessionId");
            }

            @Override
            public boolean equals(Object o)
            {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                P4PSsoUserDeviceInfo that = (P4PSsoUserDeviceInfo) o;
                return Objects.equals(type, that.type) &&
                        Objects.equals(version, that.version) &&
                        Objects.equals(lastActive, that.lastActive) &&
                        Objects.equals(sessionId, that.sessionId);
            }

            @Override
            public int hashCode()
            {

                return Objects.hash(type, version, lastActive, sessionId);
            }

            /**
             * Builds a fresh object from the four fields; the profile's own toJson returns the
             * stored JSON instead of calling this.
             */
            public JSONObject toJson()
            {

                JSONObject o = new JSONObject();
                try
                {
                    o.put("type", type);
                    o.put("version", version);
                    o.put("lastActive", lastActive);
                    o.put("sessionId", sessionId);
                }
                catch (JSONException e)
                {
                }
                return o;
            }

            /**
             * Swapping the arguments sorts in descending order, and Long.compare avoids the
             * overflow a subtraction of two longs could cause.
             */
            @Override
            public int compareTo(@NonNull P4PSsoUserDeviceInfo o)
            {
                // most recent first!
                return Long.compare(o.lastActive, lastActive);
            }
        }

    }
}
