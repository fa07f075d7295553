package com.obnomex.p4p.core;

import com.obnomex.p4plib.BuildConfig;

/**
 * Names of files and folders that a staging build must keep apart from a release build's.
 */
public final class BuildTypeNames {

    private BuildTypeNames() {
    }

    /**
     * E.g. "p4p" in a release build, "p4p-staging" in a staging one.
     */
    public static String buildTypeAwareName(String name) {
        return BuildConfig.STAGING ? name + "-staging" : name;
    }
}
