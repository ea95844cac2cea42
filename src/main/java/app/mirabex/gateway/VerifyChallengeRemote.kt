package app.mirabex.gateway

import org.json.JSONObject

data class VerifyChallengeRemote(
  val id: String,
  val code: String,
  val status: String,
  val verifyTo: String,
  val smsBody: String,
  val phoneNumber: String?,
) {
  companion object {
    /**
     * A missing "id" throws JSONException. A blank or null smsBody becomes "CTV " plus the code, and
     * a blank or null phoneNumber becomes null.
     */
    fun from(json: JSONObject): VerifyChallengeRemote {
      val code = json.optString("code")
      return VerifyChallengeRemote(
        id = json.getString("id"),
        code = code,
        status = json.optString("status", "pending"),
        verifyTo = json.optString("verifyTo"),
        smsBody = (if (json.isNull("smsBody")) "" else json.optString("smsBody"))
          .ifBlank { "CTV $code" },
        phoneNumber = (if (json.isNull("phoneNumber")) "" else json.optString("phoneNumber", ""))
          .ifBlank { null },
      )
    }
  }
}
