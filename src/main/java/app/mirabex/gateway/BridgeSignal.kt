package app.mirabex.gateway

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Lets BridgeCalls cut CallBridge's poll pause short. One slot only, so several pokes before
 * the next await collapse into one early return.
 */
class BridgeSignal {
    private val slot = ArrayBlockingQueue<Unit>(1)

    /** Ends a pending await early, or the next one if none is waiting. */
    fun poke() {
        slot.offer(Unit)
    }

    /** Waits at most ms, less when poked. */
    fun await(ms: Long) {
        slot.poll(ms, TimeUnit.MILLISECONDS)
    }
}
