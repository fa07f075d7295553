package com.obnomex.p4p.core;

/**
 * The library's own constants behind P4PLibStdConsts: one instance in {@link #get}, made by
 * {@link #create()}. The tracking server base is the system property "reader.p4plife.url"
 * (default: the local content server's /p4plife/ path).
 */
public class P4PConsts {

    public static P4PConsts get;

    public static void create() {
        get = new P4PConsts();
    }

    // tracking server log verify words
    public String VERIFY_WORD = "verify";
    public String VERIFY_OK = "ok";
    public String VERIFY_DISABLED = "disabled";

    public String FREE_ISSUE_PRODUCT_PREFFIX = "freeIssue.";

    public String PROD_P4PLIFE_TRACKING_MAIN_URL = System.getProperty("reader.p4plife.url", "http://localhost:8080/p4plife/");
    public String STA_P4PLIFE_TRACKING_MAIN_URL = PROD_P4PLIFE_TRACKING_MAIN_URL;

    public String PROD_MAIN_JSON_CHECKSUM_SEED = "p4pMainJson";
    public String PITC_CLOUD_MANAGER_SALT = "p4pCloud";

    // Google Play in-app billing v3: names of the service and of the signature check classes
    public String GPIAB3_PACKAGE = "com.android.vending";
    public String GPIAB3_INTENT = "com.android.vending.billing.InAppBillingService.BIND";
    public String GPIAB3_PUBLICKEY_CLASS = "java.security.PublicKey";
    public String GPIAB3_KEY_FACTORY_ALGORITHM = "RSA";
    public String GPIAB3_SIGNATURE_ALGORITHM = "SHA1withRSA";
    public String GPIAB3_SIGNATURE_CLASS = "java.security.Signature";
    public String GPIAB3_INITVERIFY_METHOD = "initVerify";
    public String GPIAB3_BYTEARRAY_TYPE = "[B";
    public String GPIAB3_VERIFY_METHOD = "verify";
    public String GPIAB3_UPDATE_METHOD = "update";
    public String GPIAB3_GETINSTANCE_METHOD = "getInstance";

    // in-app messages server credentials (Digest)
    public String INAPP_MSG_HTTP_USER = System.getProperty("reader.inappmsg.user", "inappmsg");
    public String INAPP_MSG_HTTP_PASS = System.getProperty("reader.inappmsg.pass", "inappmsg");
}
