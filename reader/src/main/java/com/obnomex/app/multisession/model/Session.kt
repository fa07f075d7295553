/*
 * Holds one login session, either read by Gson or built from JSON text by from. It turns the
 * ISO-8601 lastActivity value into a local display string. Both parsing and formatting run lazily,
 * at most once per instance.
 */
package com.obnomex.app.multisession.model

import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

import org.json.JSONObject

data class Session(
        @field:SerializedName("browser")
        val browser: String = "",

        @field:SerializedName("lastActivity")
        val lastActivity: String = "",

        @field:SerializedName("expireDate")
        val expireDate: String = "",

        @field:SerializedName("id")
        val id: String = "",

        @field:SerializedName("os")
        val os: String = "",

        @field:SerializedName("isAppSession")
        val isAppSession: Boolean = false,

        @field:SerializedName("isMobileSession")
        val isMobileSession: Boolean = false
) {

    /**
     * Computed on first access; unparseable text gives null here, which activityDate then shows as
     * an empty string.
     */
    val lastActivityDate by lazy { parseDate(lastActivity) }

    val activityDate by lazy { format(lastActivityDate) }

    private fun format(date: Date?): String {
        date ?: return ""

        // Uses the device's default locale and time zone, showing day.month.year, then a dash,
        // then the 24-hour hour and minute.
        return SimpleDateFormat("dd.MM.yyyy — HH:mm", Locale.getDefault()).format(date)
    }

    // Yields null when the text is not an ISO-8601 instant (e.g. empty)
    private fun parseDate(date: String): Date? =
            runCatching { Instant.parse(date) }.getOrNull()?.let(Date::from)

    companion object {
        // Returns null if the text is not a JSON object; missing keys become empty strings or
        // false through optString and optBoolean.
        fun from(jsonString: String): Session? = runCatching {
            val json = JSONObject(jsonString)

            Session(
                    browser = json.optString("browser"),
                    lastActivity = json.optString("lastActivity"),
                    expireDate = json.optString("expireDate"),
                    id = json.optString("id"),
                    os = json.optString("os"),
                    isAppSession = json.optBoolean("isAppSession"),
                    isMobileSession = json.optBoolean("isMobileSession")
            )
        }.getOrNull()
    }
}
