package com.obnomex.p4p.core;

/**
 * interface of app-specific consts.
 * */
public interface P4PLibAppConsts {
	
	/** pattern used in selecting the process on which services are going to run. 
	 * */
	public String APP_MAIN_PROCESS_NAME();
	
	
	/** PASSWORD used for MODEL file*/
	public String GENERAL_MODEL_PASSWORD();

	
	/** PASSWORD used for USER ID file**/
	public String USER_ID_MODEL_PASSWORD();

	
	/** PASSWORD used for ACCESS file**/
	public String ACCESS_MODEL_PASSWORD();

	/**pasword used in cache files*/
	public String CACHE_PASSWORD();
	
	/**in case necessary -- to encrypt*/
	public String CRYPTED_PREFS_PASSWORD();
	
	/**platform http credentials*/
	public String HTTP_USERNAME();
	
	/**
	 * Pairs with HTTP_USERNAME as the platform http credentials.
	 */
	public String HTTP_PASSWORD();

	/**stadnard filename -- must be overrided*/
	public String P4P_APP_DATA_URL_PATH();

	
	/**
	 * Base url for each platform environment: sta, preprod and prod.
	 */
	public String PLATFORM_BASE_URL_STA();

	public String PLATFORM_BASE_URL_PREPROD();

	public String PLATFORM_BASE_URL_PROD();
	
	/**
	 * Sent as the app version parameter and used in the user agent.
	 */
	public String APP_VERSION();
	
	/**
	 * Sent under both application id keys in the standard parameters.
	 */
	public String APPLICATION_ID();
	
	public boolean USES_PAGE_BY_PAGE_PDF();
	public boolean USES_PAGE_BY_PAGE_HTML();

    public String GOOGLE_PUBLIC_KEY();
}
