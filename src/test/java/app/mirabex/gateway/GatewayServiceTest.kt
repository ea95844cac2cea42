/*
 * Runs GatewayService from its start command against StandIn servers and checks the effects each
 * job should have: SMS and MMS sends through SIM 1, reports posted back, notifications, heartbeat
 * content, missed-call events, update offers, and when the service stops. Each test configures the
 * server, starts the service through start or run, then pumps the main looper with pumpUntil until
 * the server's recorded lines or the shadowed notifications show the result. SmsManager send
 * results are played back with fire. stop disables the gateway, destroys the service and closes
 * the servers and other closers each test opened.
 */
package app.mirabex.gateway

import android.Manifest
import android.app.*
import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.widget.*
import com.sun.net.httpserver.HttpServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.*
import java.awt.image.BufferedImage
import java.io.*
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/** GatewayService's jobs (issue 4, jobs 1-6), each from the service's start command against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GatewayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private var service: ServiceController<GatewayService>? = null
    private val closers = ArrayList<AutoCloseable>()

    @Before fun phone() {
        // Grants notification and call-log permissions, sets up one SIM as subscription 1, makes
        // the app the default SMS app, and enables the gateway.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CALL_LOG)
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(ShadowSubscriptionManager
            .SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setNumber("+15550100").setCarrierName("Telstra").buildSubscriptionInfo())
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        Prefs.setEnabled(app, true)
        forgetFileProviderRoots()
    }

    @After fun stop() {
        Prefs.setEnabled(app, false)
        service?.destroy()
        closers.forEach { it.close() }
    }

    private fun run() {
        // Creates the service and delivers start id 1 to it.
        service = Robolectric.buildService(GatewayService::class.java, Intent(app, GatewayService::class.java)).create().startCommand(0, 1)
    }

    private fun start(config: String) = StandIn(config).also {
        closers += it
        Prefs.write(app, "server", it.url)
        Prefs.write(app, "token", it.token)
        run()
    }

    private fun pumpUntil(what: String, test: () -> Boolean) {
        // The deadline is 15 s measured with nanoTime. Between checks, the main looper is idled
        // and the thread sleeps 10 ms.
        val until = System.nanoTime() + 15_000_000_000L
        while (!test()) {
            check(System.nanoTime() < until) { "timed out waiting for $what" }
            looper.idle()
            Thread.sleep(10)
        }
    }

    /**
     * Counts recorded lines that begin with the given method and path.
     */
    private fun StandIn.count(prefix: String) = lines.count { it.startsWith(prefix) }
    /** The SIM's SmsManager as the service gets it. */
    private val sim1 get() = shadowOf(service!!.get().getSystemService(SmsManager::class.java).createForSubscriptionId(1))
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * Failure notifications rendered as "title | text".
     */
    private fun failed() = notices.allNotifications.filter { it.channelId == "mirabex_failures" }
        .map { it.extras.getString(Notification.EXTRA_TITLE) + " | " + it.text() }
    private fun fire(pi: PendingIntent, code: Int) {
        // Replays the saved intent as an ordered broadcast carrying the given result code, then
        // idles so the receivers run.
        app.sendOrderedBroadcast(shadowOf(pi).savedIntent, null, null, null, code, null, null)
        looper.idle()
    }

    @Test fun job1_smsAndMmsHandedOverAndListedAsSent_badPictureFails() {
        // A 64 by 48 image with one diagonal line of colour, encoded as JPEG.
        val img = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 64) setRGB(x, x % 48, 0xFF8000) }
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        // The local server binds to port 0 and gets a free port. It serves only /photo.jpg, so the
        // request for /gone.jpg gets a 404 and that download fails.
        val media = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        media.createContext("/photo.jpg") { ex -> ex.sendResponseHeaders(200, jpeg.size.toLong()); ex.responseBody.use { it.write(jpeg) } }
        media.start()
        closers += AutoCloseable { media.stop(0) }
        val m = "http://127.0.0.1:${media.address.port}"
        val s = start("""{"jobs":[{"id":"j-sms","to":"+15550111","body":"Technician on the way"},
            {"id":"j-mms","to":"+15550112","body":"Finished work","channel":"mms","media":[{"url":"$m/photo.jpg"}]},
            {"id":"j-bad","to":"+15550113","body":"","channel":"mms","media":[{"url":"$m/gone.jpg"}]}]}""")
        // The failed MMS is reported as part 0 of 1 with media_download_failed.
        val report = """POST /api/v1/jobs/j-bad {"index":0,"total":1,"stage":"failed","error":"media_download_failed"}"""
        pumpUntil("failed report and notice") { failed().isNotEmpty() && s.lines.contains(report) }
        assertEquals(listOf("Send failed | +15550113: media_download_failed"), failed())
        assertEquals("+15550111", sim1.lastSentMultipartTextMessageParams.destinationAddress)
        val mms = sim1.lastSentMultimediaMessageParams
        assertEquals("http://mmsc.telstra.com:8002", mms.locationUrl)
        // The FileProvider maps "files/" to filesDir (res/xml/file_paths.xml).
        val pdu = String(File(app.filesDir, mms.contentUri.path!!.removePrefix("/files/")).readBytes(), Charsets.ISO_8859_1)
        assertTrue(pdu.contains("+15550112") && pdu.contains(String(jpeg, Charsets.ISO_8859_1)))

        // The conversation list shows both sent messages as "You:" previews. The failed job has no
        // entry.
        val list = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
            .findViewById<ListView>(R.id.conversations)
        val shown = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }.associate {
            it.findViewById<TextView>(R.id.address).text.toString() to it.findViewById<TextView>(R.id.preview).text.toString()
        }
        assertEquals(mapOf("+15550111" to "You: Technician on the way", "+15550112" to "You: Finished work"), shown)
    }

    @Test fun job2_sentAndDeliveredBroadcastsBecomeReports_failedSendNotifies() {
        // The body is 11 characters repeated 20 times, which makes 220 characters and is split
        // into 2 parts.
        val s = start("""{"jobs":[{"id":"j-long","to":"+15550114","body":"${"Long text. ".repeat(20)}"}]}""")
        pumpUntil("SMS handed over") { sim1.lastSentMultipartTextMessageParams != null }
        val sent = sim1.lastSentMultipartTextMessageParams
        assertEquals(2, sent.parts.size)
        // Part 0 is reported as sent and delivered, while part 1 fails with radio off.
        fire(sent.sentIntents[0], Activity.RESULT_OK)
        fire(sent.deliveryIntents[0], Activity.RESULT_OK)
        fire(sent.sentIntents[1], SmsManager.RESULT_ERROR_RADIO_OFF)
        val want = listOf("0,\"total\":2,\"stage\":\"sent\"}", "0,\"total\":2,\"stage\":\"delivered\"}",
            "1,\"total\":2,\"stage\":\"failed\",\"error\":\"radio_off\"}").map { "POST /api/v1/jobs/j-long {\"index\":$it" }
        pumpUntil("reports") { s.lines.containsAll(want) }
        // Exactly three reports are posted for the job, one for each broadcast.
        assertEquals(3, s.count("POST /api/v1/jobs/j-long"))
        assertEquals(listOf("Send failed | +15550114: radio_off"), failed())
    }

    @Test fun job3_heartbeatCarriesSnapshot_callActionReachesCallControls() {
        // Moves the clock on a minute before the service starts.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        val s = start("""{"callAction":"hangup"}""")
        // The first heartbeat reports the default SMS app and the SIM, and carries no fcm field.
        val beat = s.await { it.startsWith("POST /api/v1/jobs {") }
        assertTrue(beat, beat.contains(""""defaultSms":true,"defaultSmsPackage":"app.mirabex.gateway","sims":[""" +
            """{"subscriptionId":1,"phoneNumber":"+15550100","slotIndex":0,"carrierName":"Telstra"""") && !beat.contains("fcm"))
        // CallControls runs the action on the main looper, and the cycle waits for it before claiming calls.
        val until = System.nanoTime() + 1_000_000_000L
        // Waits up to 1 s for the hangup action to reach the main looper.
        while (looper.isIdle && System.nanoTime() < until) Thread.sleep(5)
        Thread.sleep(200)
        assertFalse(looper.isIdle)
        // While that action is still queued, no PUT to calls has been made, so the cycle is
        // blocked on it.
        assertEquals(0, s.count("PUT /api/v1/calls"))
        // Running the action lets the cycle carry on to claiming calls.
        looper.idle()
        s.await { it.startsWith("PUT /api/v1/calls") }
    }

    /** The system call log, holding [rows] (id, number, date) of missed calls. */
    class CallLogStub : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE)).apply { rows.forEach { addRow(it) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        /**
         * The rows are shared by every instance and kept in a copy-on-write list.
         */
        companion object { val rows = CopyOnWriteArrayList<Array<Any>>() }
    }

    @Test fun job4_missedCallReachesServerOnce() {
        CallLogStub.rows.clear()
        // Registers the stub under the call log's authority, so queries from the service reach it.
        Robolectric.setupContentProvider(CallLogStub::class.java, CallLog.AUTHORITY)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        val s = start("{}")
        // The first cycle sees an empty log.
        pumpUntil("first cycle") { s.count("PUT /api/v1/calls") == 1 }
        // A new missed call: the watcher sees the change and wakes the service.
        CallLogStub.rows += arrayOf<Any>(7L, "+15550133", 1_700_000_000_000L)
        shadowOf(app).clearStartedServices()
        // The change notification must make the watcher start the service.
        app.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
        pumpUntil("watcher poke") { shadowOf(app).peekNextStartedService() != null }
        // Two more cycles run, each one a minute later, and the event must still be posted only
        // once.
        for (cycle in 2..3) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
            pumpUntil("sweep $cycle") { s.count("PUT /api/v1/calls") == cycle }
        }
        // The date is sent as an ISO-8601 UTC instant.
        assertEquals(listOf("""POST /api/v1/events/missed-call {"from":"+15550133","at":"2023-11-14T22:13:20Z"}"""),
            s.lines.filter { it.contains("missed-call") })
    }

    @Test fun job5_newerAllowedReleaseIsNotified() {
        // Version code 999 is above the installed code and the link is under downloads, so an
        // update is offered.
        start("""{"release":{"versionName":"9.9.0","versionCode":999,"apkUrl":"https://sms-relay.example/downloads/g-9.9.0.apk"}}""")
        pumpUntil("update notice") { notices.allNotifications.any { it.channelId == "mirabex_updates" } }
        val n = notices.allNotifications.single { it.channelId == "mirabex_updates" }
        assertEquals("Update available | Version 9.9.0 is ready. Tap to update.", n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.text())
    }

    @Test fun job6_statusWithoutSettings_loopEndsWhenOff_watchdogOnlyWhileEnabled() {
        // Starts the service with no server or token saved.
        run()
        // Notification 41 is the status notice, and it asks for the missing settings.
        pumpUntil("status") { notices.getNotification(41)?.text() == "Add the server and device token" }
        // Reads the intent of the next scheduled alarm, which should target WatchdogReceiver.
        val dog = shadowOf(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation).savedIntent
        assertEquals(WatchdogReceiver::class.java.name, dog.component!!.className)
        shadowOf(app).clearStartedServices()
        // While the gateway is enabled, the watchdog broadcast starts the service.
        app.sendBroadcast(dog)
        looper.idle()
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Once disabled, the loop stops the service itself, and a later watchdog broadcast starts
        // nothing.
        Prefs.setEnabled(app, false)
        pumpUntil("loop end") { shadowOf(service!!.get()).isStoppedBySelf }
        app.sendBroadcast(dog)
        looper.idle()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun serverErrorsShowAsTheStatus() {
        val server = start("{}")
        // A wrong token shows a 401 from the jobs path in the status, and a wrong base path shows
        // a 404.
        Prefs.write(app, "token", "wrong-token")
        pumpUntil("401 status") { notices.getNotification(41)?.text()?.contains("/api/v1/jobs returned 401") == true }
        Prefs.write(app, "token", server.token)
        Prefs.write(app, "server", server.url + "/wrong")
        pumpUntil("404 status") { notices.getNotification(41)?.text()?.contains("/api/v1/jobs returned 404") == true }
    }
}
