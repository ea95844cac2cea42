package app.mirabex.gateway

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SmsEventReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val localId = intent.getLongExtra("local_id", -1)
    // Without a local id there is no queued message to report against.
    if (localId < 0) return
    val partIndex = intent.getIntExtra("part_index", 0)
    val partCount = intent.getIntExtra("parts_total", 1).coerceAtLeast(1)
    val queueDb = QueueDb(context)
    // Messages with no server id get no report.
    val serverId = queueDb.serverId(localId) ?: return
    val delivered = intent.action == "app.mirabex.gateway.SMS_DELIVERED"
    val ok = resultCode == Activity.RESULT_OK
    // Any non-OK result counts as failed, from either the sent or the delivered callback.
    val stage = if (!ok) "failed" else if (delivered) "delivered" else "sent"
    val mediaBytes = intent.getIntExtra("media_bytes", -1)
    val baseError = if (ok) null else Carrier.errorName(resultCode, queueDb.channelFor(localId) == "mms")
    // Adds the media size when known, e.g. "X;bytes=2048"; -1 means no size was attached.
    val error = if (baseError != null && mediaBytes >= 0) "$baseError;bytes=$mediaBytes" else baseError
    queueDb.enqueueReport(serverId, partIndex, partCount, stage, error)
    // The user is notified only of send failures, not delivery failures.
    if (!ok && !delivered) queueDb.addressFor(localId)?.let { to ->
      if (to.isNotBlank()) MessageNotifier.notifySendFailed(context, to, error)
    }
    // goAsync: keep the receiver alive while the queued reports are flushed off the main
    // thread, then poke the service.
    val pending = goAsync()
    Thread {
      try { SmsUplink.flushReports(context.applicationContext) }
      catch (_: Exception) {}
      finally { pending.finish(); GatewayService.poke(context) }
    }.start()
  }
}
