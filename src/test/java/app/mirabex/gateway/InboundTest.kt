/*
 * Drives the gateway's inbound paths end to end under Robolectric: SMS-DELIVER broadcasts,
 * WAP-push MMS notifications followed by a simulated MMS-service download, and texts already in
 * the system sms and mms providers. The top-level helpers build the byte formats by hand,
 * composing wap, vl, uv and mmsPart into notificationInd and retrieveConf, and MmsSupportTest
 * reuses them. FakeProvider stands in for the system providers, keyed by URI path, and a StandIn
 * server receives the uploads. Broadcasts are followed by idle(), because receivers and
 * PendingIntent results run only when the main looper is drained.
 */
package app.mirabex.gateway

import android.app.Activity.RESULT_OK
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Telephony.Sms.Intents
import android.telephony.SmsManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowTelephony.ShadowSms
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

/** WAP bytes as MmsPdu writes them: Int a byte, String a NUL-ended text, ByteArray as is. */
fun wap(vararg v: Any): ByteArray = ByteArrayOutputStream().apply {
    // Each Int goes through write(), which keeps only its low eight bits, and a String gets a
    // trailing zero byte, so wap(1, "ab") gives 01 61 62 00; arguments of any other type are
    // skipped.
    for (x in v) when (x) { is Int -> write(x); is String -> write(x.toByteArray() + 0); is ByteArray -> write(x) }
}.toByteArray()
/**
 * Prefixes the encoded values with their byte count as one byte: vl(0x80, "ab") is 04 80 61 62 00.
 */
fun vl(vararg v: Any) = wap(*v).let { wap(it.size, it) }
/**
 * Seven-bit groups, high group first with its top bit set: 100 stays the single byte 0x64, while
 * 200 becomes 0x81 then 0x48 (200 shr 7 is 1, 200 and 0x7F is 72).
 */
fun uv(n: Int) = if (n < 128) wap(n) else wap(0x80 or (n shr 7), n and 0x7F)
/**
 * One multipart entry: header length and data length as uv values, then the header bytes, then the
 * data.
 */
fun mmsPart(head: ByteArray, data: ByteArray) = wap(uv(head.size), uv(data.size), head, data)
/**
 * The charset byte cs is written into the part header and also picks the body encoding (ISO-8859-1
 * only when cs is 0x84, UTF-8 otherwise), so the two always agree.
 */
fun textPart(s: String, cs: Int = 0xEA) = mmsPart(wap(vl(0x83, 0x85, "t.txt", 0x81, cs), 0xC0, 0x22, "<t>"),
    s.toByteArray(if (cs == 0x84) Charsets.ISO_8859_1 else Charsets.UTF_8))
/**
 * The location is written last, so cutting bytes off the end of the result eats into it; the tests
 * rely on this to build a missing or unterminated location. A String location carries its
 * terminating zero.
 */
fun notificationInd(location: Any) = wap(0x8C, 0x82, 0x98, "t1", 0x8D, 0x92, 0x89, vl(0x80, "+61412345678/TYPE=PLMN"),
    0x8A, 0x80, 0x8E, 0x02, 0x10, 0x00, 0x88, vl(0x81, 0x03, 0x09, 0x3A, 0x80), 0x83, location)
/**
 * from must already be encoded, as with vl(...); the part count is a single byte taken from
 * parts.size, followed by the parts in order.
 */
fun retrieveConf(from: ByteArray, vararg parts: ByteArray) = wap(0x8C, 0x84, 0x98, "t1", 0x8D, 0x92, 0x89, from,
    0x85, 0x04, 0x67, 0x80, 0, 0, 0x84, vl(0xB3, 0x8A, "<smil>", 0x89, "application/smil"), parts.size, *parts)
/** A real 1x1 grey baseline JPEG. */
val TINY_JPEG: ByteArray = java.util.HexFormat.of().parseHex("FFD8FFDB004300" + "01".repeat(64) + "FFC0000B080001000101011100" +
    "FFC4001400" + "01" + "00".repeat(16) + "FFC4001410" + "01" + "00".repeat(16) + "FFDA0008010100003F003FFFD9")

/**
 * Splits the column list on commas and each row on '|' and pairs them by position, so every value
 * is a String: providerRows("a,b", "1|2") gives one map a=1, b=2, and values past the last column
 * are dropped by zip.
 */
fun providerRows(cols: String, vararg rows: String) = rows.map { cols.split(',').zip(it.split('|')).toMap() }

/** A system "sms"/"mms" provider: rows per path, filtered on "col = ?"; inserts go to the root. */
class FakeProvider : ContentProvider() {
    /**
     * Rows keyed by the URI path with surrounding slashes trimmed, so the path /7/addr reads key
     * "7/addr" and the authority root reads key "".
     */
    val rows = HashMap<String, List<Map<String, Any?>>>()
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * Only selections of the form "col = ?" work: the text before " =" names the column and that
     * value's string form is compared with args[0]. A null selection returns every row, an unknown
     * path gives an empty cursor, and a requested column missing from a row comes back null.
     */
    override fun query(uri: Uri, cols: Array<String>?, sel: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(cols).apply {
            rows[uri.path.orEmpty().trim('/')].orEmpty().filter { sel == null || "${it[sel.substringBefore(" =")]}" == args!![0] }
                .forEach { r -> addRow(cols!!.map { r[it] }) }
        }
    /**
     * Every insert is appended under the root key, whatever the URI, and the same URI is returned,
     * so tests read what the app wrote from rows[""].
     */
    override fun insert(uri: Uri, v: ContentValues?): Uri {
        rows[""] = rows[""].orEmpty() + v!!.keySet().associateWith { v.get(it) }; return uri
    }
    /**
     * Any file open, for any URI, gets a fresh temp file holding TINY_JPEG, so picture parts read
     * through this provider come back as those bytes.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("part", ".jpg").apply { writeBytes(TINY_JPEG) }, ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Updates and deletes change nothing and report zero rows.
     */
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

/**
 * Each test starts from setUp(), which makes this app the default SMS app on subscription 1 and
 * lets it post notifications; tests that upload also call serve() to enable the gateway against a
 * StandIn server.
 */
@RunWith(RobolectricTestRunner::class)
class InboundTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Must match the originator encoded in smsDeliver and the number hardcoded in notificationInd.
     */
    private val from = "+61412345678"
    /**
     * Matches the request line of an inbound upload; the trailing space keeps longer paths from
     * matching.
     */
    private val inbound = { line: String -> line.startsWith("POST /api/v1/inbound ") }

    @Before
    fun setUp() {
        // Granted so posted notifications are recorded and notified() can read them back.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        // Receivers and screens see this app as the default SMS app unless a test changes it.
        ShadowSms.setDefaultSmsPackage(app.packageName)
        forgetFileProviderRoots()
    }

    /**
     * Runs every task queued on the main looper, which is when broadcast receivers and
     * PendingIntent results are handled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun serve(server: StandIn) {
        // Server URL and token are written before the enable flag, so both are in place once the
        // gateway is enabled.
        Prefs.write(app, "server", server.url); Prefs.write(app, "token", server.token); Prefs.setEnabled(app, true)
    }
    /**
     * Renders each posted notification as "title: text", the form the assertions compare.
     */
    private fun notified() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }

    /** SMS-DELIVER PDUs: UCS-2, 60 characters a part, one concatenation ref, sent 2025-01-15 10:30:00Z. */
    private fun smsDeliver(body: String): Intent {
        // At 60 characters a part, UTF-16BE gives at most 120 bytes of text plus 6 header bytes,
        // 126 in all, which is the value 6 + ud.size writes below.
        val parts = body.chunked(60)
        // Semi-octet address: the digits after '+' get an F filler to reach an even count, then
        // each pair is swapped, so "61412345678F" becomes 0x16, 0x14, 0x32, 0x54, 0x76, 0xF8.
        val oa = "${from.drop(1)}F".chunked(2).map { it.reversed().toInt(16) }.toTypedArray()
        // Each PDU carries the same reference, with parts.size as the total and i + 1 as its
        // sequence number, so the receiver can join them; the 75-character text below yields two
        // PDUs numbered 1 and 2.
        val pdus = parts.mapIndexed { i, s -> s.toByteArray(Charsets.UTF_16BE).let { ud ->
            wap(0, 0x44, 11, 0x91, *oa, 0, 8, 0x52, 0x10, 0x51, 0x01, 0x03, 0, 0, 6 + ud.size, 5, 0, 3, 0x2A, parts.size, i + 1, ud)
        } }
        // The PDUs go in the "pdus" extra as an Object array of byte arrays with format "3gpp",
        // the shape Telephony.Sms.Intents.getMessagesFromIntent reads.
        return Intent(Intents.SMS_DELIVER_ACTION).putExtra("pdus", pdus.toTypedArray<Any>()).putExtra("format", "3gpp")
    }

    /**
     * The first broadcast is base64 of a JPEG, the second a two-part text; the counts below
     * require that only the text is stored, uploaded and notified.
     */
    @Test
    fun twoPartSmsIsStoredOnceUploadedAndNotified_pictureDataIsNot() {
        // Registering the fake under authority "sms" captures what the app writes to the system
        // SMS provider.
        val sms = Robolectric.buildContentProvider(FakeProvider::class.java).create("sms").get()
        StandIn().use { server ->
            serve(server)
            // Picture data posing as text: it must leave no upload, no provider row and no
            // notification.
            app.sendBroadcast(smsDeliver(Base64.getEncoder().encodeToString(TINY_JPEG)))
            idle()
            val text = "The technician is running twenty minutes late. Will call from the driveway."
            app.sendBroadcast(smsDeliver(text))
            idle()
            // The request text must end with exactly this JSON object.
            val upload = server.await(test = inbound)
            assertTrue(upload, upload.endsWith("{\"from\":\"$from\",\"body\":\"$text\",\"channel\":\"sms\"}"))
            val end = System.currentTimeMillis() + 9000
            // Polls for up to nine seconds, pumping the looper each time, until the app has
            // started a service.
            while (shadowOf(app).peekNextStartedService() == null && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
            assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            // Exactly one upload, so the picture-data message was never sent.
            assertEquals(1, server.lines.count(inbound))
            // One provider row, holding the sender, type 1 and the body joined from both parts.
            assertEquals("$from 1 $text", sms.rows[""]!!.single().let { "${it["address"]} ${it["type"]} ${it["body"]}" })
            assertEquals(listOf("$from: $text"), notified())
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // createdAt comes from the timestamp inside the PDU, not from the clock at receipt.
            assertEquals(listOf("in $text 1736937000000"), QueueDb(app).messagesFor(from).map { "${it.direction} ${it.body} ${it.createdAt}" })
        }
    }

    /** As Android sends it: typed, to the default SMS app's receiver. */
    private fun push(pdu: ByteArray) {
        // Explicit receiver class plus MIME type, so the push reaches MmsPushReceiver directly.
        app.sendBroadcast(Intent(Intents.WAP_PUSH_DELIVER_ACTION).setClass(app, MmsPushReceiver::class.java)
            .setType("application/vnd.wap.mms-message").putExtra("data", pdu))
        idle()
    }
    /**
     * The last downloadMultimediaMessage request made through subscription 1's SmsManager.
     */
    private fun downloads() = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1))
        .lastDownloadedMultimediaMessageParams

    /** As the MMS service: [pdu] written through the content URI, then the app's PendingIntent sent. */
    private fun finishDownload(resultCode: Int, pdu: ByteArray) {
        val dl = downloads()
        // The PDU is written first, so it is already in place when the downloaded intent is sent.
        app.contentResolver.openOutputStream(dl.contentUri)!!.use { it.write(pdu) }
        // Sends the app's own downloadedIntent with resultCode, as the MMS service would on
        // completion.
        dl.downloadedIntent!!.send(app, resultCode, null)
        idle()
    }

    @Test
    fun mmsPushIsDownloadedShownUploadedWithItsPictureAndNotified() {
        push(notificationInd("http://127.0.0.1:9/mms/a"))
        // The push must trigger a download of exactly the location carried in the notification.
        assertEquals("http://127.0.0.1:9/mms/a", downloads().locationUrl)
        // A retrieved message with a SMIL part, a text part and a JPEG part: the text must become
        // the body and the JPEG the media file.
        finishDownload(RESULT_OK, retrieveConf(vl(0x80, vl(0xEA, "$from/TYPE=PLMN")),
            mmsPart(vl("application/smil"), "<smil/>".toByteArray()), textPart("Here is the gate"),
            mmsPart(vl(0x9E, 0x85, "image.jpg"), TINY_JPEG)))
        // single() also requires that push plus download stored one message, not a placeholder
        // beside the real one.
        val stored = QueueDb(app).messagesFor(from).single()
        assertEquals("in mms Here is the gate", "${stored.direction} ${stored.channel} ${stored.body}")
        assertTrue(File(stored.mediaPath!!).readBytes().contentEquals(TINY_JPEG))
        assertEquals(listOf("$from: Here is the gate"), notified())
        val list = Robolectric.buildActivity(ThreadActivity::class.java, Intent(app, ThreadActivity::class.java)
            .putExtra("address", from)).setup().get().findViewById<ListView>(R.id.messages)!!
        // Builds the first row straight from the adapter, with no view to recycle.
        val row = list.adapter.getView(0, null, list)
        assertEquals("Here is the gate", row.findViewById<TextView>(R.id.body)!!.text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.media)!!.visibility)

        // The server starts only now, so the upload comes from the service start the app queued
        // earlier, taken from nextStartedService.
        StandIn().use { server ->
            serve(server)
            val service = Robolectric.buildService(GatewayService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            try {
                // JSON encoders may escape '/' as \/, and base64 text contains '/', so the escape
                // is undone before comparing.
                val upload = server.await(test = inbound).replace("\\/", "/")
                assertTrue(upload, upload.contains("\"from\":\"$from\"") && upload.contains("\"channel\":\"mms\"") &&
                    upload.contains("\"data\":\"${Base64.getEncoder().encodeToString(TINY_JPEG)}\""))
            } finally {
                // Runs even when the assertion fails, disabling the gateway before the service is
                // destroyed.
                Prefs.setEnabled(app, false); service.destroy()
            }
        }
    }

    /**
     * None of the four pushes delivers a message: one arrives while another app is the default,
     * one has a cut location, one download fails and one returns no bytes, and the assertions
     * expect only placeholder rows under the address "mms".
     */
    @Test
    fun failedEmptyOrUnreadableMmsLeavesThePlaceholder() {
        // This push arrives while another package is the default SMS app; the default is restored
        // before the rest.
        ShadowSms.setDefaultSmsPackage("other.sms.app")
        push(notificationInd("http://127.0.0.1:9/mms/1"))
        ShadowSms.setDefaultSmsPackage(app.packageName)
        // Sixty bytes stop inside the location: 48 bytes precede it, so 12 of its characters
        // remain and its terminating zero is gone.
        push(notificationInd("http://127.0.0.1:9/mms/1").copyOf(60))
        push(notificationInd("http://127.0.0.1:9/mms/2"))
        // A failing result code even though the written PDU is valid; its text "x" must not
        // appear.
        finishDownload(SmsManager.MMS_ERROR_HTTP_FAILURE, retrieveConf(vl(0x80, "$from/TYPE=PLMN"), textPart("x")))
        push(notificationInd("http://127.0.0.1:9/mms/3"))
        // Success code but an empty PDU.
        finishDownload(RESULT_OK, ByteArray(0))
        val late = "Picture message received (download incomplete)."
        // The three rows stored under "mms", in order; the last two carry the incomplete-download
        // text.
        assertEquals(listOf("Picture message arrived. Open the thread after it finishes downloading.", late, late),
            QueueDb(app).messagesFor("mms").map { it.body })
        assertEquals(listOf("mms"), QueueDb(app).conversations().map { it.address })
        // One notification in total across all four pushes.
        assertEquals(listOf("mms: $late"), notified())
        // Nothing is left in InboundStore to upload.
        assertTrue(InboundStore.drain(app).isEmpty())
    }

    /**
     * Reads texts already in the fake sms and mms providers into the conversation list, and a
     * second resume must not add them twice.
     */
    @Test
    fun providerSmsAndMmsShowAfterResumeOnce() {
        // Types 1, 2 and 3: the type 3 draft never reaches the list, and the type 2 row shows with
        // a "You:" preview and its number rewritten as +61412222333.
        Robolectric.buildContentProvider(FakeProvider::class.java).create("sms").get().rows[""] = providerRows("address,body,date,type",
            "+61411111111|hello there|1700000000000|1", "0412 222 333|sent one|1700000050000|2", "+61499999999|draft|1700000060000|3")
        // MMS dates are in seconds and SMS dates in milliseconds: message 7 at 1700000100 s is
        // 1700000100000 ms, newer than the sent SMS at 1700000050000, so it sorts above it.
        // Message 7 has two address rows and the list shows +61411111111, the type 137 one; its
        // image part has no text and is read through openFile. Message 9 has no address or part
        // rows and is not listed.
        Robolectric.buildContentProvider(FakeProvider::class.java).create("mms").get().rows += mapOf(
            "" to providerRows("_id,date,msg_box", "7|1700000100|1", "8|1700000200|2", "9|1700000300|3"),
            "7/addr" to providerRows("address,type", "+61400000000|151", "+61411111111|137"),
            "8/addr" to providerRows("address,type", "+61433333333|151"),
            "part" to providerRows("_id,mid,ct,text", "70|7|application/smil|<smil/>", "71|7|image/jpeg|", "80|8|text/plain|on my way"))
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A second resume must reload without duplicating rows.
        screen.pause().resume()
        val list = screen.get().findViewById<ListView>(R.id.conversations)!!
        assertEquals(listOf("+61433333333 You: on my way", "+61411111111 [Picture]", "+61412222333 You: sent one"),
            (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }.map {
                "${it.findViewById<TextView>(R.id.address)!!.text} ${it.findViewById<TextView>(R.id.preview)!!.text}"
            })
        // Index 1 of this thread is the picture message, newer than the text at index 0; its file
        // must hold the bytes FakeProvider.openFile served.
        assertTrue(File(QueueDb(app).messagesFor("+61411111111")[1].mediaPath!!).readBytes().contentEquals(TINY_JPEG))
    }
}
