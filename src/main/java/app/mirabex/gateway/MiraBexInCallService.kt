package app.mirabex.gateway

import android.content.Intent
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.util.Log

/**
 * Bound by Telecom while the app is the default dialer. Keeps BridgeCalls' list of live calls
 * and wakes its listeners on every change, so CallBridge and the in-call screen see each step.
 */
class MiraBexInCallService : InCallService() {

    /** One callback for every call: any change just wakes BridgeCalls' listeners. */
    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) = BridgeCalls.changed()
        override fun onDetailsChanged(call: Call, details: Call.Details) = BridgeCalls.changed()
        override fun onParentChanged(call: Call, parent: Call?) = BridgeCalls.changed()
        override fun onChildrenChanged(call: Call, children: List<Call>) = BridgeCalls.changed()
        override fun onConferenceableCallsChanged(call: Call, conferenceableCalls: List<Call>) =
            BridgeCalls.changed()
        override fun onCallDestroyed(call: Call) = BridgeCalls.changed()
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        // Cleared only if it still points here, since a newer binding may already have replaced it.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        BridgeCalls.add(call)
        call.registerCallback(callback)
        InboundRouter.onCallAdded(this, call)
        BridgeCalls.changed()
        runCatching {
            startActivity(Intent(this, InCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { Log.w("MiraBexCall", "in-call screen: ${it.message}") }
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        call.unregisterCallback(callback)
        BridgeCalls.remove(call)
        BridgeCalls.changed()
    }

    companion object {
        @Volatile private var instance: MiraBexInCallService? = null

        /** Routes the call audio to the speaker; does nothing while Telecom has not bound us. */
        fun speaker() {
            instance?.setAudioRoute(CallAudioState.ROUTE_SPEAKER)
        }
    }
}
