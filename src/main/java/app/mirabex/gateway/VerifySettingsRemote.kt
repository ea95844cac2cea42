package app.mirabex.gateway

import org.json.JSONObject

/**
 * Server-owned phone verification settings.
 */
data class VerifySettingsRemote(
    val configured: Boolean,
    val verifyTo: String?,
    val phoneNumber: String?,
    val message: String?,
) {
    companion object {
        fun from(json: JSONObject?): VerifySettingsRemote {
            // A null payload yields an unconfigured result with a fixed message instead of null,
            // so callers always get a value.
            if (json == null) {
                return VerifySettingsRemote(
                    configured = false,
                    verifyTo = null,
                    phoneNumber = null,
                    message = "Phone verify settings missing.",
                )
            }
            // Blank or missing values become null.
            fun text(key: String): String? = json.optString(key, "").takeIf { it.isNotBlank() }
            // A missing "configured" key counts as false.
            return VerifySettingsRemote(
                configured = json.optBoolean("configured", false),
                verifyTo = text("verifyTo"),
                phoneNumber = text("phoneNumber"),
                message = text("message"),
            )
        }
    }
}
