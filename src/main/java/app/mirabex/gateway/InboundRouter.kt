package app.mirabex.gateway

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.util.Log
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Decides what to do with a call when it rings, and then does whatever the backend said. Any
 * answer other than bridge, reject or deflect leaves the call ringing.
 */
object InboundRouter {

    private const val TAG = "MiraBexInbound"

    /**
     * Keys are the Call objects themselves, held weakly, so only a repeat callback for the same Call
     * object is skipped and ended calls drop out.
     */
    private val handled: MutableSet<Call> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    /** Route this call, off the main thread since it talks to the backend. */
    fun onCallAdded(context: Context, call: Call) {
        if (call.state != Call.STATE_RINGING) return
        if (!incoming(call)) return
        // A missing handle gives an empty number, which route treats as anonymous.
        val number = (call.details?.handle?.schemeSpecificPart ?: "").trim()
        // Guard against onCallAdded firing twice for one ring.
        if (!handled.add(call)) return
        // The worker thread outlives this callback, so it holds only the application context.
        val app = context.applicationContext
        Thread {
            try {
                route(app, number)
            } catch (e: Exception) {
                Log.w(TAG, "route: ${e.message}")
            }
        }.start()
    }

    private fun incoming(call: Call): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29, any direction other than outgoing, unknown included, counts as
            // incoming.
            call.details?.callDirection != Call.Details.DIRECTION_OUTGOING
        } else {
            // Pre-29 there is no direction; a ringing call is treated as an incoming one.
            true
        }

    private fun route(context: Context, number: String) {
        if (!Prefs.enabled(context)) return
        val server = Prefs.read(context, "server")
        val token = Prefs.read(context, "token")
        if (server.isBlank() || token.isBlank()) return

        // Blank numbers and the three caller-ID labels, in any case, count as anonymous.
        val anonymous = number.isBlank() || number.equals("unknown", true) ||
            number.equals("private", true) || number.equals("restricted", true)
        val isContact = if (anonymous) false else ContactBook.contains(context, number)

        val api = ApiClient(server, token)
        val decision = api.routeInbound(
            if (anonymous) "unknown" else number,
            anonymous,
            isContact,
            CallBridge.isBusy(),
        )
        // A missing action falls back to "ring", which leaves the call ringing.
        val action = decision.optString("action", "ring")
        val target = decision.optString("number", "")
        val reason = decision.optString("reason")
        Log.i(TAG, "decision $action $reason target=${target.isNotBlank()}")

        when (action) {
            "bridge" -> {
                if (target.isBlank()) {
                    // Nowhere to bridge to, so the call keeps ringing.
                    Log.w(TAG, "bridge without a technician number; leaving the call ringing")
                    return
                }
                // An anonymous caller is passed on as an empty number, not as "unknown".
                CallBridge.startInboundBridge(context, if (anonymous) "" else number, target) {
                        status, detail ->
                    Log.i(TAG, "inbound bridge $status ${detail ?: ""}")
                }
            }
            "reject" -> CallControls.perform("decline")
            "deflect" -> deflectOrLeave(target)
            else -> Log.i(TAG, "leaving the call ringing")
        }
    }

    /**
     * Forward the call, then verify: a call that is still ringing afterwards is reported as a
     * failed forward.
     */
    private fun deflectOrLeave(target: String) {
        val sent = target.isNotBlank() && CallControls.deflect(target)
        if (!sent) {
            Log.w(TAG, "deflect_failed")
            return
        }
        // The forwarded call leaves RINGING once it is gone, so a ringing one still up is a miss.
        Thread.sleep(1_200)
        if (stillRinging()) Log.w(TAG, "deflect_failed")
    }

    private fun stillRinging(): Boolean {
        val result = AtomicBoolean(false)
        val latch = CountDownLatch(1)
        // The call snapshot is read on the main thread while this thread waits on the latch.
        Handler(Looper.getMainLooper()).post {
            result.set(BridgeCalls.snapshot().any { it.state == Call.STATE_RINGING })
            latch.countDown()
        }
        // If the post has not run within one second, this returns false and no failure is logged.
        latch.await(1, TimeUnit.SECONDS)
        return result.get()
    }
}
