package com.obnomex.p4p.core;

/**
 * interface of app-specific consts.
 * */
public interface P4PLibConsts {
	
	
	// external life tracking server log verify word
	public String VERIFY_WORD();

	public String VERIFY_OK();
	
	public String VERIFY_DISABLED();
	
	
	//static
	public String PRINTABO_PRODUCT_PREFFIX = "PrintAbo.";
	
	
	//custom product prefix for free issue selected from VIEW
	public String FREE_ISSUE_PRODUCT_PREFFIX();

	
	/**
	 * Fields assigned in this interface are implicitly static final and shared by every
	 * implementation; only the methods differ per implementation.
	 */
	public String PROBE_ABO_PREFFIX ="probeAbo.";
	
	public String PDF_PREVIEW_ZIP_SUFFIX=".preview.zip";
	
	//prod
	public String PROD_P4PLIFE_TRACKING_MAIN_URL();
	//sta
	public String STA_P4PLIFE_TRACKING_MAIN_URL();
	
	public String PROD_MAIN_JSON_CHECKSUM_SEED();
	
	public String PITC_CLOUD_MANAGER_SALT();

	/**
	 * The GPIAB3 names are supplied by the implementation as plain strings.
	 */
	public String GPIAB3_PACKAGE();

	public String GPIAB3_INTENT();
	
	public String GPIAB3_PUBLICKEY_CLASS();
	
	public String GPIAB3_KEY_FACTORY_ALGORITHM();
	
	public String GPIAB3_SIGNATURE_ALGORITHM();
	
	public String GPIAB3_SIGNATURE_CLASS();
	
	public String GPIAB3_INITVERIFY_METHOD();
	
	public String GPIAB3_BYTEARRAY_TYPE();
	
	public String GPIAB3_VERIFY_METHOD();
	
	public String GPIAB3_UPDATE_METHOD();
	
	public String GPIAB3_GETINSTANCE_METHOD();
	
	
	//single purchase is defines in each app config - if blank not used
	//example: SINGLE_PURCHASE_DATE_FORMAT_PATTERN = ".*RR10.*"
	public String SINGLE_PURCHASE_DATE_FORMAT_PATTERN = ".*yyyy_MM_dd.*";
	
	/**
	 * The pattern above is a regex that matches any name containing this format text literally.
	 */
	public String SINGLE_PURCHASE_DATE_FORMAT = "yyyy_MM_dd";
	
	
	public String DATA_PRIVACY_ASSET_FILENAME = "privacy.html";
	
	public String IMPRESSUM_ASSET_FILENAME = "impressum.html";
	
	//http config
	public String INAPP_MSG_HTTP_USER();
	public String INAPP_MSG_HTTP_PASS();
	
	
	public String ANDROID_PRICES_CSV_ASSET_FILENAME = "prices.csv";
	
	//standard coupon prefix
	public String COUPON_PRODUCT_PREFFIX = "COUPON-";

	/**
	 * P4P_DATE_FORMAT is day-level only. PRIMARY_DATE_FORMAT adds 24-hour time.
	 * RELEASE_DATE_FORMAT puts the day first and uses a two-digit year.
	 */
	public String P4P_DATE_FORMAT = "yyyy-MM-dd";
	public String PRIMARY_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public String RELEASE_DATE_FORMAT = "dd/MM/yy";
}
