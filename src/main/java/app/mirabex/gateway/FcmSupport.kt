package app.mirabex.gateway

import android.content.Context
import android.util.Log

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Firebase Cloud Messaging token for the heartbeat. The last token is kept in its own prefs file,
 * so the heartbeat can read it without waiting on Firebase.
 */
object FcmSupport {
    private const val FILE = "mirabex_fcm"
    private const val KEY = "token"

    /** The token from the last successful refresh, or null when there never was one. */
    fun cachedToken(context: Context): String? =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null)

    /**
     * Asks Firebase for the current token, stores it when it changed and hands it to [done].
     * Without Firebase options in the app (no project configured) [done] gets null. Never throws.
     */
    fun refreshToken(context: Context, done: (String?) -> Unit) {
        val app = context.applicationContext
        val started = runCatching {
            // Null when the app carries no Firebase options; then there is no token to ask for.
            FirebaseApp.initializeApp(app) ?: return@runCatching false
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val token = runCatching { if (task.isSuccessful) task.result else null }.getOrNull()
                if (!token.isNullOrBlank() && token != cachedToken(app)) {
                    app.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY, token).apply()
                }
                if (token == null) Log.w("MiraBexGateway", "fcm: ${task.exception?.message}")
                done(token)
            }
            true
        }.onFailure { Log.w("MiraBexGateway", "fcm: ${it.message}") }.getOrDefault(false)
        // done runs outside runCatching, so an exception from it is never followed by a second call.
        if (!started) done(null)
    }
}
