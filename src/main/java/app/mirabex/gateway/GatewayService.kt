package app.mirabex.gateway

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Foreground service that drives the gateway in a single coroutine loop:
 * claim work from the server, hand it to the Android SMS/MMS stack, and
 * upload inbound messages and send reports.
 */
class GatewayService : Service() {

    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Conflated, so any number of wake signals sent during one pause collapse into a single early
     * wake-up, and trySend never blocks.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var loop: Job? = null

    // Elapsed-realtime stamps of the last heartbeat, call claim and
    // missed-call sweep; each is paced by its own interval.
    private var lastHeartbeatAt = 0L
    private var lastCallClaimAt = 0L
    private var lastMissedAt = 0L

    /** Only one MMS is in flight at a time. */
    @Volatile private var mmsBusy = false

    private var updateCheckStarted = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MessageNotifier.ensureChannels(this)
        MissedCallWatcher.start(this)
        CallAccountRegistrar.ensureRegistered(this)
        DialerPrompt.promptOncePerVersion(this)
        val note = notification(getString(R.string.gateway_status_watching))
        startForeground(NOTICE_ID, note)
        // Set before the wake so that poke reaches this instance's channel.
        running = this
        wake.trySend(Unit) // run an immediate cycle

        // Update check: once per service instance, off the send loop.
        if (!updateCheckStarted) {
            updateCheckStarted = true
            scope.launch {
                runCatching { checkForAppUpdate() }
                    .onFailure { Log.w("MiraBexGateway", "update check: ${it.message}") }
            }
        }

        // Only one loop per service instance. Later start commands just rely on the wake signal
        // sent above.
        if (loop?.isActive != true) {
            loop = scope.launch {
                var idleMs = IDLE_MS
                while (isActive && Prefs.enabled(this@GatewayService)) {
                    // A failed cycle doubles the pause: 250, 500, 1000, then 2000 ms, where it
                    // stays. One successful cycle resets it to 250 ms.
                    val summary = runCatching { cycle() }
                        .onSuccess { idleMs = IDLE_MS }
                        .getOrElse {
                            // Back off on errors so a failing cycle does not spin.
                            idleMs = (idleMs * 2).coerceAtMost(BACKOFF_CAP_MS)
                            it.message ?: "Waiting for the server"
                        }
                    notifyStatus(summary)
                    // Sleeps for idleMs unless a wake signal arrives first. A timeout only returns
                    // null and starts the next cycle.
                    withTimeoutOrNull(idleMs) { wake.receive() }
                }
                if (!Prefs.enabled(this@GatewayService)) stopSelf()
            }
        }
        scheduleWatchdog()
        // On a sticky restart the intent may be null. It is not read here.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cleared only if it still points here, since a newer instance may already have replaced
        // it.
        if (running === this) running = null
        // The loop and every MMS, call or update-check coroutine end with this instance.
        scope.cancel()
        MissedCallWatcher.stop(this)
        // Restarts the service if the gateway is still enabled.
        if (Prefs.enabled(this)) poke(this)
    }

    private fun cycle(): String {
        val server = Prefs.read(this, "server")
        val token = Prefs.read(this, "token")
        // Missing settings return a status text instead of throwing, so they do not cause backoff.
        if (server.isBlank() || token.isBlank()) return "Add the server and device token"
        val api = ApiClient(server, token)
        val queue = QueueDb(this)
        var deferred: String? = null
        try {
            claimAndSend(api, queue)
        } catch (failure: Throwable) {
            // A broken queue should not stop inbound messages or reports
            // from being uploaded; the failure is raised at the end.
            deferred = failure.message ?: "claim/send failed"
        }
        runCatching { SmsUplink.flushInbound(this) }
            .onFailure { Log.w("MiraBexGateway", "inbound: ${it.message}") }
        runCatching { SmsUplink.flushReports(this) }
            .onFailure { Log.w("MiraBexGateway", "report: ${it.message}") }

        // The elapsed-realtime clock is not moved by wall-clock changes. Stamps start at 0, so
        // each paced task runs on the first cycle unless the device booted less than its interval
        // ago.
        val now = SystemClock.elapsedRealtime()

        // Heartbeat every 15s: send the carrier snapshot and apply any call
        // action the server returns.
        if (now - lastHeartbeatAt >= HEARTBEAT_MS) {
            // Stamped before the call, so a failed heartbeat waits a full interval before
            // retrying. The same applies to the missed-call sweep and the call claim.
            lastHeartbeatAt = now
            runCatching {
                val payload = Carrier.snapshot(this).also { body ->
                    val fcm = FcmSupport.cachedToken(this)
                    if (!fcm.isNullOrBlank()) body.put("fcmToken", fcm)
                }
                val response = api.heartbeat(payload)
                // An empty or unknown action is ignored.
                when (val action = response.optString("callAction", "")) {
                    "answer", "hangup", "decline" -> CallControls.perform(action)
                    else -> Unit
                }
                // Refresh the cached FCM token.
                FcmSupport.refreshToken(this) {}
            }.onFailure { Log.w("MiraBexGateway", "heartbeat: ${it.message}") }
        }

        // Every 30s sweep the system call log for missed calls and upload
        // the ones still pending.
        if (now - lastMissedAt >= MISSED_MS) {
            lastMissedAt = now
            runCatching {
                MissedCallWatcher.scanCallLog(this)
                flushMissedCalls(api)
            }.onFailure { Log.w("MiraBexGateway", "missed-call: ${it.message}") }
        }

        // Don't claim new calls while a bridge is in progress.
        if (!BridgeCalls.bridgeActive && now - lastCallClaimAt >= CALL_CLAIM_MS) {
            lastCallClaimAt = now
            runCatching { launchBridges(api) }
                .onFailure { Log.w("MiraBexGateway", "calls: ${it.message}") }
        }

        val summary = if (Carrier.isDefaultSms(this)) getString(R.string.gateway_status_default_yes)
            else getString(R.string.gateway_status_default_no)
        // Thrown only after uploads, heartbeat and call work have run. The loop shows this message
        // as the status and backs off.
        if (deferred != null) throw IllegalStateException(deferred)
        return summary
    }

    private fun claimAndSend(api: ApiClient, queue: QueueDb) {
        for (job in api.claim()) {
            queue.remember(job.id, job.to, job.body, job.channel, job.mediaUrls, job.from, job.priority)
        }
        val pending = queue.unsent()
        val sms = pending.filterNot { it.isMmsJob }
        val mms = pending.filter { it.isMmsJob }

        // SMS jobs are sent inline, one by one, within the cycle.
        for (job in sms) sendOne(queue, job)

        // mmsBusy is set before launching, so later cycles skip MMS until this one finishes. Only
        // the first pending MMS goes out. The rest stay unsent for later cycles.
        if (!mmsBusy && mms.isNotEmpty()) {
            val job = mms.first()
            mmsBusy = true
            scope.launch {
                try {
                    sendOne(queue, job)
                } finally {
                    mmsBusy = false
                    // Wakes the loop so the next MMS starts without waiting out the pause.
                    wake.trySend(Unit)
                }
            }
        }
    }

    /**
     * MMS when the job has media URLs, or its channel is `mms` and the body
     * is an http(s) link.
     */
    private val PendingSend.isMmsJob: Boolean
        get() {
            if (mediaUrls.isNotEmpty()) return true
            if (channel == "mms") {
                return body.startsWith("http://") || body.startsWith("https://")
            }
            return false
        }

    private fun sendOne(queue: QueueDb, job: PendingSend) {
        try {
            val asMms = job.isMmsJob
            val subId = Carrier.resolveSubscriptionId(this, job.from)
            val attachment = if (asMms) {
                when {
                    job.mediaUrls.isNotEmpty() -> {
                        // Only the first media URL is used. A failed download becomes a
                        // failed-send report.
                        val staged = MmsSupport.downloadHttpToFile(this, job.mediaUrls.first())
                            ?: throw IllegalStateException("media_download_failed")
                        Carrier.sendMms(this, job.localId, job.address, job.body, staged, subId)
                        staged
                    }
                    else -> {
                        // Plain-text MMS (no picture).
                        Carrier.sendMms(this, job.localId, job.address, job.body, null, subId)
                        null
                    }
                }
            } else {
                Carrier.sendSms(this, job.localId, job.address, job.body, subId)
                null
            }
            queue.markHanded(job.localId)
            // Mirror the sent message into the local conversation store.
            val mirrorBody = job.body.ifBlank { if (asMms) "[Picture]" else job.body }
            queue.insertMessage(
                job.address, mirrorBody, "out", if (asMms) "mms" else "sms", System.currentTimeMillis(), attachment,
            )
            // Only SMS is written to the system SMS store here.
            if (!asMms) {
                SmsStore.writeSent(this, job.address, job.body)
            }
        } catch (failure: Exception) {
            // Marked handed on failure too, so the job leaves unsent() and is not retried. The
            // failure is reported instead.
            queue.markHanded(job.localId)
            queue.enqueueReport(
                job.serverId,
                0,
                1,
                "failed",
                failure.message ?: "send_failed",
            )
            // Show the failure on the phone too.
            MessageNotifier.notifySendFailed(this, job.address, failure.message ?: "send_failed")
            // Wakes the loop so the queued report is uploaded on the next cycle.
            wake.trySend(Unit)
        }
    }

    /** Claim + run call-bridge (and direct) legs, each on its own coroutine. */
    private fun launchBridges(api: ApiClient) {
        val calls = api.claimCalls()
        if (calls.isEmpty()) return
        for (call in calls) {
            scope.launch {
                fun report(status: String, detail: String?) {
                    // Report failures are only logged and never stop the call.
                    runCatching { api.reportCall(call.id, status, detail) }
                        .onFailure { Log.w("MiraBexGateway", "reportCall: ${it.message}") }
                }
                try {
                    if (call.direct) CallBridge.startDirect(this@GatewayService, call, ::report)
                    else CallBridge.startBridge(this@GatewayService, call, ::report)
                } catch (failure: Exception) {
                    runCatching { api.reportCall(call.id, "failed", failure.message ?: "bridge_failed") }
                }
            }
        }
    }

    /** Upload captured missed calls; keep the ones that failed for retry. */
    private fun flushMissedCalls(api: ApiClient) {
        // The store is emptied here. Entries worth retrying are saved back below.
        val pending = MissedCallStore.drain(this)
        if (pending.isEmpty()) return
        val leftover = ArrayList<Pair<String, String>>()
        for ((number, at) in pending) {
            try {
                api.missedCall(number, at)
            } catch (e: Exception) {
                // A 4xx means the server rejected it and retrying is pointless.
                val msg = e.message ?: ""
                // A message containing " returned 4" (e.g. "... returned 404") drops the entry.
                // Any other failure, including one with no message, is kept for retry.
                val transient = !msg.contains(" returned 4")
                if (transient) leftover.add(number to at)
            }
        }
        for ((number, at) in leftover) MissedCallStore.save(this, number, at)
        // Inside cycle this only ends up in the log.
        if (leftover.isNotEmpty()) throw IllegalStateException("Missed-call upload still pending (${leftover.size})")
    }

    /**
     * Ask the server whether a newer release is offered and, if so, show an
     * update notification.
     */
    private fun checkForAppUpdate() {
        val server = Prefs.read(this, "server")
        val offer = AppUpdate.fetchOffer(this, server) ?: return
        AppUpdate.notifyUpdate(this, offer.versionName)
    }

    private fun notifyStatus(text: String) {
        getSystemService(NotificationManager::class.java).notify(NOTICE_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        val notices = getSystemService(NotificationManager::class.java)
        // The channel is created lazily, before the first notification that needs it.
        if (notices.getNotificationChannel(CHANNEL) == null) {
            val channel = NotificationChannel(CHANNEL, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW).apply {
                description = getString(R.string.channel_desc)
                setShowBadge(false)
            }
            notices.createNotificationChannel(channel)
        }
        val opener = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_mirabex)
            .setContentTitle(getString(R.string.gateway_notice_title))
            .setContentText(text)
            .setContentIntent(opener)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    private fun scheduleWatchdog() {
        val alarms = getSystemService(AlarmManager::class.java)
        // Same request code and intent on every start, so each start replaces the pending watchdog
        // alarm instead of adding another.
        val intent = PendingIntent.getBroadcast(
            this, 1,
            Intent(this, WatchdogReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Watchdog alarm fires in about 15 minutes.
        alarms.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 15 * 60 * 1000L,
            intent,
        )
    }

    companion object {
        private const val NOTICE_ID = 41
        private const val CHANNEL = "mirabex"
        /** Pause between cycles when all is well; a wake signal ends it early. */
        private const val IDLE_MS = 250L
        /** Error/backoff ceiling when the cycle keeps failing. */
        private const val BACKOFF_CAP_MS = 2_000L
        /** How often to heartbeat + carrier snapshot (15 s). */
        private const val HEARTBEAT_MS = 15_000L
        /** How often to claim call-bridge work (1 s). */
        private const val CALL_CLAIM_MS = 1_000L
        /** How often to sweep the call log for missed calls (30 s). */
        private const val MISSED_MS = 30_000L
        @Volatile private var running: GatewayService? = null

        /** Start the service, or wake the loop of a running one. */
        fun poke(context: Context) {
            // If no instance is running, `running` is null and the new start command sends its own
            // wake signal.
            context.startForegroundService(Intent(context, GatewayService::class.java))
            running?.wake?.trySend(Unit)
        }
    }
}
