/*
 * Defines two upgrade offers for the session limit, each fixing a header and package string
 * resource, a URL parameter key and a limit taken from SessionManager.
 */
package com.obnomex.app.multisession.model

import android.content.Context
import androidx.annotation.StringRes
import com.obnomex.app.R
import com.obnomex.app.multisession.SessionManager

/**
 * Sealed: these two nested classes are its only subclasses.
 */
sealed class SessionInfo(
    @StringRes val headerResId: Int,
    @StringRes val packetResId: Int,
    val packetUrlParam : String,
    val sessionLimit: Int
) {
    /**
     * Defaults to an empty list; both subclasses return three localized lines.
     */
    open fun getOfferItems(context: Context): List<String> = emptyList()

    class OrSessionInfo : SessionInfo(
        R.string.text_wuhau,
        R.string.text_get_and,
        "UpgradePackURL",
        SessionManager.orLimit
    ) {
        override fun getOfferItems(context: Context): List<String> {
            // sessionLimit holds SessionManager.orLimit as read when this instance was built.
            val item1 = context.getString(R.string.text_sessions_info, sessionLimit)
            val item2 = context.getString(R.string.session_option_faz_or_fas_2)
            val item3 = context.getString(R.string.session_option_faz_or_fas_3)
            return listOf(item1, item2, item3)
        }
    }

   class AndSessionInfo : SessionInfo(
        R.string.text_superhero,
        R.string.text_ultimate_upgrade,
        "UpgradePackURL5",
        SessionManager.andLimit
    ) {
        override fun getOfferItems(context: Context): List<String> {
            val item1 = context.getString(R.string.text_unlimited_devices_and_download_5)
            // Same sessions text as the other offer, but second in the list and filled with
            // andLimit.
            val item2 = context.getString(R.string.text_sessions_info,
                sessionLimit)
            val item3 = context.getString(R.string.text_cancel_anytime_and)
            return listOf(item1, item2, item3)
        }
    }
}
