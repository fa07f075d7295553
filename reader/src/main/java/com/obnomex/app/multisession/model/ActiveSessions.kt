/*
 * Gson-mapped reply that lists the active sessions together with the session limit; the session
 * list is nullable and needs a check before use.
 */
package com.obnomex.app.multisession.model

import com.google.gson.annotations.SerializedName

data class ActiveSessions(

        @field:SerializedName("maxAllowedSessions")
        val maxAllowedSessions: Int = 0,

        @field:SerializedName("activeSessions")
        val activeSessions: List<Session>?,

        @field:SerializedName("autoDeleteSessionId")
        val autoDeleteSessionId: String = "",

        @field:SerializedName("offerType")
        val offerType: String = ""
)
