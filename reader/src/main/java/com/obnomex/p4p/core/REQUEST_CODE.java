package com.obnomex.p4p.core;

/**
 * Request codes of the library's own activity requests, apart from the app's codes.
 */
public final class REQUEST_CODE {

    /** PermissionHandler's runtime-permission request. */
    public static final int ASK_FOR_PERMISSION = 7001;

    private REQUEST_CODE() {
    }
}
