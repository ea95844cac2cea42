package app.mirabex.gateway

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Telephony

/** Mirrors the fleet's activity into the Android SMS provider so that, while MiraBex is the
 *  default SMS app, it shows up in the system's standard inbox/sent UI alongside carrier SMS.
 *  All best-effort: a no-op when we aren't the default SMS app, and it never throws. */
object SmsStore {

  fun writeInbox(context: Context, address: String, body: String, dateMs: Long = System.currentTimeMillis()) =
    write(context, Telephony.Sms.Inbox.CONTENT_URI, address, body, dateMs, Telephony.Sms.MESSAGE_TYPE_INBOX)

  fun writeSent(context: Context, address: String, body: String, dateMs: Long = System.currentTimeMillis()) =
    write(context, Telephony.Sms.Sent.CONTENT_URI, address, body, dateMs, Telephony.Sms.MESSAGE_TYPE_SENT)

  private fun write(context: Context, uri: Uri, address: String, body: String, dateMs: Long, type: Int) {
    // Writes are skipped unless this app holds the default SMS role.
    if (!Carrier.isDefaultSms(context)) return
    val values = ContentValues().apply {
      put(Telephony.Sms.ADDRESS, address)
      put(Telephony.Sms.BODY, body)
      put(Telephony.Sms.DATE, dateMs)
      // Marked read and seen so mirrored rows do not show as unread.
      put(Telephony.Sms.READ, 1)
      put(Telephony.Sms.SEEN, 1)
      put(Telephony.Sms.TYPE, type)
    }
    // Insert failures are swallowed, so a rejected write never reaches the caller.
    runCatching { context.contentResolver.insert(uri, values) }
  }

  /** One-way read of the device's own SMS provider into our local history, so conversations that
   *  predate MiraBex show in the main Messages screen with the right direction. The provider is
   *  readable for non-default apps, so this works whenever READ_SMS is granted, with no role.
   *  At most the 500 newest provider rows are looked at. */
  fun syncIntoLocalDb(context: Context) {
    // Either the default SMS role or READ_SMS is enough to read the provider.
    if (!Carrier.isDefaultSms(context) &&
        context.checkSelfPermission(android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) return
    val db = QueueDb(context)
    // A failed query or a null cursor ends the sync silently.
    val cursor = runCatching {
      context.contentResolver.query(
        Telephony.Sms.CONTENT_URI,
        arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE),
        null, null, "${Telephony.Sms.DATE} DESC",
      )
    }.getOrNull() ?: return
    cursor.use {
      var imported = 0
      while (it.moveToNext() && imported < 500) {
        // Counted before the address check, so rows with no address still use up the 500 limit.
        imported++
        val address = it.getString(0) ?: continue
        val body = it.getString(1).orEmpty()
        val dateMs = it.getLong(2)
        // Outbox, failed and queued rows count as outgoing; drafts and any other types are
        // skipped.
        val dir = when (it.getInt(3)) {
          Telephony.Sms.MESSAGE_TYPE_INBOX -> "in"
          Telephony.Sms.MESSAGE_TYPE_SENT,
          Telephony.Sms.MESSAGE_TYPE_OUTBOX,
          Telephony.Sms.MESSAGE_TYPE_FAILED,
          Telephony.Sms.MESSAGE_TYPE_QUEUED -> "out"
          else -> continue
        }
        db.insertMessageIfAbsent(address, body, dir, "sms", dateMs)
      }
    }
  }
}
