// Stand-in for the Sourcepoint consent library's creation functions (package com.sourcepoint.cmplibrary.creation):
// config { } builds a configuration with SpConfigDataBuilder, makeConsentLib makes an activity's SpConsentLib.
// There is no consent platform here: asked for its message, the library has none to show and reports the
// (empty) stored consent, on the main looper: onConsentReady, then onSpFinished. The privacy manager cannot be
// opened: onError. No consent is ever granted by this stand-in.
package com.sourcepoint.cmplibrary.creation

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SPConsents

class SpConfig internal constructor(val builder: SpConfigDataBuilder)

fun config(block: SpConfigDataBuilder.() -> Unit): SpConfig = SpConfig(SpConfigDataBuilder().apply(block))

fun makeConsentLib(spConfig: SpConfig, activity: Activity, spClient: SpClient): SpConsentLib =
    StandInConsentLib(activity, spClient)

private class StandInConsentLib(private var activity: Activity?, private var client: SpClient?) : SpConsentLib {
    private val handler = Handler(Looper.getMainLooper())

    override fun loadMessage(authId: String?) {
        handler.post {
            val c = client ?: return@post
            val none = SPConsents(null)
            c.onConsentReady(none)
            c.onSpFinished(none)
        }
    }

    override fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType) {
        handler.post { client?.onError(IllegalStateException("no consent platform (stand-in)")) }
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
