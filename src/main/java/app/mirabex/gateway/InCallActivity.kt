package app.mirabex.gateway

import android.os.Bundle
import android.telecom.Call
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The in-call screen: the bridge's status text (or the live call's state when no call job runs)
 * and Hang up. It closes once no live call is left.
 */
class InCallActivity : AppCompatActivity() {

    private lateinit var status: TextView
    /** Kept in a field so unlisten gets the same object that listen got. */
    private val refresh: () -> Unit = { runOnUiThread { render() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_in_call)
        ScreenFit.prepare(this, findViewById(R.id.root), false)
        status = findViewById(R.id.bridge_status)
        findViewById<Button>(R.id.hangup).setOnClickListener { CallControls.perform("hangup") }
        BridgeCalls.listen(refresh)
        render()
    }

    override fun onDestroy() {
        BridgeCalls.unlisten(refresh)
        super.onDestroy()
    }

    /** Runs on the UI thread, where Call objects may be read. */
    private fun render() {
        if (isFinishing || isDestroyed) return
        val live = BridgeCalls.snapshot().filter {
            it.state != Call.STATE_DISCONNECTED && it.state != Call.STATE_DISCONNECTING
        }
        if (live.isEmpty()) {
            finish()
            return
        }
        status.text = if (BridgeCalls.bridgeActive) BridgeCalls.statusText else inWords(live.first().state)
    }

    private fun inWords(state: Int): String = when (state) {
        Call.STATE_RINGING -> "Incoming call"
        Call.STATE_DIALING, Call.STATE_CONNECTING -> "Calling"
        Call.STATE_ACTIVE -> "On the call"
        Call.STATE_HOLDING -> "On hold"
        else -> "Connecting"
    }
}
