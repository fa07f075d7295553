/*
 * Supplies the library's app constants and secrets, mostly by returning the matching field of
 * Consts.get on each call. Three values are fixed in code instead: the main process name, and both
 * page-by-page flags, which are set to true. Every Consts-backed getter reads Consts.get at call
 * time, so Consts.create must run first. FAZBaseApp.createAppConsts calls it before constructing
 * this provider. The P4P_APP_DATA_URL_PATH getter returns the MAIN_JSON_COMPANY_PATH field.
 */
package com.obnomex.app;

import com.obnomex.p4p.core.P4PLibAppConsts;

final class AppConstsProvider implements P4PLibAppConsts {
    @Override
    public final String APPLICATION_ID() {
        return Consts.get.BUNDLE_ID;
    }

    @Override
    public final String GENERAL_MODEL_PASSWORD() {
        return Consts.get.GENERAL_MODEL_PASSWORD;
    }

    @Override
    public final String USER_ID_MODEL_PASSWORD() {
        return Consts.get.USER_ID_MODEL_PASSWORD;
    }

    @Override
    public final String ACCESS_MODEL_PASSWORD() {
        return Consts.get.ACCESS_MODEL_PASSWORD;
    }

    @Override
    public final String CRYPTED_PREFS_PASSWORD() {
        return Consts.get.CRYPTED_PREFS_PASSWORD;
    }

    @Override
    public final String CACHE_PASSWORD() {
        return Consts.get.CACHE_PASSWORD;
    }

    @Override
    public final String P4P_APP_DATA_URL_PATH() {
        return Consts.get.MAIN_JSON_COMPANY_PATH;
    }

    @Override
    public final String HTTP_USERNAME() {
        return Consts.get.HTTP_USERNAME;
    }

    @Override
    public final String HTTP_PASSWORD() {
        return Consts.get.HTTP_PASSWORD;
    }

    @Override
    public final String APP_VERSION() {
        return Consts.get.APP_VERSION;
    }

    @Override
    public final String PLATFORM_BASE_URL_PROD() {
        return Consts.get.PROD_BASE_URL;
    }

    @Override
    public final String PLATFORM_BASE_URL_STA() {
        return Consts.get.STA_BASE_URL;
    }

    @Override
    public final String PLATFORM_BASE_URL_PREPROD() {
        return Consts.get.PREPROD_BASE_URL;
    }

    @Override
    public final String APP_MAIN_PROCESS_NAME() {
        return "net.faz.FAZAndroid";
    }

    @Override
    public final boolean USES_PAGE_BY_PAGE_HTML() {
        return true;
    }

    @Override
    public final boolean USES_PAGE_BY_PAGE_PDF() {
        return true;
    }

    @Override
    public final String GOOGLE_PUBLIC_KEY() {
        return Consts.get.GOOGLE_PUBLIC_KEY;
    }
}
