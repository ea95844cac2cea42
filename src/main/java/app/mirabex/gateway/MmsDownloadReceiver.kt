package app.mirabex.gateway

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.File

/** Handles a finished MMS download: stores the retrieved message, or a placeholder if it failed. */
class MmsDownloadReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without a file path there is nothing to read, so no row or notification is produced.
        val path = intent.getStringExtra(EXTRA_FILE) ?: return
        val file = File(path)
        // A failed result, a missing file or an empty file all lead to the same placeholder row
        // and notification. A failed download's file is deleted too.
        if (resultCode != Activity.RESULT_OK || !file.exists() || file.length() == 0L) {
            QueueDb(context).insertMessage(
                "mms",
                "Picture message received (download incomplete).",
                "in", "mms",
            )
            MessageNotifier.notifyInbound(
                context,
                "mms",
                "Picture message received (download incomplete).",
                "mms",
            )
            runCatching { file.delete() }
            return
        }
        val retrieved = MmsSupport.parseRetrievedPdu(file.readBytes())
        // Short sender addresses are replaced by the generic "mms" sender.
        val sender = retrieved.from
            ?.takeIf { QueueDb.normalizeAddress(it).length >= 8 }
            ?: "mms"
        MmsSupport.persistInbound(
            context,
            sender,
            retrieved.text,
            retrieved.imageBytes,
            retrieved.imageExt,
        )
        // Runs only after persistInbound returns. runCatching keeps a failed delete from throwing
        // out of onReceive.
        runCatching { file.delete() }
    }

    companion object {
        const val EXTRA_FILE = "file"
        const val EXTRA_LOCATION = "location"
    }
}
