/*
 * Collects a recipient, subject and body, either set one by one on the Builder or filled in by
 * setupStandardFeedback, and on launch copies them into a fresh FeedbackMail that fires an
 * ACTION_SENDTO mailto intent. The standard recipient is looked up in the app state's feedback map
 * by device language, then default language, then the "de" key. The standard body fills a string
 * template with app, OS and device details. When no app can handle the intent, nothing is shown
 * and no error reaches the caller.
 */
package com.obnomex.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PInstanceParams;
import com.obnomex.p4plib.R;

import org.json.JSONObject;

/**
 * Builder for launching of feedback mail composition
 */
public class FeedbackMail {
    /**
     * Set only by Builder.launch; a null subject or body is left out of the intent, and a null
     * address becomes an empty recipient.
     */
    private String emailAddress;
    private String emailSubject;
    private String emailBody;

    public static Builder builder(Context ctx) {
        return new Builder(ctx);
    }

    public static class Builder {
        private Context context;

        private String emailAddress = null;
        private String emailSubject = null;
        private String emailBody = null;

        public Builder(Context ctx) {
            this.context = ctx;
        }

        public Builder emailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
            return this;
        }

        public Builder emailBody(String emailBody) {
            this.emailBody = emailBody;
            return this;
        }

        public Builder emailSubject(String emailSubject) {
            this.emailSubject = emailSubject;
            return this;
        }

        /**
         * Launches activity to compose the letter according to parameters set.
         */
        public void launch() {
            final FeedbackMail feedback = new FeedbackMail();
            feedback.emailAddress = emailAddress;
            feedback.emailSubject = emailSubject;
            feedback.emailBody = emailBody;
            feedback.launch(context);
        }

        /**
         * Sets up the standard feedback e-mail request.
         */
        public Builder setupStandardFeedback() {
            // Overwrites anything set earlier through the setters, so call the setters afterwards
            // to override parts of the standard mail; the address may come back null.
            emailAddress = getStandardFeedbackMail();
            emailSubject = getStandardEmailSubject(context);
            emailBody = getStandardEmailBody(context);

            return this;
        }
    }

    //========================================== helper method ========================================================

    /**
     * @return new request template for standard e-mail feedback
     */
    private static String getStandardEmailBody(Context ctx) {
        // A null UDID or app id is replaced by the "empty field" resource text so the template
        // never shows "null".
        final P4PInstanceParams params = App.get().p4pInstanceParams();

        String udid = params.getUDID();
        if (udid == null) {
            udid = ctx.getString(R.string.feedbackEmptyField);
        }

        String appid = params.getAPPID();
        if (appid == null) {
            appid = ctx.getString(R.string.feedbackEmptyField);
        }

        String appVersion = App.get().getAppVersionFull();
        String osVersionAndType = params.getOsType() + " " + params.getOsVersion();
        String deviceProfile = params.getDeviceType();
        String appName = ctx.getString(R.string.app_name);

        // Arguments are positional and must match the placeholder order in feedbackBodyTemplate.
        return ctx.getString(R.string.feedbackBodyTemplate, appVersion, osVersionAndType, deviceProfile, udid, appid, appName);
    }

    /**
     * @return subject for the standard e-mail feedback
     */
    private static String getStandardEmailSubject(Context ctx) {
        return ctx.getString(R.string.feedbackSubject);
    }

    /**
     * @return default e-mail feedback mail address that corresponds to the device language
     */
    @Nullable
    private static String getStandardFeedbackMail() {
        final AppState state = App.get().getState();
        // Without app state there is no feedback map, so no standard address is available.
        if (state == null) {
            return null;
        }

        String email;
        final JSONObject feedback = state.getP4PAppData().getFeedbackEmails();

        // try deviceLangCode to get appropriate email
        String deviceLangCode = App.get().getLocalizationPolicy().getCurrentDeviceLangCode().toLowerCase();
        // optString with a null fallback yields null for a missing key, which drives the next
        // fallback step.
        email = feedback.optString(deviceLangCode, null);
        if (email == null) {
            // try default language
            deviceLangCode = App.get().getLocalizationPolicy().getDefaultLangCode();
            email = feedback.optString(deviceLangCode, null);

            // try fallback 'de' email
            if (email == null) {
                email = feedback.optString("de", null);
            }
        }

        return email;
    }

    private void launch(Context ctx) {
        // EXTRA_EMAIL gets a one-element array, so a missing address becomes an empty string
        // rather than a null entry.
        if (emailAddress == null) {
            emailAddress = "";
        }

        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // A bare "mailto:" with ACTION_SENDTO lets only mail apps answer the intent.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});

        if (emailSubject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        }

        if (emailBody != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        }

        try {
            // If no activity handles the intent, the ActivityNotFoundException is swallowed and
            // the call returns quietly.
            ctx.startActivity(emailIntent);
        } catch (ActivityNotFoundException ignore) {
        }
    }
}
