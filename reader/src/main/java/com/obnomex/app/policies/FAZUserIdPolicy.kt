/*
 * Keeps the user id's SSO id and token in step with the FAZ external subscription and posts
 * evSsoStateChanged when the SSO login changes. uiEvent derives a hash and token from subscription
 * events and calls setUserId when they differ. setUserId then takes those values from the access
 * policy's first valid FAZExternalAbo, if there is one. Both setters compare the new id with its
 * prev: they post true when the SSO id appears and false when it disappears.
 */
package com.obnomex.app.policies

import com.obnomex.app.model.FAZExternalAbo
import com.obnomex.events.EV
import com.obnomex.p4p.core.App
import com.obnomex.p4p.policies.userid.BaseUserIdPolicy
import com.obnomex.p4p.policies.userid.UserIdPolicy
import com.obnomex.util.CryptoUtil

class FAZUserIdPolicy : BaseUserIdPolicy() {
    init {
        // Registering in init means every instance receives both subscription events from
        // construction on.
        EV.register("EvExternalAboLoginFinished", this)
        EV.register("EvExternalAboStateUpdated", this)
    }

    override fun isLoggedInToSSO(): Boolean {
        val userId = userId
        return userId != null && userId.isLoggedInToSSO
    }

    @Synchronized
    override fun setLoadedUserId(newUserId: UserIdPolicy.UserId) {
        super.setLoadedUserId(newUserId)
        val prev = newUserId.prev
        if (prev != null) {
            if (prev.p4pSsoId == null && newUserId.p4pSsoId != null) {
                // SSO nicht eingeloggt auf eingeloggt
                EV.post("evSsoStateChanged", true)
            } else if (prev.p4pSsoId != null && newUserId.p4pSsoId == null) {
                // SSO eingeloggt auf nicht eingeloggt
                EV.post("evSsoStateChanged", false)
            }
        }
    }

    @Synchronized
    override fun setUserId(newUserId: UserIdPolicy.UserId) {
        val externalAboFaz = App.get().accessPolicy.firstValidExternalAbo
        var finalNewUserId = newUserId
        if (externalAboFaz != null && externalAboFaz.isValid() && externalAboFaz is FAZExternalAbo) {
            val hash = externalAboFaz.currentSsoIDHash
            val token = externalAboFaz.currentToken
            // When the hash is null or empty, the MD5 of currentLogin is used as the SSO id
            // instead.
            finalNewUserId =
                newUserId.withNewP4pSsoId(
                    if (hash?.isEmpty() != false) CryptoUtil.calculateMD5(externalAboFaz.currentLogin) else hash,
                    token
                )
        }
        // The SSO change check runs after super stores the id, and it uses the adjusted id rather
        // than the one passed in.
        super.setUserId(finalNewUserId)
        finalNewUserId.prev?.let { prev ->
            if (prev.p4pSsoId == null && finalNewUserId.p4pSsoId != null) {
                // SSO nicht eingeloggt auf eingeloggt
                EV.post("evSsoStateChanged", true)
            } else if (prev.p4pSsoId != null && finalNewUserId.p4pSsoId == null) {
                // SSO eingeloggt auf nicht eingeloggt
                EV.post("evSsoStateChanged", false)
            }
        }
    }

    override fun uiEvent(eventName: String?, data: Any?): Boolean {
        when (eventName) {
            "EvExternalAboLoginFinished", "EvExternalAboStateUpdated" -> {
                val extabo = data as? FAZExternalAbo
                // Data that is not a FAZExternalAbo is ignored, but the event is still reported as
                // handled.
                if (extabo != null) {
                    var hash = extabo.currentSsoIDHash
                    if (hash?.isEmpty() != false && extabo.currentLogin != null) {
                        hash = CryptoUtil.calculateMD5(extabo.currentLogin)
                    }
                    val token = extabo.currentToken
                    val current = userId
                    // Only a changed hash or token calls setUserId, so the same id is not stored
                    // and checked again.
                    if (current != null && (current.p4pSsoId != hash || current.p4pUserSsoToken != token)) {
                        val newUID = current.withNewP4pSsoId(hash, token)
                        setUserId(newUID)
                    }
                }
                return true
            }
        }
        return super.uiEvent(eventName, data)
    }
}
