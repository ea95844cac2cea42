package app.mirabex.gateway

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

/**
 * Asks the user for the dialer role through SettingsActivity, which requests it from Android
 * when it sees EXTRA_ASK_DIALER. Call jobs need the role to place and join calls.
 */
object DialerPrompt {
    const val EXTRA_ASK_DIALER = "ask_dialer_role"
    private const val FILE = "dialer_prompt"
    private const val PROMPTED_VERSION = "prompted_version"
    private const val GRANT_WAIT_MS = 20_000L

    /** Raises the prompt at most once per installed versionCode, and only while the role is missing. */
    fun promptOncePerVersion(context: Context) {
        if (CallBridge.isDefaultDialer(context)) return
        val version = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        if (prefs.getLong(PROMPTED_VERSION, -1L) == version) return
        raise(context)
        prefs.edit().putLong(PROMPTED_VERSION, version).apply()
    }

    fun raise(context: Context) {
        runCatching {
            context.startActivity(
                Intent(context, SettingsActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_ASK_DIALER, true)
            )
        }.onFailure { Log.w("MiraBexCall", "dialer prompt: ${it.message}") }
    }

    /** Polls for about 20 s; true as soon as the role is held. */
    fun awaitGrant(context: Context): Boolean {
        val deadline = SystemClock.uptimeMillis() + GRANT_WAIT_MS
        while (!CallBridge.isDefaultDialer(context)) {
            if (SystemClock.uptimeMillis() >= deadline) return false
            SystemClock.sleep(250)
        }
        return true
    }
}
