package app.mirabex.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Pokes GatewayService when the gateway is enabled.
 */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // While the gateway is disabled, broadcasts are ignored and the service is not poked.
        if (!Prefs.enabled(context)) return
        GatewayService.poke(context)
    }
}
