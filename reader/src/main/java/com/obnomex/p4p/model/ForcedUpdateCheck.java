/*
 * Decides whether the installed app version is below the minimum required for the device's OS
 * version. forceUpdate reads the "minVersion" map under "Android" in the app settings, keeps
 * entries whose values contain no letters, takes the value of the longest allowed prefix of the OS
 * version string (or else "default") and compares it with the app version. A missing settings
 * object, map or result falls back to the single minimum version held by the app data.
 * forceUpdateCheckTest runs the same prefix lookup over fixed OS versions, against both the
 * platform map and a built-in map, and returns the results as text lines.
 */
package com.obnomex.p4p.model;

import android.text.TextUtils;

import com.obnomex.p4p.core.App;
import com.obnomex.util.VersionComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForcedUpdateCheck {
    public static final String DBG_TAG = "ForcedUpdateCheck";
    public static final boolean DBG = false;

    /**
     * Supplies both the settings JSON and the fallback minimum version.
     */
    private P4PAppData mAppData;

    public ForcedUpdateCheck (P4PAppData appData) {
        mAppData = appData;
    }


    //for test - resolves min versions from platform settings and from test cases for sample os versions

    /*
     *  returns description of test as arraylist of strings
     */
    public static ArrayList<String> forceUpdateCheckTest(MainJSON mainJson) {
        // Sample OS versions, including a non-numeric one and multi-digit parts such as "10.1.0"
        // and "4.1.11", that exercise the prefix rules.
        String[] osVersionsArray = new String[] {"test", "1.0.1", "1.1.0", "10.1.0", "2.0.1",   "2", "2.3.3", "4.0.3", "4.0.4", "4.1.11", "4.1.1", "4.1", "4.1.100", "4.2", "4.2.1", "4.3", "4.4.4", "5"};
        ArrayList<String> description = new ArrayList<String>();
        description.add("Results are presented as: \n\"os version --> minVersion for this os\"\n null in minVersion means no settings found for this os - it would check old parameters ");
        description.add("This dialog shows results of ForceUpdateCheck for os versions: ");
        description.add(TextUtils.join(", ", osVersionsArray) + "\n");

        //current platform settings
        HashMap<String, String> testedParameters = null;
        try {
            // The settings string is parsed, its "Android" value is taken as text and parsed
            // again, and "minVersion" is handled the same way. A missing level yields an empty
            // string that makes the JSONObject constructor throw, which skips the rest of the
            // platform section while the built-in cases below still run.
            JSONObject appSettings = new JSONObject(new JSONObject(mainJson.getAppSettingsJsonStr()).optString("Android"));
            JSONObject minAppVersion = new JSONObject(appSettings.optString("minVersion"));
            Iterator<String> minVersionKeys = minAppVersion.keys();
            testedParameters = new HashMap <String, String> ();

            String key;
            // Headers are added only when the platform map has at least one key.
            if (minVersionKeys.hasNext()) {
                description.add("This results come from current settings on platform: ");
                description.add("Platform settings: ");
            }
            while (minVersionKeys.hasNext()) {
                key = minVersionKeys.next();
                String minVersion = minAppVersion.optString(key);

                testedParameters.put(key, minVersion);
                description.add("OS: " + key + " minVersion:  " + minVersion);
            }
            for (int i = 0; i < osVersionsArray.length; ++i)
                description.add(osVersionsArray[i] + " --> " + findMinVersionForThisSystemTest(osVersionsArray[i], testedParameters));
            description.add("");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //test version list
        HashMap<String, String> testParameters = new HashMap<String, String>()
        {{
            put("2.8", "2.8.0");
            put("3.0.2", "3.0.2");
            put("4", "4.0.0");
            put("4.1", "4.1.0");
            put("4.1.1", "4.1.1");
            put("4.1.10", "4.1.10");
            put("4.1.15", "4.1.15");
            put("4.1/2.3", "4.1.3");
            put("4.2.11", "4.2.11");
            put("4.3", "4.3.0");
            put("4.3.1.1", "4.3.1");
            put("5.", "5.0.0");
            put("10", "10.0.0");
            put("42.1.1", "42.0.0");

        }};

        description.add("This results come from test cases set in ForceUpdateCheck class: ");
        description.add("Test settings: ");
        String minVersion;
        for (String version : testParameters.keySet()) {
            minVersion = testParameters.get(version);

            description.add("OS: " + version + " minVersion:  " + minVersion);
        }
        description.add("");

        for (int i = 0; i < osVersionsArray.length; ++i)
            description.add(osVersionsArray[i] + " --> " + findMinVersionForThisSystemTest(osVersionsArray[i], testParameters));

        return description;
    }

    /** Whether cutting cut characters off version ends inside its major part, as "1" of "12". */
    private static boolean cutsMajorPart(String version, int cut) {
        int end = version.length() - cut;
        // cut > 0 is tested first, so the uncut string never reaches charAt(length). Example: for
        // "10.1.0" a cut of 5 leaves "1", which has no dot and is followed by the digit "0", so it
        // is skipped; a cut of 4 leaves "10", followed by a dot, so it is kept.
        return cut > 0 && version.lastIndexOf('.', end - 1) < 0 && Character.isDigit(version.charAt(end));
    }

    /*
     *  static method for tests
     */
    private static String findMinVersionForThisSystemTest(String version, HashMap<String, String> forceUpdatePlatformAppVersion) {

        // Cuts one character at a time from the right, so the first key found is the longest
        // usable prefix. An empty version skips the loop and goes straight to "default", and null
        // means neither a prefix key nor "default" exists.
        for (int i = 0; i < version.length(); ++i) { //os version i.e. 1.2.3

            String checkedOsVersion = version.substring(0, version.length() - i);
            if (cutsMajorPart(version, i))
                continue;
            if (forceUpdatePlatformAppVersion.containsKey(checkedOsVersion)) //for key 1.2.3 - / 1.2.3 / 1.2 / 1 / default
                return forceUpdatePlatformAppVersion.get(checkedOsVersion); //returns minVersion of current OS
        }

        if (forceUpdatePlatformAppVersion.containsKey("default"))
            return forceUpdatePlatformAppVersion.get("default");

        return null;
    }

//<Android>
//	<minVersion>   //can contain version suffix  - for exception 4.2/2.4 -- no suffix!!!
//		<1.2>2.3.5</1.2>
//		<1>3.3.5</1>
//		<default>2.2.0</default>
//	</minVersion>
//</Android>
    /**
     * @param appVersion
     * @return true if app version must be updated else false
     */
    public boolean forceUpdate(String appVersion) {
        //get <minVersion> Android Objects
        JSONObject appVersionJson = null;
        JSONObject settings = null;

        settings = mAppData.getSettingsJSONObject();
        if (settings == null) {
            return oldForceUpdateCheck(appVersion);
        } else {
            appVersionJson = settings.optJSONObject("Android");
        }

        return forceUpdate(appVersionJson, appVersion);
    }

    private boolean forceUpdate(JSONObject appVersionJson, String appVersion) {
        if (appVersionJson == null) {
            return oldForceUpdateCheck(appVersion);
        }

        JSONObject minAppVersion = appVersionJson.optJSONObject("minVersion");

        if (minAppVersion == null) {
            return oldForceUpdateCheck(appVersion);
        }

        String minVersion;
        HashMap<String, String> forceUpdatePlatformAppVersion = new HashMap<String, String>();

        Iterator<String> minVersionKeys = minAppVersion.keys();
        String key;
        while (minVersionKeys.hasNext()) {
            key = minVersionKeys.next();
            minVersion = minAppVersion.optString(key);

            // Values containing a letter are dropped, but an empty value is kept; if that value
            // wins the lookup, the check below falls back to the app data minimum instead of
            // trying a shorter key or "default".
            if (isValidVersionName(minVersion)) {
                forceUpdatePlatformAppVersion.put(key, minVersion);
            }
        }

        minVersion = findMinVersionForThisSystem(forceUpdatePlatformAppVersion);

        if (minVersion == null || minVersion.length() == 0) {
            return oldForceUpdateCheck(appVersion);
        }

        // An update is forced only when the comparator returns exactly -1 for (minVersion,
        // appVersion); 0 or 1 yield false.
        return VersionComparator.compare(minVersion, appVersion) == -1;
    }

    private boolean oldForceUpdateCheck(String appVersion) {
        String minVersion = mAppData.getMinVersionAndroidApp();
        int compareResult = VersionComparator.compare(minVersion, appVersion);
        return compareResult == -1;
    }

    private boolean isValidVersionName(String str) {
        if (str == null || str.length() == 0)
            return true;
        // A single letter anywhere rejects the value, e.g. "2.3.5b"; digits, dots and other
        // symbols pass.
        return ! Pattern.matches(".*[a-zA-Z].*",str) ;
    }

    private String findMinVersionForThisSystem(HashMap<String, String> forceUpdatePlatformAppVersion) {
        // Same prefix walk as the test variant, but it reads the OS version of the running
        // instance.
        String version = App.get().p4pInstanceParams().getOsVersion(); //os version i.e. 1.2.3

        String checkedOsVersion;
        for (int i = 0; i < version.length(); ++i) {

            // Character prefix match as in findMinVersionForThisSystemTest, except that a cut inside
            // the major part is skipped: OS "4.1.11" also hits key "4.1.1" before "4.1".
            checkedOsVersion = version.substring(0, version.length() - i);
            if (cutsMajorPart(version, i))
                continue;
            if (forceUpdatePlatformAppVersion.containsKey(checkedOsVersion)) //for key 1.2.3 - / 1.2.3 / 1.2 / 1 / default
            {
                return forceUpdatePlatformAppVersion.get(checkedOsVersion); //returns minVersion of current OS
            }
        }

        if (forceUpdatePlatformAppVersion.containsKey("default")) {
            return forceUpdatePlatformAppVersion.get("default");
        }

        return null;
    }

    /**
     * Drops whole dot-separated parts instead: "4.1.11" tries only "4.1.11", "4.1" and "4", so
     * unlike the character walk it never reaches a key such as "4.1.1".
     */
    private String findMinVersionForThisSystemOld(HashMap<String, String> forceUpdatePlatformAppVersion) {
        String version = App.get().p4pInstanceParams().getOsVersion(); //os version i.e. 1.2.3

        ArrayList<String> versionParts = new ArrayList<String>(Arrays.asList(version.split("\\.")));
        int versionPartsSize = versionParts.size();
        String checkedOsVersion;
        for (int i = 0; i < versionPartsSize; ++i) {

            checkedOsVersion = TextUtils.join(".", versionParts);
            if (forceUpdatePlatformAppVersion.containsKey(checkedOsVersion)) //for key 1.2.3 / 1.2 / 1 / default
                return forceUpdatePlatformAppVersion.get(checkedOsVersion); //returns min version of current OS

            versionParts.remove(versionParts.size() - 1);
        }

        if (forceUpdatePlatformAppVersion.containsKey("default"))
            return forceUpdatePlatformAppVersion.get("default");

        return null;
    }
}
