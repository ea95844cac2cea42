/*
 * Edits the gateway's saved connection (server and token in Prefs), starts and stops
 * GatewayService, asks Android for the SMS and dialer roles, and drives the server's quiet-hours,
 * phone-verification and update endpoints. onCreate fills the form from Prefs and calls
 * loadSettings; onResume redraws the status and role labels. Every server call builds its client
 * with savedApi from Prefs, not from the text fields, so an edited server or token only takes
 * effect once Run has stored it. The Confirm phone button is enabled only by showVerifySettings
 * after a successful load, or again when a verification attempt ends.
 */
package app.mirabex.gateway

import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * Gateway settings: server and token, Run/Stop, the default SMS and dialer roles, the server's
 * quiet hours, phone verification, the update check and the installed version.
 *
 * Server calls run on plain threads and come back through runOnUiThread; their errors are shown as
 * text, so a bad token or an unreachable server never closes the screen.
 */
class SettingsActivity : AppCompatActivity() {
    /**
     * The request codes only tell the two role prompts apart; the role labels are redrawn in
     * onResume.
     */
    companion object {
        private const val REQ_SMS_ROLE = 61
        private const val REQ_DIALER_ROLE = 62
        /** Verification polls every 3 s for about 2 minutes. */
        private const val VERIFY_POLL_MS = 3_000L
        /**
         * 40 polls of 3 000 ms each make 120 s, which is the "2 minutes" in confirmPhone's timeout
         * text, so changing either number leaves that text wrong.
         */
        private const val VERIFY_POLLS = 40
    }

    /**
     * Every view field is bound in onCreate before any click handler or onResume can read it.
     */
    private lateinit var server: EditText
    private lateinit var token: EditText
    private lateinit var status: TextView
    private lateinit var defaultSms: Button
    private lateinit var defaultDialer: Button
    private lateinit var quietEnabled: CheckBox
    private lateinit var quietStart: EditText
    private lateinit var quietEnd: EditText
    private lateinit var quietTimezone: EditText
    private lateinit var quietStatus: TextView
    private lateinit var confirmPhone: Button
    private lateinit var verifyStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        ScreenFit.prepare(this, findViewById(R.id.root), true)
        server = findViewById(R.id.server)
        token = findViewById(R.id.token)
        status = findViewById(R.id.status)
        defaultSms = findViewById(R.id.default_sms)
        defaultDialer = findViewById(R.id.default_dialer)
        quietEnabled = findViewById(R.id.quiet_enabled)
        quietStart = findViewById(R.id.quiet_start)
        quietEnd = findViewById(R.id.quiet_end)
        quietTimezone = findViewById(R.id.quiet_timezone)
        quietStatus = findViewById(R.id.quiet_status)
        confirmPhone = findViewById(R.id.confirm_phone)
        verifyStatus = findViewById(R.id.verify_status)

        // The form shows what Run last saved, or a blank field when nothing is saved.
        server.setText(Prefs.read(this, "server"))
        token.setText(Prefs.read(this, "token"))
        findViewById<TextView>(R.id.app_version).text = installedVersionLabel(this)

        findViewById<Button>(R.id.run).setOnClickListener { runGateway() }
        findViewById<Button>(R.id.stop).setOnClickListener { stopGateway() }
        defaultSms.setOnClickListener { requestRole(RoleManager.ROLE_SMS, REQ_SMS_ROLE) }
        defaultDialer.setOnClickListener { requestRole(RoleManager.ROLE_DIALER, REQ_DIALER_ROLE) }
        findViewById<Button>(R.id.quiet_save).setOnClickListener { saveQuietHours() }
        confirmPhone.setOnClickListener { confirmPhone() }
        findViewById<Button>(R.id.update).setOnClickListener { checkForUpdate() }

        // Stays off until the server's verify settings say it can run.
        confirmPhone.isEnabled = false
        // Runs after the button has been disabled, so an unconfigured, failing or missing server
        // leaves it off.
        loadSettings()
        // DialerPrompt opens this screen with the extra when call jobs need the dialer role.
        if (intent.getBooleanExtra(DialerPrompt.EXTRA_ASK_DIALER, false)) {
            requestRole(RoleManager.ROLE_DIALER, REQ_DIALER_ROLE)
        }
    }

    override fun onResume() {
        super.onResume()
        // Role grants come back while the screen is paused, so the labels are refreshed here.
        renderStatus()
        renderRoles()
    }

    /**
     * Both fields are trimmed, so " example.org " is saved as "example.org", and a field holding
     * only spaces is refused like an empty one.
     */
    private fun runGateway() {
        val base = server.text?.toString().orEmpty().trim()
        val key = token.text?.toString().orEmpty().trim()
        if (base.isBlank() || key.isBlank()) {
            val refusal = "Enter the server and the device token first."
            Toast.makeText(this, refusal, Toast.LENGTH_SHORT).show()
            status.text = refusal
            return
        }
        // Prefs are written before loadSettings because savedApi reads the server and token back
        // from Prefs.
        Prefs.write(this, "server", base)
        Prefs.write(this, "token", key)
        Prefs.setEnabled(this, true)
        GatewayService.poke(this)
        renderStatus()
        // The new server or token may answer differently, so its settings are read again.
        loadSettings()
    }

    private fun stopGateway() {
        // Disabled first: the service restarts itself on destroy while the gateway is enabled.
        Prefs.setEnabled(this, false)
        stopService(Intent(this, GatewayService::class.java))
        renderStatus()
    }

    /**
     * Built only from Prefs: "running" means the enabled flag is set, not that the service was
     * seen running. A saved server with a blank token reads as "not set up" even when enabled.
     */
    private fun renderStatus() {
        val setUp = Prefs.read(this, "server").isNotBlank() && Prefs.read(this, "token").isNotBlank()
        status.text = when {
            !setUp -> "Gateway not set up: enter the server and device token, then Run."
            Prefs.enabled(this) -> "Gateway running."
            else -> "Gateway stopped. Tap Run to start it."
        }
    }

    /**
     * Asked of Carrier and CallBridge on each call, so a grant or revoke made elsewhere shows up
     * on the next resume.
     */
    private fun renderRoles() {
        defaultSms.text = if (Carrier.isDefaultSms(this)) "Default SMS app: MiraBex" else "Make default SMS"
        defaultDialer.text =
            if (CallBridge.isDefaultDialer(this)) "Default dialer: MiraBex" else "Make default dialer"
    }

    private fun requestRole(role: String, requestCode: Int) {
        try {
            // With no RoleManager the call returns without any message; an exception from building
            // or starting the request becomes a toast.
            val ask = getSystemService(RoleManager::class.java)?.createRequestRoleIntent(role) ?: return
            startActivityForResult(ask, requestCode)
        } catch (e: Exception) {
            Toast.makeText(this, "Android could not ask for that role: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /** The saved server and token (what Run stored), or null when either is blank. */
    private fun savedApi(): ApiClient? {
        val base = Prefs.read(this, "server")
        val key = Prefs.read(this, "token")
        if (base.isBlank() || key.isBlank()) return null
        return ApiClient(base, key)
    }

    /**
     * One getSettings call fills both sections. On failure, both texts show the same error and the
     * Confirm button stays off.
     */
    private fun loadSettings() {
        val api = savedApi()
        if (api == null) {
            quietStatus.text = "Quiet hours load once the server and token are saved with Run."
            verifyStatus.text = "Phone verification needs the server and token saved with Run."
            confirmPhone.isEnabled = false
            return
        }
        quietStatus.text = "Loading quiet hours…"
        Thread {
            val result = runCatching { api.getSettings() }
            runOnUiThread {
                // The result splits into the quiet-hours part and the verify part.
                result.onSuccess { (quiet, verify) ->
                    showQuietHours(quiet, "Loaded")
                    showVerifySettings(verify)
                }.onFailure {
                    quietStatus.text = "Could not load quiet hours: ${it.message}"
                    verifyStatus.text = "Could not load phone verification: ${it.message}"
                    confirmPhone.isEnabled = false
                }
            }
        }.start()
    }

    /**
     * The fields are overwritten with the server's values, so after a save they show what the
     * server stored. For example, enabled 22:00 to 07:00 in UTC, saved while not active, reads
     * "Saved: on, 22:00–07:00 UTC. Quiet hours are not active now."
     */
    private fun showQuietHours(quiet: QuietHoursRemote, label: String) {
        quietEnabled.isChecked = quiet.enabled
        quietStart.setText(quiet.start)
        quietEnd.setText(quiet.end)
        quietTimezone.setText(quiet.timeZone)
        val state = if (quiet.enabled) "on, ${quiet.start}–${quiet.end} ${quiet.timeZone}" else "off"
        val now = if (quiet.activeNow) "Quiet hours are active now." else "Quiet hours are not active now."
        quietStatus.text = "$label: $state. $now"
    }

    private fun showVerifySettings(verify: VerifySettingsRemote) {
        // The button follows only the configured flag. A phone that is already verified can still
        // start a new check.
        confirmPhone.isEnabled = verify.configured
        verifyStatus.text = when {
            !verify.configured -> verify.message ?: "Phone verification is not set up on the server."
            verify.phoneNumber != null -> "Verified: ${verify.phoneNumber}"
            else -> verify.message ?: "Tap Confirm phone to verify this phone's number."
        }
    }

    private fun saveQuietHours() {
        val api = savedApi()
        if (api == null) {
            quietStatus.text = "Save the server and token with Run first."
            return
        }
        // The views are read here on the UI thread, before the worker starts. The values are only
        // trimmed, and the server's reply decides what is shown.
        val enabled = quietEnabled.isChecked
        val start = quietStart.text?.toString().orEmpty().trim()
        val end = quietEnd.text?.toString().orEmpty().trim()
        val zone = quietTimezone.text?.toString().orEmpty().trim()
        quietStatus.text = "Saving quiet hours…"
        Thread {
            val result = runCatching { api.saveQuietHours(enabled, start, end, zone) }
            runOnUiThread {
                result.onSuccess { showQuietHours(it, "Saved") }
                    .onFailure { quietStatus.text = "Could not save quiet hours: ${it.message}" }
            }
        }.start()
    }

    /**
     * Starts a challenge, texts its code to the server's verify number from this phone, then polls
     * until the server has seen the code come in or about 2 minutes pass.
     */
    private fun confirmPhone() {
        val api = savedApi()
        if (api == null) {
            verifyStatus.text = "Save the server and token with Run first."
            return
        }
        // Disabled for the whole attempt so a second tap cannot start a second challenge; the
        // finally block turns it back on whatever the outcome.
        confirmPhone.isEnabled = false
        verifyStatus.text = "Starting phone verification…"
        Thread {
            try {
                val challenge = api.startPhoneVerify()
                runOnUiThread { verifyStatus.text = "Texting the code to ${challenge.verifyTo}…" }
                Carrier.sendSms(this, -1L, challenge.verifyTo, challenge.smsBody)
                runOnUiThread {
                    verifyStatus.text = "Code sent to ${challenge.verifyTo}. Waiting for the server to see it…"
                }
                var verified: VerifyChallengeRemote? = null
                // The sleep comes before each poll, so the first check is 3 s after sending. Any
                // exception from getPhoneVerify ends the loop and goes to the catch without a
                // retry.
                for (attempt in 1..VERIFY_POLLS) {
                    Thread.sleep(VERIFY_POLL_MS)
                    val now = api.getPhoneVerify(challenge.id)
                    if (now.status == "verified") {
                        verified = now
                        break
                    }
                }
                // The result is copied into a val so the UI lambda captures a value that no longer
                // changes.
                val found = verified
                runOnUiThread {
                    verifyStatus.text = if (found != null) {
                        "Verified: ${found.phoneNumber ?: "number not reported"}"
                    } else {
                        "Timed out: the server did not see the code within 2 minutes."
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { verifyStatus.text = "Verification failed: ${e.message}" }
            } finally {
                // Runs even after a failure or timeout, and even if the server reported
                // verification as not configured.
                runOnUiThread { confirmPhone.isEnabled = true }
            }
        }.start()
    }

    private fun checkForUpdate() {
        // fetchOffer gives null without a server and token, which would read as "No newer version".
        if (savedApi() == null) {
            Toast.makeText(this, "Save the server and token with Run first.", Toast.LENGTH_SHORT).show()
            return
        }
        // Read from Prefs again: the check uses the saved server, not the text in the field.
        val base = Prefs.read(this, "server")
        Thread {
            val result = runCatching { AppUpdate.fetchOffer(this, base) }
            runOnUiThread {
                // A null offer means the server reported nothing newer. An exception from
                // fetchOffer goes to onFailure instead.
                result.onSuccess { offer ->
                    if (offer == null) {
                        Toast.makeText(this, "No newer version.", Toast.LENGTH_SHORT).show()
                    } else {
                        // fetchOffer only returns links that allowedApkUrl accepted.
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(offer.apkUrl))) }
                            .onFailure {
                                // Opening the link can fail when no installed app handles the URL;
                                // that case ends in this toast.
                                Toast.makeText(this, "Could not open ${offer.apkUrl}", Toast.LENGTH_SHORT).show()
                            }
                    }
                }.onFailure {
                    Toast.makeText(this, "Update check failed: ${it.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
