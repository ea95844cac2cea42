package app.mirabex.gateway

import android.content.Context

/**
 * Missed calls kept in SharedPreferences until they are drained.
 */
object MissedCallStore {
    private const val FILE = "missed_calls"

    // Separate prefs file recording keys already persisted, so the same missed call
    // is not saved twice. Cleared wholesale when it grows past its cap.
    private const val SEEN = "missed_calls_seen"

    /** Persists one missed call under the next numbered key. */
    fun save(context: Context, from: String, at: String) {
        val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Keys are 1-based: with count 0, the first call is stored as from_1 and at_1.
        val count = prefs.getInt("count", 0)
        prefs.edit()
            .putInt("count", count + 1)
            .putString("from_${count + 1}", from)
            .putString("at_${count + 1}", at)
            .apply()
    }

    /**
     * Takes every persisted missed call, empty if none, and clears the store.
     * Entries with a blank caller are dropped.
     */
    fun drain(context: Context): List<Pair<String, String>> {
        val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val count = prefs.getInt("count", 0)
        // A count of 0 gives an empty range, so the result is an empty list.
        val out = (1..count).map { i ->
            (prefs.getString("from_$i", "") ?: "") to (prefs.getString("at_$i", "") ?: "")
        }
        // Clearing also drops count, so numbering restarts at 1 on the next save.
        prefs.edit().clear().apply()
        return out.filter { (from, _) -> from.isNotBlank() }
    }

    /** Whether a call was already persisted for this [key]. */
    fun wasSeen(context: Context, key: String): Boolean =
        context.getSharedPreferences(SEEN, Context.MODE_PRIVATE).getBoolean(key, false)

    /** Records [key] as persisted, clearing the ledger when it outgrows its cap. */
    fun markSeen(context: Context, key: String) {
        val prefs = context.getSharedPreferences(SEEN, Context.MODE_PRIVATE)
        val editor = prefs.edit().putBoolean(key, true)
        // The size is read before this put. Past 80 entries the ledger is wiped but this key is
        // kept, so earlier keys are forgotten and could be saved again.
        if (prefs.all.size > 80) editor.clear().putBoolean(key, true)
        editor.apply()
    }
}
