package app.mirabex.gateway

import android.telecom.Call
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Shared call state between MiraBexInCallService, CallBridge and the in-call screen: the live
 * Telecom calls, whether a call job runs, its status text, and wake callbacks for every change.
 */
object BridgeCalls {
    private val calls = CopyOnWriteArrayList<Call>()
    /**
     * A list, not a set: CallBridge passes a fresh bound reference (wakeup::poke) to listen and
     * unlisten, and bound references with the same receiver are equal, so remove finds the entry.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    @Volatile private var active = false
    @Volatile private var status = ""

    /** True while CallBridge runs a call job; GatewayService claims no call jobs meanwhile. */
    val bridgeActive: Boolean get() = active

    fun setBridgeActive(active: Boolean) {
        this.active = active
    }

    /** What the in-call screen shows while a call job runs. */
    val statusText: String get() = status

    /** Also wakes the listeners, so the in-call screen shows the new text at once. */
    fun setStatusText(text: String) {
        status = text
        changed()
    }

    fun listen(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun unlisten(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /** A copy, so callers can iterate while Telecom adds or removes calls. */
    fun snapshot(): List<Call> = calls.toList()

    fun add(call: Call) {
        calls.addIfAbsent(call)
    }

    fun remove(call: Call) {
        calls.remove(call)
    }

    /** Wakes every listener; one that throws does not keep the others from running. */
    fun changed() {
        for (listener in listeners) runCatching { listener() }
    }
}
