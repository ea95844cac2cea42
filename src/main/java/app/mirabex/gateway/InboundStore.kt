package app.mirabex.gateway

import android.content.Context

/** Inbound texts waiting to be handed on, kept in shared preferences. */
object InboundStore {

    private const val FILE = "inbound"
    private val gate = Any()

    fun save(context: Context, from: String, body: String, channel: String, mediaPath: String?) {
        synchronized(gate) {
            val db = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            // Rows are numbered 1..count, and each save takes the next number.
            val n = db.getInt("count", 0) + 1
            db.edit()
                .putInt("count", n)
                .putString("from_$n", from)
                .putString("body_$n", body)
                .putString("channel_$n", channel)
                .putString("media_$n", mediaPath)
                .commit()
        }
    }

    /**
     * Read every stored row and clear the store. Rows without a sender are dropped.
     */
    fun drain(context: Context): List<PendingInbound> = synchronized(gate) {
        val db = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val n = db.getInt("count", 0)
        val rows = (1..n).map { i ->
            PendingInbound(
                from = db.getString("from_$i", "") ?: "",
                body = db.getString("body_$i", "") ?: "",
                channel = db.getString("channel_$i", "sms") ?: "sms",
                mediaPath = db.getString("media_$i", null),
            )
        }
        // The store is cleared under the same lock as the read, so no save can land in between and
        // be lost.
        db.edit().clear().commit()
        // Rows with a blank sender are dropped after the clear, so they are gone for good.
        rows.filter { it.from.isNotBlank() }
    }
}
