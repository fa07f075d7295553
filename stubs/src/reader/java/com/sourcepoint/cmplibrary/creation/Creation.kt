// Stand-in for the Sourcepoint consent library's creation functions (package com.sourcepoint.cmplibrary.creation):
// config { } builds a configuration with SpConfigDataBuilder, makeConsentLib makes an activity's SpConsentLib.
// There is no consent platform here: asked for its message while no consent is stored, the library hands its
// client a plain message view (onUIReady) with two choices, "Alle akzeptieren" (every vendor granted) and
// "Ablehnen" (none); the choice is stored in the app's preferences file "sourcepoint-standin" and reported
// (onAction, onConsentReady, onUIFinished, onSpFinished). With a stored consent it reports that one, on the main
// looper: onConsentReady, then onSpFinished. The privacy manager hands over the same message view, stored consent or
// not, so the user decides anew.
package com.sourcepoint.cmplibrary.creation

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.GDPRConsent
import com.sourcepoint.cmplibrary.model.exposed.GDPRVendorGrant
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SPGDPRConsent

class SpConfig internal constructor(val builder: SpConfigDataBuilder)

fun config(block: SpConfigDataBuilder.() -> Unit): SpConfig = SpConfig(SpConfigDataBuilder().apply(block))

fun makeConsentLib(spConfig: SpConfig, activity: Activity, spClient: SpClient): SpConsentLib =
    StandInConsentLib(activity, spClient)

private const val PREFS = "sourcepoint-standin"
private const val KEY_GRANTED = "granted"
private val VENDORS = listOf("analytics", "advertising", "marketing", "external-content")

private fun consents(granted: Boolean) =
    SPConsents(SPGDPRConsent(GDPRConsent(VENDORS.associateWith { GDPRVendorGrant(granted) })))

private class StandInConsentLib(private var activity: Activity?, private var client: SpClient?) : SpConsentLib {
    private val handler = Handler(Looper.getMainLooper())

    override fun loadMessage(authId: String?) {
        handler.post {
            val c = client ?: return@post
            val act = activity ?: return@post
            val prefs = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (prefs.contains(KEY_GRANTED)) {
                val stored = consents(prefs.getBoolean(KEY_GRANTED, false))
                c.onConsentReady(stored)
                c.onSpFinished(stored)
            } else {
                c.onUIReady(messageView(act, c))
            }
        }
    }

    private fun messageView(act: Activity, c: SpClient): View {
        val view = LinearLayout(act)
        view.orientation = LinearLayout.VERTICAL
        view.setBackgroundColor(Color.WHITE)
        view.addView(TextView(act).apply { text = "Datenschutz-Einstellungen" })
        for ((label, granted) in listOf("Alle akzeptieren" to true, "Ablehnen" to false)) {
            view.addView(Button(act).apply {
                text = label
                setOnClickListener {
                    c.onAction(view, ConsentAction())
                    act.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_GRANTED, granted).apply()
                    val consent = consents(granted)
                    c.onConsentReady(consent)
                    c.onUIFinished(view)
                    c.onSpFinished(consent)
                }
            })
        }
        return view
    }

    override fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType) {
        handler.post {
            val c = client ?: return@post
            c.onUIReady(messageView(activity ?: return@post, c))
        }
    }

    override fun showView(view: View) {
        activity?.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun removeView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    override fun dispose() {
        activity = null
        client = null
    }
}
