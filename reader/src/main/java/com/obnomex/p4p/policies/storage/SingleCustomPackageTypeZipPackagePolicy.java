/*
 * Picks an issue's zip file and PDF size from the issue's JSON zip map. The map is keyed first by
 * platform and then by a single app-wide package type kept in default preferences. If any lookup
 * step fails or yields nothing, the issue's default zip name and PDF size are used instead.
 */
package com.obnomex.p4p.policies.storage;

import androidx.annotation.Nullable;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;

import org.json.JSONObject;

public class SingleCustomPackageTypeZipPackagePolicy implements PdfDocumentZipPackagePolicy {

    public static final String CUSTOM_PACKAGE_TYPE_PREF_KEY = "custom_package_type_key";

    /**
     * Uses the "phone" block on a smartphone UI when it exists and "default" otherwise, then takes
     * the package-type entry or falls back to that block's "default". For example, on a phone with
     * {"phone":{"hd":{"file":"a.zip"}}} and type "hd", the result is {"file":"a.zip"}. Malformed
     * JSON or a missing "default" key is caught and gives null.
     */
    @Nullable
    private JSONObject getCustomPackageTypeJSONObject(String zips, String packageType) {
        if (null == zips) {
            return null;
        }

        try {
            final JSONObject zipsJSON = new JSONObject(zips);
            JSONObject platformJsonObject = App.get().isSmartphoneUi() && zipsJSON.has("phone") ? zipsJSON.getJSONObject("phone") : zipsJSON.getJSONObject("default");

            if (null == platformJsonObject) {
                return null;
            }

            return platformJsonObject.has(packageType) ? platformJsonObject.getJSONObject(packageType) : platformJsonObject.getJSONObject("default");

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * apply() writes asynchronously, and the in-memory preferences see the new value immediately.
     */
    public static void setCustomPackageType(String packageType) {
        App.get().getDefaultPreferences().edit().putString(CUSTOM_PACKAGE_TYPE_PREF_KEY, packageType).apply();
    }

    @Override
    @Nullable
    public String getCustomPackageType(Issue issue) {
        // The issue argument is not consulted, so every issue gets the same stored type, or null
        // if none was set.
        return App.get().getDefaultPreferences().getString(CUSTOM_PACKAGE_TYPE_PREF_KEY, null);
    }

    @Override
    public String getIssueZip(Issue issue) {
        String issueZip = null;
        final String zips = issue.getIssueZips();
        if (null != zips) {
            final JSONObject customPackageTypeJSONObject = getCustomPackageTypeJSONObject(zips, getCustomPackageType(issue));
            // A missing "file" key yields null, which triggers the default below.
            issueZip = null != customPackageTypeJSONObject ? customPackageTypeJSONObject.optString("file", null) : null;
        }

        if (null == issueZip) {
            issueZip = issue.getIssueZipDefault();
        }

        return issueZip;
    }

    @Override
    public long getPdfSize(Issue issue) {
        long size = -1;

        final String zips = issue.getIssueZips();
        if (null != zips) {
            JSONObject customPackageTypeJSONObject = getCustomPackageTypeJSONObject(zips, getCustomPackageType(issue));
            // -1 marks an absent size, so an entry without "size" falls back to the default.
            size = null != customPackageTypeJSONObject ? customPackageTypeJSONObject.optLong("size", -1) : -1;
        }

        if (-1 == size) {
           size = issue.getPdfSizeDefault();
        }

        return size;
    }
}
