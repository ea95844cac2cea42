/*
 * Posts inbound-message and send-failure notifications that reopen the matching conversation.
 * notifyInbound and notifySendFailed follow the same path: they check canPost, make sure both
 * channels exist, build text with previewText, wrap a ThreadActivity intent with threadPending,
 * and post under an ID derived from the normalized address. previewText is also used by the
 * conversation list to cap its row previews.
 */
package app.mirabex.gateway

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Surfaces inbound messages and send failures as normal Android notifications.
 *
 * - Two channels: a high-importance one for inbound messages and a default-importance
 *   one for send failures.
 * - POST_NOTIFICATIONS is runtime-gated on API 33+; every post checks it first and
 *   silently skips when it isn't granted.
 * - Tapping opens the conversation in [ThreadActivity] through an immutable PendingIntent.
 */
object MessageNotifier {

    /**
     * Once created, a channel keeps its settings with the system. ensureChannels creates a channel
     * only when it is missing, so changing a name or importance here leaves existing channels
     * unchanged.
     */
    private const val CHANNEL_MESSAGES = "mirabex_messages"
    private const val CHANNEL_FAILURES = "mirabex_failures"

    // Notification IDs are derived per address, so a newer notification for the same
    // number replaces the previous one.
    private const val BASE_INBOUND_ID = 5_000
    private const val BASE_FAIL_ID = 7_000

    fun ensureChannels(context: Context) {
        // Returns without creating anything if the service lookup yields null.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Each channel is checked on its own, so a missing one is recreated even when the other
        // already exists.
        if (nm.getNotificationChannel(CHANNEL_MESSAGES) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_MESSAGES,
                    context.getString(R.string.messages_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply { description = context.getString(R.string.messages_channel_desc) }
            )
        }
        if (nm.getNotificationChannel(CHANNEL_FAILURES) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_FAILURES,
                    context.getString(R.string.failures_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = context.getString(R.string.failures_channel_desc)
                }
            )
        }
    }

    fun notifyInbound(context: Context, address: String, body: String, channel: String = "sms") {
        // Returns before any work when posting isn't allowed, so nothing is held back to show
        // later.
        if (!canPost(context)) return
        ensureChannels(context)
        val who = displayAddress(address)
        // A blank body falls back to a fixed label: "Picture message" for the mms channel and "New
        // message" for any other channel.
        val text = when {
            body.isNotBlank() -> previewText(body)
            channel == "mms" -> "Picture message"
            else -> "New message"
        }
        val openThread = threadPending(context, address, address.hashCode())
        val notification = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(who)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(openThread)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()
        // A newer inbound notification for the same normalized address reuses this ID and replaces
        // the one already shown.
        NotificationManagerCompat.from(context).notify(inboundId(address), notification)
    }

    fun notifySendFailed(context: Context, address: String, error: String?) {
        if (!canPost(context)) return
        ensureChannels(context)
        val who = displayAddress(address)
        // A null error is shown as "carrier error".
        val reason = error ?: "carrier error"
        // Adding 17 gives a request code that differs from the inbound one for the same address,
        // so the two PendingIntents stay separate.
        val openThread = threadPending(context, address, address.hashCode() + 17)
        // The title is fixed, and the text is "who: reason" capped at 140 characters by
        // previewText.
        val notification = NotificationCompat.Builder(context, CHANNEL_FAILURES)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Send failed")
            .setContentText(previewText("$who: $reason"))
            .setContentIntent(openThread)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        NotificationManagerCompat.from(context).notify(failId(address), notification)
    }

    /** True if this app is allowed to post — always true below Android 13. */
    fun canPost(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** Capped preview, ending in an ellipsis when the text was cut. */
    fun previewText(text: String, maxChars: Int = 140): String {
        // Text at or under the limit comes back unchanged, with no ellipsis.
        if (text.length <= maxChars) return text
        // Cut on a code-point boundary so an emoji at the edge isn't split.
        val end = if (1 <= maxChars && maxChars < text.length && Character.isHighSurrogate(text[maxChars - 1]) &&
            Character.isLowSurrogate(text[maxChars])
        ) maxChars - 1 else maxChars
        // Example: "Hi 😀 there" with maxChars 4 has the emoji's surrogate pair at indices 3 and 4,
        // so end drops to 3. trimEnd then removes the trailing space, giving "Hi…".
        return text.substring(0, end).trimEnd() + "…"
    }

    private fun displayAddress(address: String): String {
        val normalized = QueueDb.normalizeAddress(address)
        // Uses the normalized form when it is non-blank, otherwise the raw address, and "Unknown"
        // when both are blank.
        return if (normalized.isNotBlank()) normalized else address.ifBlank { "Unknown" }
    }

    private fun threadPending(context: Context, address: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, ThreadActivity::class.java).apply {
            // NEW_TASK lets a non-activity context start the screen. CLEAR_TOP removes activities
            // above an existing ThreadActivity in the task instead of stacking another one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("address", QueueDb.normalizeAddress(address))
        }
        // An explicit mutability flag is required when targeting Android 12 and later.
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that already exists.
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * The mask keeps the low 12 bits, 0 to 4095, so inbound IDs fall in 5000 to 9095 and failure
     * IDs in 7000 to 11095. For example, a hash whose low bits are 0x00A gives inbound ID 5010 and
     * failure ID 7010.
     */
    private fun inboundId(address: String): Int =
        BASE_INBOUND_ID + (QueueDb.normalizeAddress(address).hashCode() and 0xFFF)

    private fun failId(address: String): Int =
        BASE_FAIL_ID + (QueueDb.normalizeAddress(address).hashCode() and 0xFFF)
}
