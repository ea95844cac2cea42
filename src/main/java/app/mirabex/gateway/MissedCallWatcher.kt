package app.mirabex.gateway

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.util.Log

import androidx.core.content.ContextCompat

import java.time.Instant

/**
 * Watches the system call log while the service runs and copies new missed calls into
 * MissedCallStore, once each, for the service to upload.
 */
object MissedCallWatcher {
    /** Only the newest missed calls are looked at; older ones were seen by earlier sweeps. */
    private const val SCAN_LIMIT = 25

    private var observer: ContentObserver? = null

    /** Registers the call-log observer once; without READ_CALL_LOG there is nothing to watch. */
    @Synchronized
    fun start(context: Context) {
        if (observer != null || !canRead(context)) return
        val app = context.applicationContext
        val watcher = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                // The provider is queried off the main thread; the poke wakes the loop to upload.
                Thread {
                    runCatching { scanCallLog(app) }
                        .onFailure { Log.w("MiraBexGateway", "missed-call scan: ${it.message}") }
                    GatewayService.poke(app)
                }.start()
            }
        }
        app.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, watcher)
        observer = watcher
    }

    @Synchronized
    fun stop(context: Context) {
        val watcher = observer ?: return
        observer = null
        runCatching { context.applicationContext.contentResolver.unregisterContentObserver(watcher) }
    }

    /**
     * Saves each missed call not saved before, keyed by its row id and date so a reused id still
     * counts as new. The time is sent as ISO-8601 UTC.
     */
    fun scanCallLog(context: Context) {
        if (!canRead(context)) return
        val cursor = context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE),
            "${CallLog.Calls.TYPE} = ?",
            arrayOf(CallLog.Calls.MISSED_TYPE.toString()),
            "${CallLog.Calls.DATE} DESC",
        ) ?: return
        cursor.use { c ->
            var rows = 0
            while (rows < SCAN_LIMIT && c.moveToNext()) {
                rows++
                val id = c.getLong(0)
                // A withheld caller may come back as null or blank; drain drops those later.
                val number = c.getString(1).orEmpty()
                val date = c.getLong(2)
                val key = "$id:$date"
                if (MissedCallStore.wasSeen(context, key)) continue
                MissedCallStore.save(context, number, Instant.ofEpochMilli(date).toString())
                MissedCallStore.markSeen(context, key)
            }
        }
    }

    private fun canRead(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED
}
