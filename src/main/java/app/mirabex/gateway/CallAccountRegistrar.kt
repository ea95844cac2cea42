package app.mirabex.gateway

import android.content.ComponentName
import android.content.Context
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

/** Registers the gateway's phone account with Telecom once; later calls find it and skip. */
object CallAccountRegistrar {
    private const val ACCOUNT_ID = "gateway"

    /** Best-effort: a refusal from Telecom is logged, never thrown at the caller. */
    fun ensureRegistered(context: Context) {
        runCatching {
            val telecom = context.getSystemService(TelecomManager::class.java) ?: return
            val handle = PhoneAccountHandle(
                ComponentName(context, MiraBexInCallService::class.java),
                ACCOUNT_ID
            )
            if (telecom.getPhoneAccount(handle) != null) return
            val account = PhoneAccount.builder(handle, context.getString(R.string.app_name))
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
                .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                .build()
            telecom.registerPhoneAccount(account)
        }.onFailure { Log.w("MiraBexCall", "phone account: ${it.message}") }
    }
}
