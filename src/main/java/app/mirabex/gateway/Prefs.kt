/*
 * Reads and writes string settings and an on/off flag in one private SharedPreferences file;
 * writes use apply, so they save in the background.
 */
package app.mirabex.gateway

import android.content.Context

/** Tiny shared-prefs store for the server and token settings. */
object Prefs {
    private const val FILE = "mirabex"
    const val SERVER = "server"
    const val TOKEN = "token"
    const val ENABLED = "enabled"   // off unless turned on

    /**
     * Returns fallback when the key is absent or its stored value is null.
     */
    fun read(context: Context, key: String, fallback: String = "") =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, fallback) ?: fallback

    fun write(context: Context, key: String, value: String) =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply()

    /**
     * Defaults to false, so the flag stays off until setEnabled(true) is called.
     */
    fun enabled(context: Context) =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(ENABLED, false)

    fun setEnabled(context: Context, value: Boolean) =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(ENABLED, value).apply()
}
