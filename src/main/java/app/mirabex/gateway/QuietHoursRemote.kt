/*
 * Quiet-hours settings read from a JSON object.
 */
package app.mirabex.gateway

import org.json.JSONObject

data class QuietHoursRemote(
    val enabled: Boolean,
    val start: String,
    val end: String,
    val timeZone: String,
    val activeNow: Boolean
) {
    companion object {
        /**
         * Missing fields get defaults: disabled, 21:00 to 06:00 in UTC, not active now; the times
         * stay as unparsed strings.
         */
        fun from(json: JSONObject) = QuietHoursRemote(
            enabled = json.optBoolean("enabled", false),
            start = json.optString("start", "21:00"),
            end = json.optString("end", "06:00"),
            timeZone = json.optString("timeZone", "UTC"),
            activeNow = json.optBoolean("activeNow", false)
        )
    }
}
