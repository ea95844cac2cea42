package app.mirabex.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

class InboundSmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only SMS_DELIVER is handled, so plain SMS_RECEIVED broadcasts are ignored.
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (parts.isEmpty()) return
        // All parts of a multipart text share the first part's sender; with no sender the text is
        // dropped.
        val from = parts.first().displayOriginatingAddress ?: return
        val body = parts.joinToString(separator = "") { it.displayMessageBody ?: "" }
        // A timestamp of zero or less is replaced by the current time.
        val receivedAt = parts.first().timestampMillis.takeIf { it > 0 } ?: System.currentTimeMillis()
        val address = QueueDb.normalizeAddress(from)
        // A body that looks like a picture is not stored as text; the provider is synced instead.
        if (ImageJunk.looksLikeImage(body)) {
            MmsSupport.syncProviderIntoLocalDb(context)
            GatewayService.poke(context)
            return
        }
        // Store it in the gateway database first.
        QueueDb(context).insertMessage(address, body, "in", "sms", receivedAt)
        SmsStore.writeInbox(context, address, body, receivedAt)
        // Queue it for the uplink.
        InboundStore.save(context, address, body, "sms", null)
        MessageNotifier.notifyInbound(context, address, body, "sms")
        // goAsync keeps the broadcast alive while the flush runs; finish must run in finally or
        // the broadcast is never released.
        val pending = goAsync()
        Thread {
            try {
                SmsUplink.flushInbound(context.applicationContext)
            } catch (_: Exception) {
                // Ignored; the service is poked below either way.
            } finally {
                pending.finish()
                // Wake the service so it picks the message up now.
                GatewayService.poke(context)
            }
        }.start()
    }
}
