package app.mirabex.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/**
 * WAP push for MMS arrives as WAP_PUSH_DELIVER with the notification PDU as a byte
 * array extra. Extract [MmsSupport.contentLocationFromPdu] and [MmsSupport.startDownload].
 */
class MmsPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action != Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) return
        // Only the default SMS app handles MMS.
        if (!Carrier.isDefaultSms(context)) return

        // A missing data extra, a missing location or a failed startDownload all fall through to
        // the placeholder row and notification.
        val data = intent.getByteArrayExtra("data")
        val location = data?.let { MmsSupport.contentLocationFromPdu(it) }
        if (!location.isNullOrBlank() && MmsSupport.startDownload(context, location)) {
            // The message is stored by MmsDownloadReceiver once the download finishes.
            return
        }

        QueueDb(context).insertMessage(
            "mms",
            "Picture message arrived. Open the thread after it finishes downloading.",
            "in",
            "mms",
        )
        MessageNotifier.notifyInbound(
            context,
            "mms",
            "Picture message arrived. Open the thread after it finishes downloading.",
            "mms",
        )
        // Reached only on the placeholder path; a started download returns before this.
        GatewayService.poke(context)
    }
}
