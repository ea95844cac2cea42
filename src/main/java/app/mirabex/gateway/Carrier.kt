package app.mirabex.gateway

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Log
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The phone's SIM side: default-SMS state, the SIM lines, and handing SMS and MMS to SmsManager.
 * Results come back to [SmsEventReceiver] through explicit PendingIntents.
 */
object Carrier {

    private const val ACTION_SMS_SENT = "app.mirabex.gateway.SMS_SENT"
    private const val ACTION_SMS_DELIVERED = "app.mirabex.gateway.SMS_DELIVERED"
    private const val ACTION_MMS_SENT = "app.mirabex.gateway.MMS_SENT"

    /** Pictures are shrunk to this before the PDU is built; most carriers refuse MMS much larger. */
    private const val MMS_MAX_BYTES = 300_000

    fun isDefaultSms(context: Context): Boolean =
        Telephony.Sms.getDefaultSmsPackage(context) == context.packageName

    fun defaultSmsPackage(context: Context): String? = Telephony.Sms.getDefaultSmsPackage(context)

    /** The heartbeat payload: default-SMS state and the phone's SIM lines. */
    fun snapshot(context: Context): JSONObject {
        val sims = JSONArray()
        for (line in simLines(context)) {
            sims.put(
                JSONObject()
                    .put("subscriptionId", line.subscriptionId)
                    .put("phoneNumber", line.phoneNumber ?: JSONObject.NULL)
                    .put("slotIndex", line.slotIndex ?: JSONObject.NULL)
                    .put("carrierName", line.carrierName ?: JSONObject.NULL)
                    .put("displayName", line.displayName ?: JSONObject.NULL),
            )
        }
        return JSONObject()
            .put("defaultSms", isDefaultSms(context))
            .put("defaultSmsPackage", defaultSmsPackage(context) ?: JSONObject.NULL)
            .put("sims", sims)
    }

    /**
     * The SIM line whose number matches a job's "from" number; a blank "from" or no match gives
     * the default SMS subscription.
     */
    fun resolveSubscriptionId(context: Context, from: String): Int {
        val fallback = SubscriptionManager.getDefaultSmsSubscriptionId()
        if (from.isBlank()) return fallback
        val wanted = digits(from)
        if (wanted.isEmpty()) return fallback
        return simLines(context).firstOrNull { line ->
            line.phoneNumber != null && digits(line.phoneNumber) == wanted
        }?.subscriptionId ?: fallback
    }

    /**
     * Splits the body into parts, each with its own sent and delivered PendingIntent. The request
     * codes differ per message and part, so one part's intent never overwrites another's extras.
     */
    fun sendSms(
        context: Context,
        localId: Long,
        to: String,
        body: String,
        subId: Int = SubscriptionManager.getDefaultSmsSubscriptionId(),
    ) {
        val manager = smsManager(context, subId)
        val parts = manager.divideMessage(body)
        val sent = ArrayList<PendingIntent>(parts.size)
        val delivered = ArrayList<PendingIntent>(parts.size)
        for (i in parts.indices) {
            val code = (localId.toInt() shl 8) or (i and 0xFF)
            sent += event(context, ACTION_SMS_SENT, code) { putPart(localId, i, parts.size) }
            delivered += event(context, ACTION_SMS_DELIVERED, code) { putPart(localId, i, parts.size) }
        }
        manager.sendMultipartTextMessage(to, null, parts, sent, delivered)
    }

    /**
     * Builds an m-send-req (picture shrunk to carrier size) and hands it to the system MMS service
     * through the FileProvider. Throws with a short snake_case reason when it can't be handed over.
     */
    fun sendMms(
        context: Context,
        localId: Long,
        to: String,
        text: String,
        imagePath: String?,
        subId: Int = SubscriptionManager.getDefaultSmsSubscriptionId(),
    ) {
        val image = imagePath?.let { path ->
            val raw = runCatching { File(path).readBytes() }.getOrNull()
                ?: throw IllegalStateException("media_unreadable")
            MmsSupport.shrinkForCarrier(raw, MMS_MAX_BYTES)
        }
        try {
            val transactionId = "mb${localId}t${System.currentTimeMillis().toString(16)}"
            val pdu = MmsPdu.buildSendReq(to, text, image, "image/jpeg", transactionId)
            val dir = File(context.filesDir, "mms-out").apply { mkdirs() }
            val file = File(dir, "send-$transactionId.pdu")
            file.writeBytes(pdu)
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
            val mmsc = MmsCarrier.mmscForCarrier(simLines(context).firstOrNull { it.subscriptionId == subId }?.carrierName)
            val sentPi = event(context, ACTION_MMS_SENT, localId.toInt()) {
                putExtra("local_id", localId)
                putExtra("media_bytes", pdu.size)
            }
            smsManager(context, subId).sendMultimediaMessage(context, uri, mmsc, null, sentPi)
        } catch (e: Exception) {
            Log.w("MiraBexGateway", "sendMms: ${e.message}")
            throw IllegalStateException("mms_handoff_failed", e)
        }
    }

    /** Stable names for the result codes SmsManager hands back; unknown codes keep their number. */
    fun errorName(resultCode: Int, mms: Boolean): String {
        val name = if (mms) {
            when (resultCode) {
                SmsManager.MMS_ERROR_UNSPECIFIED -> "mms_unspecified"
                SmsManager.MMS_ERROR_INVALID_APN -> "mms_invalid_apn"
                SmsManager.MMS_ERROR_UNABLE_CONNECT_MMS -> "mms_unable_connect"
                SmsManager.MMS_ERROR_HTTP_FAILURE -> "mms_http_failure"
                SmsManager.MMS_ERROR_IO_ERROR -> "mms_io_error"
                SmsManager.MMS_ERROR_RETRY -> "mms_retry"
                SmsManager.MMS_ERROR_CONFIGURATION_ERROR -> "mms_configuration_error"
                SmsManager.MMS_ERROR_NO_DATA_NETWORK -> "mms_no_data_network"
                SmsManager.MMS_ERROR_INVALID_SUBSCRIPTION_ID -> "mms_invalid_subscription"
                SmsManager.MMS_ERROR_INACTIVE_SUBSCRIPTION -> "mms_inactive_subscription"
                SmsManager.MMS_ERROR_DATA_DISABLED -> "mms_data_disabled"
                else -> null
            }
        } else {
            when (resultCode) {
                SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "generic_failure"
                SmsManager.RESULT_ERROR_RADIO_OFF -> "radio_off"
                SmsManager.RESULT_ERROR_NULL_PDU -> "null_pdu"
                SmsManager.RESULT_ERROR_NO_SERVICE -> "no_service"
                SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "limit_exceeded"
                SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE -> "fdn_check_failure"
                SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED -> "short_code_not_allowed"
                SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED -> "short_code_never_allowed"
                else -> null
            }
        }
        return name ?: "error_$resultCode"
    }

    /**
     * getSystemService(SmsManager) and createForSubscriptionId arrived in API 31; older phones use
     * the static getters.
     */
    @Suppress("DEPRECATION")
    internal fun smsManager(
        context: Context,
        subId: Int = SubscriptionManager.getDefaultSmsSubscriptionId(),
    ): SmsManager {
        val valid = SubscriptionManager.isValidSubscriptionId(subId)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return if (valid) SmsManager.getSmsManagerForSubscriptionId(subId) else SmsManager.getDefault()
        }
        val base = context.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
        return if (valid) base.createForSubscriptionId(subId) else base
    }

    /** Best-effort: without READ_PHONE_STATE the list throws, which gives no lines. */
    private fun simLines(context: Context): List<SimLine> = runCatching {
        val subs = context.getSystemService(SubscriptionManager::class.java)
        subs?.activeSubscriptionInfoList.orEmpty().map { info ->
            @Suppress("DEPRECATION")
            SimLine(
                info.subscriptionId,
                info.number?.takeIf { it.isNotBlank() },
                info.simSlotIndex,
                info.carrierName?.toString(),
                info.displayName?.toString(),
            )
        }
    }.getOrDefault(emptyList())

    /** Digits of the canonical form, so 0412 345 678 and +61412345678 compare equal. */
    private fun digits(number: String): String = QueueDb.normalizeAddress(number).filter { it.isDigit() }

    private fun Intent.putPart(localId: Long, index: Int, total: Int) {
        putExtra("local_id", localId)
        putExtra("part_index", index)
        putExtra("parts_total", total)
    }

    private fun event(context: Context, action: String, requestCode: Int, extras: Intent.() -> Unit): PendingIntent {
        val intent = Intent(action).setClass(context, SmsEventReceiver::class.java).apply(extras)
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
