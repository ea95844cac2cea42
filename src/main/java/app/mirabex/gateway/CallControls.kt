package app.mirabex.gateway

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.PhoneAccount
import android.telecom.VideoProfile
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Acts on the live Telecom calls for the server (heartbeat callAction) and for InboundRouter.
 * Like CallBridge, Call objects are only touched on the main looper.
 */
object CallControls {
    private const val TAG = "MiraBexCall"
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Calls that "hangup" ends; a ringing call is declined instead. */
    private val LIVE = setOf(Call.STATE_ACTIVE, Call.STATE_HOLDING, Call.STATE_DIALING, Call.STATE_CONNECTING)

    /** "answer", "hangup" or "decline"; true when a matching call was acted on. */
    fun perform(action: String): Boolean = onMain {
        val calls = BridgeCalls.snapshot()
        val ringing = calls.firstOrNull { it.state == Call.STATE_RINGING }
        when (action) {
            "answer" -> {
                ringing?.answer(VideoProfile.STATE_AUDIO_ONLY)
                ringing != null
            }
            "decline" -> {
                ringing?.reject(false, null)
                ringing != null
            }
            "hangup" -> {
                val live = calls.filter { it.state in LIVE }
                live.forEach { it.disconnect() }
                live.isNotEmpty()
            }
            else -> false
        }
    }

    /** Forwards the ringing call to number; true when the deflect was sent. */
    fun deflect(number: String): Boolean = onMain {
        val ringing = BridgeCalls.snapshot().firstOrNull { it.state == Call.STATE_RINGING }
        ringing?.deflect(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null))
        ringing != null
    }

    /**
     * Runs block on the main looper: directly when already there (posting and waiting would
     * block the queue the post needs), else posted, waiting at most 2 s. A throw counts as false.
     */
    private fun onMain(block: () -> Boolean): Boolean {
        val run = {
            runCatching(block).onFailure { Log.w(TAG, "call control: ${it.message}") }.getOrDefault(false)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) return run()
        val result = AtomicBoolean(false)
        val done = CountDownLatch(1)
        mainHandler.post {
            result.set(run())
            done.countDown()
        }
        done.await(2, TimeUnit.SECONDS)
        return result.get()
    }
}
