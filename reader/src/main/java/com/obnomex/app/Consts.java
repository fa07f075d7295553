package com.obnomex.app;

/**
 * The app's own constants: one instance in {@link #get}, made by {@link #create()} (FAZBaseApp's
 * createAppConsts, before anything reads them). AppConstsProvider hands them to the library.
 * <p>
 * The content server is a setting: the system property "reader.base.url" (default: the local
 * content server, http://127.0.0.1:8765), and its Digest credentials "reader.http.user" /
 * "reader.http.pass" (default: the ones in the server's data folder, server.properties).
 */
public class Consts {

    public static Consts get;

    public static void create() {
        get = new Consts();
    }

    public String BUNDLE_ID = "net.faz.FAZAndroid";
    public String APP_VERSION = "1.0";

    // the P4P platform: app data, pdf places, app-id registry and issue downloads
    public String PROD_BASE_URL = System.getProperty("reader.base.url", "http://127.0.0.1:8765");
    public String STA_BASE_URL = PROD_BASE_URL;
    public String PREPROD_BASE_URL = PROD_BASE_URL;
    public String MAIN_JSON_COMPANY_PATH = "/p4p/company/7/app.json";
    public String HTTP_USERNAME = System.getProperty("reader.http.user", "p4p-reader");
    public String HTTP_PASSWORD = System.getProperty("reader.http.pass", "local-content-server");

    // passwords of the app's own crypted files (models, user id, access, prefs, cache)
    public String GENERAL_MODEL_PASSWORD = "faz-general-model";
    public String USER_ID_MODEL_PASSWORD = "faz-user-id-model";
    public String ACCESS_MODEL_PASSWORD = "faz-access-model";
    public String CRYPTED_PREFS_PASSWORD = "faz-crypted-prefs";
    public String CACHE_PASSWORD = "faz-cache";

    // store keys of the legacy P4P data the migration reads
    public String SETTINGS_SK = "faz-settings";
    public String ARCHIVE_STORE_SK = "faz-archive-store";
    public String ABO_STORE_SK = "faz-abo-store";

    // the Play licence key for purchase signatures: none here, so no purchase signature verifies
    public String GOOGLE_PUBLIC_KEY = "";

    // crash reporting app id
    public String APPCENTER_LIVE = "";

    // share-link service of the plus app (parameter hashSharePlusUrl of the app data)
    public String PLUS_SHARE_TOKEN = "";
    public String PLUS_SHARE_HTTP_USER = "";
    public String PLUS_SHARE_HTTP_PASS = "";
}
