package app.mirabex.gateway

import android.util.Base64
import java.io.BufferedReader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

// All network I/O to the MiraBex gateway API.
class ApiClient(
    private val base: String,
    private val token: String,
    /** Socket connect timeout (ms) — 8s default. */
    private val connectTimeoutMs: Int = 8_000,
    /** Socket read/idle timeout (ms) — 10s default. */
    private val readTimeoutMs: Int = 10_000,
) {
    /** Posts a gateway status payload and returns the server's reply. */
    fun heartbeat(payload: JSONObject): JSONObject = request("POST", "/api/v1/jobs", payload.toString())

    /** Fetches queued jobs; only http(s) media URLs are kept, and priority is reduced to
     *  "high" (for "high" or "otp") or "normal". */
    fun claim(): List<RemoteJob> {
        // A reply without a "jobs" array gives an empty list rather than an error; non-2xx replies
        // have already thrown inside request.
        val arr = request("GET", "/api/v1/jobs", null).optJSONArray("jobs") ?: JSONArray()
        // Jobs map one-to-one in server order; a job missing "id" or "to" makes getString throw,
        // which aborts the whole claim.
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val mediaArr = o.optJSONArray("media")
            val mediaUrls = mutableListOf<String>()
            if (mediaArr != null) {
                for (j in 0 until mediaArr.length()) {
                    // Media entries that are not JSON objects are skipped without error.
                    val m = mediaArr.optJSONObject(j) ?: continue
                    val url = m.optString("url", "").trim()
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        mediaUrls.add(url)
                    }
                }
            }
            // Priority example: " OTP " is trimmed and lowercased to "otp" and becomes "high",
            // while "urgent" or a missing value becomes "normal".
            RemoteJob(
                id = o.getString("id"), to = o.getString("to"), body = o.optString("body"),
                channel = o.optString("channel", "sms"),
                mediaUrls = mediaUrls.toList(),
                from = o.optString("from", ""),
                priority = o.optString("priority", "normal").trim().lowercase().let { if (it == "high" || it == "otp") "high" else "normal" },
            )
        }
    }

    /**
     * Sends progress for part index of total on server job serverId; the "error" key is added only
     * for a non-null error, so null and "" reach the server differently.
     */
    fun report(serverId: String, index: Int, total: Int, stage: String, error: String?) {
        val body = JSONObject().put("index", index).put("total", total).put("stage", stage)
        if (error != null) body.put("error", error)
        request("POST", "/api/v1/jobs/$serverId", body.toString())
    }

    fun inbound(from: String, body: String, channel: String, mediaPath: String? = null) {
        val payload = JSONObject().put("from", from).put("body", body).put("channel", channel)
        // A blank path, or a file that is missing or empty, still sends the message but with no
        // "media" key.
        if (!mediaPath.isNullOrBlank()) {
            val f = File(mediaPath)
            if (f.exists() && f.length() > 0) {
                // The bytes go through shrinkForCarrier with a 900_000 limit argument, are
                // Base64-encoded without line breaks, and are always labelled image/jpeg.
                val shrunk = MmsSupport.shrinkForCarrier(f.readBytes(), 900_000)
                val b64 = Base64.encodeToString(shrunk, Base64.NO_WRAP)
                payload.put("media", JSONArray().put(
                    JSONObject().put("contentType", "image/jpeg").put("data", b64),
                ))
            }
        }
        // Uploads with media get a 30 s read timeout; a null here makes request fall back to the
        // constructor's readTimeoutMs.
        val longer = if (payload.has("media")) 30_000 else null
        request("POST", "/api/v1/inbound", payload.toString(), longer)
    }

    fun missedCall(from: String, at: String) {
        request("POST", "/api/v1/events/missed-call", JSONObject().put("from", from).put("at", at).toString())
    }

    // ---- gateway phone calls ------------------------------------------------------------

    /** Claims queued calls for placement. */
    fun claimCalls(): List<RemoteCall> {
        // Claiming uses PUT with action "claim" on the same endpoint that reportCall hits with
        // action "report".
        val arr = request("PUT", "/api/v1/calls", JSONObject().put("action", "claim").toString())
            .optJSONArray("calls") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // direct is true only for a purpose of exactly "direct"; a missing techNumber becomes
            // "" and a missing jobRef becomes null.
            RemoteCall(
                id = o.getString("id"),
                techNumber = o.optString("techNumber", ""),
                customerNumber = o.getString("customerNumber"),
                jobRef = o.optString("jobRef", null),
                direct = o.optString("purpose", "") == "direct",
            )
        }
    }

    /** Reports a call's placement status, with an optional error message. */
    fun reportCall(callId: String, status: String, error: String? = null) {
        val body = JSONObject().put("action", "report").put("callId", callId).put("status", status)
        if (error != null) body.put("error", error)
        request("PUT", "/api/v1/calls", body.toString())
    }

    /**
     * Fetches the whole settings document but keeps only "quietHours", throwing if that object is
     * absent.
     */
    fun getQuietHours(): QuietHoursRemote =
        QuietHoursRemote.from(request("GET", "/api/v1/settings", null).getJSONObject("quietHours"))

    fun getSettings(): Pair<QuietHoursRemote, VerifySettingsRemote> {
        val o = request("GET", "/api/v1/settings", null)
        // One GET serves both values; "verify" is optional, so VerifySettingsRemote.from gets null
        // when it is missing.
        return QuietHoursRemote.from(o.getJSONObject("quietHours")) to VerifySettingsRemote.from(o.optJSONObject("verify"))
    }

    /**
     * The returned value is parsed from the server's reply, not echoed from the arguments.
     */
    fun saveQuietHours(enabled: Boolean, start: String, end: String, timeZone: String): QuietHoursRemote =
        QuietHoursRemote.from(request(
            "POST", "/api/v1/settings",
            JSONObject().put("enabled", enabled).put("start", start).put("end", end).put("timeZone", timeZone).toString(),
        ).getJSONObject("quietHours"))

    // ---- phone verification ---------------------------------------------------------------
    fun startPhoneVerify(): VerifyChallengeRemote =
        VerifyChallengeRemote.from(request("POST", "/api/v1/verify/start", "{}"))

    /**
     * challengeId is placed into the path as given, without URL encoding.
     */
    fun getPhoneVerify(challengeId: String): VerifyChallengeRemote =
        VerifyChallengeRemote.from(request("GET", "/api/v1/verify/$challengeId", null))

    // ---- call routing ---------------------------------------------------------------------

    /** Asks the server how to route an incoming call. */
    fun routeInbound(
        from: String,
        withheld: Boolean,
        knownOnDevice: Boolean,
        handsetBusy: Boolean,
    ): JSONObject {
        val body = JSONObject()
            .put("from", from)
            .put("withheld", withheld)
            .put("knownOnDevice", knownOnDevice)
            .put("handsetBusy", handsetBusy)
        // Longer read timeout than the default for this request.
        return request("POST", "/api/v1/calls/inbound", body.toString(), readTimeoutMs = 20_000)
    }

    /**
     * A non-null readTimeoutMs overrides the constructor's read timeout for this call only; the
     * connect timeout is always the constructor's.
     */
    private fun request(
        method: String,
        path: String,
        body: String?,
        readTimeoutMs: Int? = null,
    ): JSONObject {
        val conn = (URL("${base.trimEnd('/')}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = this@ApiClient.connectTimeoutMs
            // The parameter shadows the field, which is why the fallback needs this@ApiClient.
            this.readTimeout = readTimeoutMs ?: this@ApiClient.readTimeoutMs
            setRequestProperty("authorization", "Bearer $token")
            setRequestProperty("accept", "application/json")
            if (body != null) {
                doOutput = true
                setRequestProperty("content-type", "application/json")
                // toByteArray() encodes the body as UTF-8; the header must be set before the
                // stream is opened.
                outputStream.use { it.write(body.toByteArray()) }
            }
        }
        // Reading responseCode sends the request and blocks up to the timeouts; network
        // IOExceptions propagate to the caller.
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // errorStream can be null, in which case text is "".
        val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
        // Every non-2xx status throws, with the path, code and reply body in the message.
        if (code !in 200..299) {
            throw IllegalStateException("MiraBex $path returned $code: $text")
        }
        // A blank 2xx body yields an empty object, so callers' opt lookups return their defaults;
        // non-JSON text throws JSONException.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }
}
