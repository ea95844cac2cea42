/*
 * Exercises the Settings screen against a StandIn server: starting and stopping the gateway,
 * asking for the SMS and dialer roles, loading and saving quiet hours, phone verification and the
 * update check. The settings() helper writes server and token into Prefs before the activity is
 * set up, so each screen starts from whatever they then hold. Server answers arrive off the main
 * thread, so checks that depend on them wait through pumpUntil from ScreenChecks. Gateway work
 * runs by building GatewayService from the intent the screen started, and its end is seen through
 * isStoppedBySelf.
 */
package app.mirabex.gateway

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Robolectric.buildService
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowTelephony.ShadowSms
import org.robolectric.shadows.ShadowToast
import java.time.LocalTime
import java.time.ZoneOffset

/** Issue 8: the Settings screen against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : ScreenChecks() {
    private val app = RuntimeEnvironment.getApplication()

    private fun settings(standIn: StandIn? = null, token: String? = standIn?.token): Activity {
        if (standIn != null) Prefs.write(app, "server", standIn.url)
        if (token != null) Prefs.write(app, "token", token)
        return buildActivity(SettingsActivity::class.java).setup().get()
    }

    @Test
    fun runStartsTheGatewayStopEndsItBlankTokenRefused(): Unit = StandIn().use { standIn ->
        val screen = settings()
        assertTrue(screen.text(R.id.status).startsWith("Gateway not set up"))
        // A server without a token is refused: the gateway stays disabled and no service starts.
        screen.type(R.id.server, standIn.url)
        screen.tap(R.id.run)
        assertEquals("Enter the server and the device token first.", ShadowToast.getTextOfLatestToast())
        assertFalse(Prefs.enabled(app))
        assertNull(shadowOf(screen).nextStartedService)

        screen.type(R.id.token, standIn.token)
        screen.tap(R.id.run)
        assertEquals("Gateway running.", screen.text(R.id.status))
        val service = buildService(GatewayService::class.java, shadowOf(screen).nextStartedService).create().startCommand(0, 1)
        standIn.await { it.startsWith("GET /api/v1/jobs ") }
        pumpUntil("settings") { screen.text(R.id.quiet_status).startsWith("Loaded") }

        // Stop disables the gateway, stops the service and updates the status at once.
        screen.tap(R.id.stop)
        assertFalse(Prefs.enabled(app))
        assertEquals(GatewayService::class.java.name, shadowOf(screen).nextStoppedService.component?.className)
        assertEquals("Gateway stopped. Tap Run to start it.", screen.text(R.id.status))
        // The running service must stop itself once disabled; destroy() follows only after that.
        pumpUntil("the service to stop itself") { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
    }

    @Test
    fun roleButtonsAskForRolesAndHeldRolesClearTheBanner() {
        Prefs.write(app, "token", "t")
        Prefs.setEnabled(app, true)
        // Another package holds the SMS role, so the banner on MainActivity points to Settings.
        ShadowSms.setDefaultSmsPackage("com.android.messaging")
        val before = buildActivity(MainActivity::class.java).setup().get()
        assertTrue(before.text(R.id.banner).contains("Open Settings → Make default SMS"))

        val controller = buildActivity(SettingsActivity::class.java).setup()
        val screen = controller.get()
        val roles = listOf(R.id.default_sms, R.id.default_dialer)
        assertEquals(listOf("Make default SMS", "Make default dialer"), roles.map { screen.text(it) })
        // Each role button starts a role request for result; the intents are kept to answer them
        // later.
        val asks = roles.map {
            screen.tap(it)
            shadowOf(screen).nextStartedActivityForResult.intent
        }
        assertEquals(listOf(RoleManager.ACTION_REQUEST_ROLE), asks.map { it.action }.distinct())
        assertEquals(listOf(RoleManager.ROLE_SMS, RoleManager.ROLE_DIALER), asks.map { it.getStringExtra(Intent.EXTRA_ROLE_NAME) })

        // Roles change while paused and the answers arrive before resume, so the buttons must show
        // the roles held at resume.
        controller.pause()
        ShadowSms.setDefaultSmsPackage(app.packageName)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)
        asks.forEach { shadowOf(screen).receiveResult(it, Activity.RESULT_OK, null) }
        controller.resume()
        assertEquals(listOf("Default SMS app: MiraBex", "Default dialer: MiraBex"), roles.map { screen.text(it) })
        // With both roles held and a token set, a fresh MainActivity hides the banner.
        assertEquals(View.GONE, buildActivity(MainActivity::class.java).setup().get().view(R.id.banner).visibility)
    }

    @Test
    fun quietHoursLoadSaveAndErrorsAndVerifySettings(): Unit = StandIn(
        """{"quietHours": {"enabled": false, "start": "22:00", "end": "07:00", "timeZone": "Australia/Sydney"},
            "verify": {"configured": false, "message": "Verification is off for this account."}}""",
    ).use { standIn ->
        val screen = settings(standIn)
        pumpUntil("quiet hours") { screen.text(R.id.quiet_status).startsWith("Loaded") }
        assertEquals("Loaded: off. Quiet hours are not active now.", screen.text(R.id.quiet_status))
        assertEquals(listOf("22:00", "07:00", "Australia/Sydney"), listOf(R.id.quiet_start, R.id.quiet_end, R.id.quiet_timezone).map { screen.text(it) })
        assertEquals("Verification is off for this account.", screen.text(R.id.verify_status))
        // Verification is not configured, so the confirm button stays disabled.
        assertFalse(screen.view(R.id.confirm_phone).isEnabled)

        // A window around the current UTC time, so the server reports it active now.
        val now = LocalTime.now(ZoneOffset.UTC)
        // HH:mm strings an hour either side of now in UTC; near midnight the window wraps, as
        // 23:30 gives 22:30 to 00:30.
        val (start, end) = now.minusHours(1).toString().take(5) to now.plusHours(1).toString().take(5)
        screen.findViewById<CheckBox>(R.id.quiet_enabled).isChecked = true
        screen.type(R.id.quiet_start, start)
        screen.type(R.id.quiet_end, end)
        screen.type(R.id.quiet_timezone, "UTC")
        screen.tap(R.id.quiet_save)
        pumpUntil("save") { screen.text(R.id.quiet_status).startsWith("Saved") }
        // The status shows the saved window with an en dash and the server's answer that it is
        // active now.
        assertEquals("Saved: on, $start–$end UTC. Quiet hours are active now.", screen.text(R.id.quiet_status))
        // The saved quiet hours must be posted as this JSON object at the end of the request.
        assertTrue(standIn.await { it.startsWith("POST /api/v1/settings ") }.endsWith("""{"enabled":true,"start":"$start","end":"$end","timeZone":"UTC"}"""))

        // A wrong token makes the load fail with the 401 shown in the status, while the screen
        // stays open.
        val refused = settings(standIn, token = "wrong-token")
        pumpUntil("load error") { refused.text(R.id.quiet_status).startsWith("Could not load quiet hours:") }
        assertTrue(refused.text(R.id.quiet_status).contains("returned 401") && !refused.isFinishing)
    }

    @Test
    fun confirmPhoneTextsTheCodeAndShowsTheVerifiedNumber(): Unit = StandIn().use { standIn ->
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        val screen = settings(standIn)
        val confirm = screen.view(R.id.confirm_phone)
        // The button becomes enabled only after the verify settings load.
        pumpUntil("verify settings") { confirm.isEnabled }
        confirm.performClick()
        pumpUntil("the challenge text") { screen.sms().lastSentMultipartTextMessageParams != null }
        val sent = screen.sms().lastSentMultipartTextMessageParams
        assertEquals("+15550100", sent.destinationAddress)
        // The text is the app's name followed by a six-digit code.
        assertTrue(sent.parts.single().matches(Regex("MiraBex \\d{6}")))

        // The server side of the loop: the verify number's phone uploads the text it received.
        ApiClient(standIn.url, standIn.token).inbound("+61400111222", sent.parts.single(), "sms")
        pumpUntil("verified", ms = 15_000) { screen.text(R.id.verify_status).startsWith("Verified") }
        assertEquals("Verified: +61400111222", screen.text(R.id.verify_status))
        // A server's explicit nulls read as absent fields, not as the text "null".
        val bare = VerifyChallengeRemote.from(JSONObject("""{"id":"vc9","code":"123456","smsBody":null,"phoneNumber":null}"""))
        // A null smsBody falls back to a body built from the code, and a null phoneNumber stays
        // null.
        assertEquals("CTV 123456" to null, bare.smsBody to bare.phoneNumber)
    }

    @Test
    fun updateOpensANewerReleaseOrSaysThereIsNone() {
        // With no server or token saved, the update check is refused.
        settings().tap(R.id.update)
        assertEquals("Save the server and token with Run first.", ShadowToast.getTextOfLatestToast())
        val apk = "https://sms-relay.example/downloads/gateway-9.9.0.apk"
        // Version code 999 is newer than the app's and 1 is not, so the two rounds cover both
        // answers.
        for (code in listOf(999, 1)) StandIn("""{"release": {"versionName": "x", "versionCode": $code, "apkUrl": "$apk"}}""").use {
            // Clears earlier toasts so shownToastCount counts only this round's.
            ShadowToast.reset()
            val screen = settings(it)
            screen.tap(R.id.update)
            // Either an opened activity or a toast ends the wait, because which one appears
            // depends on the round.
            pumpUntil("the update answer") { shadowOf(screen).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0 }
            // A newer release opens its apk URL with ACTION_VIEW.
            if (code == 999) assertEquals(apk, shadowOf(screen).nextStartedActivity.takeIf { i -> i.action == Intent.ACTION_VIEW }?.dataString)
            else assertEquals("No newer version.", ShadowToast.getTextOfLatestToast())
        }
    }
}
