/*
 * Carries the session state Gson reads from JSON, with each property bound to the key named in its
 * annotation.
 */
package com.obnomex.app.multisession.model

import com.google.gson.annotations.SerializedName

data class SessionData(
    @SerializedName(value = "maxAllowedSessions")
    val maxAllowedSessions: Int = 0,
    @SerializedName(value = "session")
    val session: Session,
    @SerializedName("activeSessions")
    val activeSessions: List<Session>?,
    @SerializedName("autoDeleteSessionId")
    val autoDeleteSessionId: String = "",
    @SerializedName("offerType")
    val offerType: String = "",
    @SerializedName("validSession")
    val validSession: Boolean = false
)
