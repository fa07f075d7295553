/*
 * Collects device, OS, app and user-id values from the App singleton and Android platform APIs and
 * attaches them to outgoing requests, either as query parameters on a Uri or as entries in a
 * String map. Many values go out under two names, an older and a newer spelling, carrying the same
 * value. The version code, the device-type string and the user agent are computed once and cached
 * on the instance. The user agent is rebuilt from one of two templates whenever the TrackingEntity
 * callbacks report a tracking change. The Uri variant only fills in parameters the Uri lacks,
 * while the map variant overwrites keys and leaves out the device-specific values when tracking is
 * off.
 */
package com.obnomex.p4p.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;


import com.obnomex.analytics.TrackingManager;
import com.obnomex.p4p.policies.userid.UserIdPolicy;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class P4PInstanceParams implements TrackingManager.TrackingEntity{
	public static final String P4P_API_VERSION = "1";
	
	public static final String PARAM_P4P_API = "p4p_api";
	public static final String PARAM_UDID = "udid";
	
	//p4pSsoId deprecated name
	public static final String PARAM_SSOID1 = "p4pssoId";
	
	/**
	 * Each renamed parameter is sent under both spellings with the same value, so a reader of
	 * either name gets it; the APPID, APPLICATION_ID, OS_TYPE, OS_VERSION and APP_VERSION pairs
	 * follow the same pattern.
	 */
	public static final String PARAM_SSOID2 = "p4pSsoId";
	
	
	//appid deprecated name
	public static final String PARAM_APPID1 = "appid";
	
	public static final String PARAM_APPID2 = "appId";
		
	//application_id deprecated name
	public static final String PARAM_APPLICATION_ID1 = "application_id";
	public static final String PARAM_APPLICATION_ID2 = "applicationId";
	
	//sys deprecated name
	public static final String PARAM_OS_TYPE1 = "sys";
	public static final String PARAM_OS_TYPE2 = "os_type";
	
	public static final String PARAM_LANGUAGE = "language";
	
	//os deprecated name
	public static final String PARAM_OS_VERSION1 = "os";
	public static final String PARAM_OS_VERSION2 = "os_version";
	
	public static final String PARAM_DEVICE_TYPE = "device_version";
	
	public static final String PARAM_COUNTRY = "country";
	
	//app_version deprecated name
	public static final String PARAM_APP_VERSION1 = "app_version";
	
	public static final String PARAM_APP_VERSION2 = "app";
	
	public static final String PARAM_CARRIER = "carrier";

    /**
     * -1 means not yet loaded; getAppVersionCode treats any value of 0 or more as a cached result.
     */
    protected int mAppVersionCode = -1;

	/**
	 * Package-private, so only code in this package creates instances.
	 */
	P4PInstanceParams(){
	}
	
	public String getAppPackageName(){
		return App.get().getPackageName();
	}
	
	public String getAppVersion(){
		return App.get().getAppConsts().APP_VERSION();
	}

    public int getAppVersionCode(){
        // A failed lookup leaves the field at -1, so the result is -1 and the next call asks the
        // package manager again instead of caching the failure.
        if(mAppVersionCode >= 0){
            return mAppVersionCode;
        }
        try {
            final PackageInfo info = App.get().getPackageManager().getPackageInfo(
                    App.get().getPackageName(), PackageManager.GET_META_DATA
            );
            mAppVersionCode = info.versionCode;
        } catch (Throwable e) {
        }
        return mAppVersionCode;
    }
	
	public String getDeviceCarrierInfo(){
		Configuration config = App.get().getResources().getConfiguration();
	    // Mobile country and network codes are joined as plain decimals, so mcc 262 with mnc 1
	    // gives "2621"; when the configuration holds no codes both are 0 and the result is "00".
	    return Integer.toString(config.mcc) + Integer.toString(config.mnc);
	}
	
	public String getDeviceCountryCode(){
		return this.getDeviceLocale().getCountry();
	}
	
	public String getDeviceLanguageCode(){
		return this.getDeviceLocale().getLanguage();
	}
	
	public Locale getDeviceLocale(){
		// The JVM default locale is used, not the resource configuration; getCountry returns an
		// empty string when the locale has no country, and that empty value is what the request
		// parameters carry.
		return Locale.getDefault();
	}

    /**
     * Volatile so a string built on one thread is seen by others; two threads may both build it,
     * which only repeats the same work.
     */
    protected volatile String mHardwareStr;

	public String getDeviceType() {
		// Samsung;GalaxyNexus;1184x720;320
        // need to cache
        if (mHardwareStr == null) {
            final String manufacturer = Build.MANUFACTURER;
            final String model = Build.MODEL;
            final int[] size = getDisplaySizeDp();
            // A failed display lookup leaves the size array at zeros, which appears here as
            // "0x0;0" and is then cached for the life of the instance.
            mHardwareStr = manufacturer + ";" + model + ";" + size[0] + "x" + size[1] + ";" + size[2];
        }
        return mHardwareStr;
	}

    /**
     * index 0 = smaller side, index 1 = larger side (both in dp)
     * index 2 = dpi value
     * @return smaller side; larger side; dpi
     */
	public int[] getDisplaySizeDp(){
        // Slots left unset by an exception stay 0, so callers always get a three-element array.
        int[] size = new int[3];
        try{
            WindowManager windowManager = (WindowManager) App.get().getSystemService(App.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            // The real metrics replace the values filled in by getMetrics, so the pixel sizes
            // below come from getRealMetrics.
            display.getRealMetrics(displayMetrics);
            float dpHeight = 0;
            float dpWidth = 0;
            float density = App.get().getResources().getDisplayMetrics().density;
            // Pixels are divided by the resource density and rounded; for example a 1080x2400
            // screen at density 2.75 gives width 393 and height 873 dp, and since width is the
            // smaller side the result is {393, 873, densityDpi}.
            dpHeight = Math.round(displayMetrics.heightPixels / density);
            dpWidth  = Math.round(displayMetrics.widthPixels / density);
            if (dpWidth > dpHeight) {
                size[0] = Math.round(dpHeight);
                size[1] = Math.round(dpWidth);
            } else {
                size[0] = Math.round(dpWidth);
                size[1] = Math.round(dpHeight);
            }

            size[2] = displayMetrics.densityDpi;

        }catch (Throwable e){
        }
        return size;
	}
	
	public String getOsType(){
		return "android";
	}
	
	public String getOsVersion(){		
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**should be implemented by session manager*/
	public String getAPPID(){
        // getUserId is called again for the field read; with no user id this returns null, and
        // both request builders then leave out the app id parameters.
        if (App.get().getUserIdPolicy().getUserId() != null) {
            return App.get().getUserIdPolicy().getUserId().appId;
        }
        return null;
	}
	
	/**should be implemented by session manager*/
	public String getSSOID(){
        if (App.get().getUserIdPolicy().getUserId() != null) {
            return App.get().getUserIdPolicy().getUserId().p4pSsoId;
        }
        return null;
	}
	
	/**
	 * should be implemented by session manager. 
	 * */
	public String getUDID(){
        if (App.get().getUserIdPolicy().getUserId() != null) {
            return  App.get().getUserIdPolicy().getUserId().udid;
        }
		// Without a user id the static UserIdPolicy.getUdid() value is returned instead, so the
		// udid parameter is still filled.
		return UserIdPolicy.getUdid();
	}

    protected volatile String mUserAgent;

	public String getUserAgent(){
        // The first call reads the tracking state once and caches the result; later changes reach
        // the cache only through onTrackingSwitchON and onTrackingSwitchOFF.
        if (mUserAgent == null) {
            final boolean tracking = TrackingManager.get().trackingIsON();
            mUserAgent = initUserAgent(tracking);
        }
        return mUserAgent;
	}

    // the full template is used only while tracking is on
    protected String initUserAgent(final boolean tracking) {
        // Values joined by ';' with a trailing ';', then lowercased, so package name and app
        // version are sent in lowercase as well.
        return String.format(
                tracking ? P4PInstanceParams.UA_FULL_TEMPLATE : P4PInstanceParams.UA_TRACKING_OFF_TEMPLATE
                , getOsType()
                , getOsVersion()
                , getAppPackageName()
                , getAppVersion()
                , getDeviceLanguageCode()
                , getDeviceCountryCode()
        ).toLowerCase();
    }

    @Override
    public void onTrackingSwitchOFF() {
        // Rebuilding here rather than clearing the field means getUserAgent keeps returning a
        // value that matches the new tracking state without asking TrackingManager again.
        mUserAgent = initUserAgent(false);
    }

    @Override
    public void onTrackingSwitchON() {
        mUserAgent = initUserAgent(true);
    }
	
	public static final String EMPTY = "";

	/**
	 * Positions 1 to 6 are os type, os version, package name, app version, language and country,
	 * matching the argument order in initUserAgent.
	 */
	public static final String UA_FULL_TEMPLATE = "%1$s;%2$s;%3$s;%4$s;%5$s;%6$s;";

    /**
     * Keeps only positions 1 and 3, so with tracking off the agent reads "android;;" followed by
     * the lowercased package name and ";;;;", with the same number of separators as the full
     * template.
     */
    public static final String UA_TRACKING_OFF_TEMPLATE = "%1$s;;%3$s;;;;";
	
	public Uri setupP4PHttpStdParams(Uri in){
		// The builder starts from the input Uri, so existing query parameters are kept and new
		// ones are appended after them.
		Uri.Builder builder = in.buildUpon();	
		
		try {
			// All values are read before anything is appended; Uri.Builder percent-encodes them,
			// so they are passed unencoded.
			String udid = getUDID();
			
			String appid = getAPPID();
			
			String sso = getSSOID();
			
			String applicationId = App.get().getAppConsts().APPLICATION_ID();
			
			String osType = getOsType();
			String language = getDeviceLanguageCode();
			String country = getDeviceCountryCode();
			String osVersion = getOsVersion();
			String deviceVersion = getDeviceType();
			String appVersion = getAppVersion();

			String carrier = getDeviceCarrierInfo();
			builder
				.appendQueryParameter(PARAM_P4P_API, "1");
            // Each parameter is appended only when the input has none by that name, so values the
            // caller already put in the Uri win, and the legacy and current names are checked
            // separately.
            if (in.getQueryParameter(PARAM_UDID) == null) {
                builder.appendQueryParameter(PARAM_UDID, udid);
            }
			
			//legacy code
			if(appid != null){
                if (in.getQueryParameter(PARAM_APPID1) == null) {
                    builder.appendQueryParameter(PARAM_APPID1, appid);
                }
                if (in.getQueryParameter(PARAM_APPID2) == null) {
                    builder.appendQueryParameter(PARAM_APPID2, appid);
                }
			}
			// App id and SSO id are added only when a user id exists; see getAPPID and getSSOID.
			if(sso != null){
                if (in.getQueryParameter(PARAM_SSOID1) == null) {
                    builder.appendQueryParameter(PARAM_SSOID1, sso);
                }
                if (in.getQueryParameter(PARAM_SSOID2) == null) {
                    builder.appendQueryParameter(PARAM_SSOID2, sso);
                }
			}

            if (in.getQueryParameter(PARAM_APPLICATION_ID1) == null) {
                builder.appendQueryParameter(PARAM_APPLICATION_ID1, applicationId);
            }
            if (in.getQueryParameter(PARAM_APPLICATION_ID2) == null) {
                builder.appendQueryParameter(PARAM_APPLICATION_ID2, applicationId);
            }

            if (in.getQueryParameter(PARAM_OS_TYPE1) == null) {
                builder.appendQueryParameter(PARAM_OS_TYPE1, osType);
            }
            if (in.getQueryParameter(PARAM_OS_TYPE2) == null) {
                builder.appendQueryParameter(PARAM_OS_TYPE2, osType);
            }
            if (in.getQueryParameter(PARAM_LANGUAGE) == null) {
                builder.appendQueryParameter(PARAM_LANGUAGE, language);
            }

            if (in.getQueryParameter(PARAM_OS_VERSION1) == null) {
                builder.appendQueryParameter(PARAM_OS_VERSION1, osVersion);
            }
            if (in.getQueryParameter(PARAM_OS_VERSION2) == null) {
                builder.appendQueryParameter(PARAM_OS_VERSION2, osVersion);
            }
            if (in.getQueryParameter(PARAM_DEVICE_TYPE) == null) {
                builder.appendQueryParameter(PARAM_DEVICE_TYPE, deviceVersion);
            }
            if (in.getQueryParameter(PARAM_COUNTRY) == null) {
                builder.appendQueryParameter(PARAM_COUNTRY, country);
            }
            if (in.getQueryParameter(PARAM_APP_VERSION1) == null) {
                builder.appendQueryParameter(PARAM_APP_VERSION1, appVersion);
            }
            if (in.getQueryParameter(PARAM_APP_VERSION2) == null) {
                builder.appendQueryParameter(PARAM_APP_VERSION2, appVersion);
            }
            if (in.getQueryParameter(PARAM_CARRIER) == null) {
                builder.appendQueryParameter(PARAM_CARRIER, carrier);
            }
		} catch (Throwable e) {
		}

		// If any step throws, appending stops there and the Uri is built from whatever was
		// appended so far.
		return builder.build();
	}

	/**
	 * Unlike the Uri variant, values are URL-encoded as UTF-8 and put into the given map,
	 * replacing any existing keys; the same map is returned.
	 */
	public Map<String, String> setupP4PHttpStdParams(Map<String, String> in){
		try {
			// Every value is encoded before the first put, so an exception during encoding, such
			// as from a null value, leaves the map unchanged.
			String udid = URLEncoder.encode(getUDID(), "utf-8");
			
			String appid = getAPPID();
			if(appid != null){
				appid = URLEncoder.encode(this.getAPPID(), "utf-8");
			}
			
			String sso = getSSOID();
			if(sso != null){
				sso = URLEncoder.encode(this.getSSOID(), "utf-8");	
			}
			
			String applicationId = App.get().getAppConsts().APPLICATION_ID();
			 applicationId= URLEncoder.encode(applicationId, "utf-8");
			
			String osType = URLEncoder.encode(this.getOsType(), "utf-8");
			
			String language = getDeviceLanguageCode();
			language = URLEncoder.encode(language, "utf-8");
			
			String country = getDeviceCountryCode();
			country = URLEncoder.encode(country, "utf-8");
			
			String osVersion = getOsVersion();
			osVersion = URLEncoder.encode(osVersion, "utf-8");
			
			String deviceVersion = getDeviceType();
			deviceVersion = URLEncoder.encode(deviceVersion, "utf-8");
			
			String appVersion = getAppVersion();
			appVersion = URLEncoder.encode(appVersion, "utf-8");
			
			String carrier = getDeviceCarrierInfo();
			carrier = URLEncoder.encode(carrier, "utf-8");
			
			in.put(PARAM_P4P_API, P4P_API_VERSION);
			in.put(PARAM_UDID, udid);
					
			//legacy code
			if(appid != null){
				in.put(PARAM_APPID1, appid);
				in.put(PARAM_APPID2, appid);
			}
			
			if(sso != null){
				in.put(PARAM_SSOID1, sso);
				in.put(PARAM_SSOID2, sso);
			}
			
			in.put(PARAM_APPLICATION_ID1, applicationId);
			in.put(PARAM_APPLICATION_ID2, applicationId);

			in.put(PARAM_OS_TYPE1, osType);
			in.put(PARAM_OS_TYPE2, osType);
			in.put(PARAM_LANGUAGE, language);

            // The tracking state is read at call time, so with tracking off the map carries only
            // the api version, udid, ids, os type and language.
            if(TrackingManager.get().trackingIsON()) {
                in.put(PARAM_OS_VERSION1, osVersion);
                in.put(PARAM_OS_VERSION2, osVersion);
                in.put(PARAM_DEVICE_TYPE, deviceVersion);
                in.put(PARAM_COUNTRY, country);
                in.put(PARAM_APP_VERSION1, appVersion);
                in.put(PARAM_APP_VERSION2, appVersion);
                in.put(PARAM_CARRIER, carrier);
            }
		} catch (Throwable e) {
		}

		return in;
	}

}
