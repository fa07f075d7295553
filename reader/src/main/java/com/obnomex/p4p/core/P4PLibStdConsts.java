/*
 * Implements P4PLibConsts by reading each value from the shared instance held in P4PConsts.get, so
 * every getter returns a field of that one object and holds no data of its own. The constructor
 * makes sure that instance exists, and the getters depend on it having run first.
 */
package com.obnomex.p4p.core;

public class P4PLibStdConsts implements P4PLibConsts {
	
	public P4PLibStdConsts(){
		// create() runs only when no instance is present, so building more P4PLibStdConsts objects
		// does not call it again once the field is set.
		if(P4PConsts.get == null){
			P4PConsts.create();
		}
	}

	@Override
	public String FREE_ISSUE_PRODUCT_PREFFIX() {
		// Each getter reads P4PConsts.get at call time rather than copying the value in the
		// constructor.
		return P4PConsts.get.FREE_ISSUE_PRODUCT_PREFFIX;
	}

	@Override
	public String GPIAB3_BYTEARRAY_TYPE() {
		return P4PConsts.get.GPIAB3_BYTEARRAY_TYPE;
	}

	@Override
	public String GPIAB3_GETINSTANCE_METHOD() {
		return P4PConsts.get.GPIAB3_GETINSTANCE_METHOD;
	}

	@Override
	public String GPIAB3_INITVERIFY_METHOD() {
		return P4PConsts.get.GPIAB3_INITVERIFY_METHOD;
	}

	@Override
	public String GPIAB3_INTENT() {
		return P4PConsts.get.GPIAB3_INTENT;
	}

	@Override
	public String GPIAB3_KEY_FACTORY_ALGORITHM() {
		return P4PConsts.get.GPIAB3_KEY_FACTORY_ALGORITHM;
	}

	@Override
	public String GPIAB3_PACKAGE() {
		return P4PConsts.get.GPIAB3_PACKAGE;
	}

	@Override
	public String GPIAB3_PUBLICKEY_CLASS() {
		return P4PConsts.get.GPIAB3_PUBLICKEY_CLASS;
	}

	@Override
	public String GPIAB3_SIGNATURE_ALGORITHM() {
		return P4PConsts.get.GPIAB3_SIGNATURE_ALGORITHM;
	}

	@Override
	public String GPIAB3_SIGNATURE_CLASS() {
		return P4PConsts.get.GPIAB3_SIGNATURE_CLASS;
	}

	@Override
	public String GPIAB3_UPDATE_METHOD() {
		return P4PConsts.get.GPIAB3_UPDATE_METHOD;
	}

	@Override
	public String GPIAB3_VERIFY_METHOD() {
		return P4PConsts.get.GPIAB3_VERIFY_METHOD;
	}

	@Override
	public String INAPP_MSG_HTTP_PASS() {
		return P4PConsts.get.INAPP_MSG_HTTP_PASS;
	}

	@Override
	public String INAPP_MSG_HTTP_USER() {
		return P4PConsts.get.INAPP_MSG_HTTP_USER;
	}

	@Override
	public String PITC_CLOUD_MANAGER_SALT() {
		return P4PConsts.get.PITC_CLOUD_MANAGER_SALT;
	}

	@Override
	public String PROD_MAIN_JSON_CHECKSUM_SEED() {
		return P4PConsts.get.PROD_MAIN_JSON_CHECKSUM_SEED;
	}

	@Override
	public String PROD_P4PLIFE_TRACKING_MAIN_URL() {
		return P4PConsts.get.PROD_P4PLIFE_TRACKING_MAIN_URL;
	}

	@Override
	public String STA_P4PLIFE_TRACKING_MAIN_URL() {
		return P4PConsts.get.STA_P4PLIFE_TRACKING_MAIN_URL;
	}

	@Override
	public String VERIFY_DISABLED() {
		return P4PConsts.get.VERIFY_DISABLED;
	}

	@Override
	public String VERIFY_OK() {
		return P4PConsts.get.VERIFY_OK;
	}

	@Override
	public String VERIFY_WORD() {
		return P4PConsts.get.VERIFY_WORD;
	}
	
	

}
