package com.obnomex.app.tracking

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import com.obnomex.app.R
import com.obnomex.p4p.core.App
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.creation.config
import com.sourcepoint.cmplibrary.creation.makeConsentLib
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import org.json.JSONObject

/**
 * The app's consent management: wraps the Sourcepoint CMP (configured by ConsentConfig). On each
 * resume of the main screen the CMP is asked for its consent message; the message view it hands
 * over is shown on top of the activity until the user decides. The decision switches the
 * trackers through FAZTrackingManager's per-tracker setters (which act only in consent mode) and
 * the external content of the HTML pages.
 *
 * Until a decision arrives, every tracker keeps its consent-mode default, which is "off": the
 * trackers and AdManager read a missing "pref<NAME>TrackingOn" as disabled, and external content
 * stays disabled.
 */
class ConsentManager private constructor() {

    private var consentLib: SpConsentLib? = null
    private var consentActivity: Activity? = null
    private var consentView: View? = null

    private val spClient = object : SpClient {
        override fun onUIReady(view: View) {
            consentView = view
            consentLib?.showView(view)
        }

        override fun onUIFinished(view: View) {
            consentLib?.removeView(view)
            if (consentView === view) consentView = null
        }

        override fun onAction(view: View, consentAction: ConsentAction): ConsentAction = consentAction

        override fun onConsentReady(consent: SPConsents) {
            applyConsent(consent)
        }

        override fun onError(error: Throwable) {
            // the CMP failed (no network, no message): the defaults stay in force
            consentView?.let { consentLib?.removeView(it) }
            consentView = null
        }

        override fun onSpFinished(sPConsents: SPConsents) {
        }

        override fun onNoIntentActivitiesFound(url: String) {
        }

        override fun onMessageReady(message: JSONObject) {
        }
    }

    /**
     * The app's tracking runs in consent mode: trackers are switched by the CMP's decision, not by
     * the legacy tracking switch of the privacy page.
     */
    fun isConsentEnabled(): Boolean = true

    /**
     * True when the user's decision did not grant external content (embeds of other sites in the
     * HTML pages); also before any decision.
     */
    fun getExternalContentDisabled(): Boolean =
        !App.get().defaultPreferences.getBoolean(PREF_EXTERNAL_CONTENT_ON, false)

    /**
     * The id the consent is stored under, shared with the web pages the app shows so they find the
     * same decision: the app's device id (udid).
     */
    fun getAuthId(): String? = try {
        App.get().userIdPolicy?.userId?.udid
    } catch (t: Throwable) {
        null
    }

    /**
     * Web pages (http/https) get the auth id; local files and inline content run no CMP.
     */
    fun shouldAuthenticateRequest(url: String?): Boolean {
        if (url == null || !isConsentEnabled()) return false
        return url.startsWith("https://", ignoreCase = true) || url.startsWith("http://", ignoreCase = true)
    }

    private fun libFor(activity: Activity): SpConsentLib {
        val lib = consentLib
        if (lib != null && consentActivity === activity) return lib
        dispose()
        return makeConsentLib(config(ConsentConfig), activity, spClient).also {
            consentLib = it
            consentActivity = activity
        }
    }

    /**
     * Asks the CMP whether the user has to decide (first start, changed vendor list); if so its
     * message is shown over the activity.
     */
    fun loadConsentView(activity: Activity) {
        if (!isConsentEnabled() || consentView != null) return
        try {
            libFor(activity).loadMessage(getAuthId())
        } catch (t: Throwable) {
            // no consent UI: the defaults stay in force
        }
    }

    /**
     * Opens the CMP's privacy manager, where the user changes an earlier decision (privacy page).
     */
    fun showConsentView(activity: Activity) {
        if (!isConsentEnabled()) return
        try {
            libFor(activity).loadPrivacyManager(PRIVACY_MANAGER_ID, PMTab.PURPOSES, CampaignType.GDPR)
        } catch (t: Throwable) {
        }
    }

    /**
     * Back is taken while a consent view is shown: the user has to decide in it.
     */
    fun onBackPressed(): Boolean = consentView != null

    /**
     * Releases the CMP of the main activity that ends.
     */
    fun dispose() {
        consentView?.let { consentLib?.removeView(it) }
        consentView = null
        consentLib?.dispose()
        consentLib = null
        consentActivity = null
    }

    /**
     * The trackers' states after the consent, and the auth id (hidden debug menu of the help page).
     */
    fun showDebugInfo(activity: Activity) {
        val info = FAZTrackingManager.get().debugInfoString() + "AuthId: " + getAuthId()
        AlertDialog.Builder(activity)
            .setTitle(R.string.consent_manager_debug_info_title)
            .setMessage(info)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * "Accept all" (every vendor granted) switches all trackers and external content on; any
     * refusal switches them off.
     */
    private fun applyConsent(consent: SPConsents) {
        val grants = consent.gdpr?.consent?.grants ?: return
        val granted = grants.isNotEmpty() && grants.values.all { it.granted }

        val tracking = FAZTrackingManager.get()
        tracking.setAdjustTrackingEnabled(granted)
        tracking.setAdobeTrackingEnabled(granted)
        tracking.setAppCenterTrackingEnabled(granted)
        tracking.setGoogleAdvertsEnabled(granted)
        tracking.setIvwTrackingEnabled(granted)
        tracking.setLocalyticsTrackingEnabled(granted)
        tracking.setP4PAnalyticsEnabled(granted)
        App.get().defaultPreferences.edit().putBoolean(PREF_EXTERNAL_CONTENT_ON, granted).apply()
    }

    companion object {
        const val PREF_EXTERNAL_CONTENT_ON = "prefEXTERNAL_CONTENTOn"

        /**
         * The CMP's privacy manager (placeholder, like ConsentConfig's property).
         */
        private const val PRIVACY_MANAGER_ID = "0"

        private val instance: ConsentManager by lazy { ConsentManager() }

        @JvmStatic
        fun get(): ConsentManager = instance
    }
}
