package app.mirabex.gateway

import android.content.Context
import java.io.File

/**
 * Stores a message that was typed on the phone and hands it to the carrier.
 *
 * The row lands in the local database before the carrier is asked.
 */
object LocalSms {

    fun send(
        context: Context,
        address: String,
        body: String,
        channel: String = "sms",
        imagePath: String? = null,
    ): Boolean {
        val to = QueueDb.normalizeAddress(address)
        // Trims spaces and every control character, since all of them compare at or below ' '.
        val text = body.trim { it <= ' ' }
        // An existing image file makes this an MMS, even without any text.
        val hasImage = !imagePath.isNullOrBlank() && File(imagePath).exists()
        if (to.isBlank()) return false
        if (text.isBlank() && !hasImage) return false

        // An "mms" channel forces MMS even when there is no image.
        val isMms = channel == "mms" || hasImage
        val effectiveChannel = if (isMms) "mms" else "sms"

        val db = QueueDb(context)
        // Queue row under a local remote id, marked as handed straight away.
        val remote = "local:${System.currentTimeMillis()}"
        // A picture with no text is stored with "[Picture]" as its body.
        val id = db.remember(remote, to, text.ifBlank { "[Picture]" }, effectiveChannel)
        db.markHanded(id)
        db.insertMessage(
            to, text.ifBlank { "[Picture]" }, "out", effectiveChannel,
            System.currentTimeMillis(),
            if (hasImage) imagePath else null,
        )

        if (!isMms) {
            // Only SMS is written to the sent folder here.
            SmsStore.writeSent(context, to, text)
            Carrier.sendSms(context, id, to, text)
        } else {
            Carrier.sendMms(context, id, to, text, if (hasImage) imagePath else null)
        }
        // True means the message was handed to the carrier, not that it was delivered.
        return true
    }
}
