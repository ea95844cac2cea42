/*
 * Checks the rules the gateway's message and update jobs depend on, calling Carrier, QueueDb and
 * AppUpdate directly instead of through the service. The MMS test picks the SIM for a job, sends a
 * large picture, reads back the PDU it produced, and fires the send result back. QueueDb is
 * expected to record this as a failed report. The update test asks a StandIn server for a release
 * and expects no offer in two cases.
 */
package app.mirabex.gateway

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSubscriptionManager
import java.io.File
import java.util.Random

/** Rules the gateway's jobs rest on: an MMS's SIM, size and failure report; when an update is offered. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GatewayRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Subscription id n sits in slot n-1.
     */
    private fun sim(id: Int, number: String, carrier: String) = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
        .setId(id).setSimSlotIndex(id - 1).setNumber(number).setCarrierName(carrier).buildSubscriptionInfo()

    @Test fun mmsLeavesFromTheJobsSim_shrunkUnderTheCarrierLimit_failureNamedWithSize() {
        forgetFileProviderRoots()
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        shadowOf(app.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfos(sim(1, "+15550100", "Telstra"), sim(2, "+61412345678", "Optus"))
        // A number that matches neither SIM falls back to the default SMS subscription, which is
        // 1.
        assertEquals(1, Carrier.resolveSubscriptionId(app, "+15550199"))
        // A number written with spaces and a leading 0 still resolves to subscription 2.
        val subId = Carrier.resolveSubscriptionId(app, "0412 345 678")
        assertEquals(2, subId)

        val random = Random(4)
        // Seeded random pixels with the top byte set, so every pixel is opaque. The noise keeps
        // the PNG from compressing, which pushes it past 1,000,000 bytes.
        val noise = IntArray(900 * 900) { random.nextInt() or (0xFF shl 24) }
        val photo = File(app.filesDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(noise, 900, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(photo.length() > 1_000_000)
        val queue = QueueDb(app)
        // The local id returned for the queued job is what sendMms and the failure report use.
        val localId = queue.remember("j-big", "+15550115", "Site photo", "mms", listOf("http://127.0.0.1/p.png"))
        Carrier.sendMms(app, localId, "+15550115", "Site photo", photo.path, subId)

        // The message must have gone out through the SmsManager of subscription 2.
        val sent = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(2)).lastSentMultimediaMessageParams
        assertEquals("http://mmsc.optus.com.au:8002", sent.locationUrl)
        val pdu = File(app.filesDir, sent.contentUri.path!!.removePrefix("/files/")).readBytes()
        // Even though the photo is over 1 MB, the PDU stays under 301,000 bytes, so the picture
        // was shrunk.
        assertTrue(pdu.size.toString(), pdu.size < 301_000)
        // Finds the first offset of the three marker bytes. Decoding from that offset must produce
        // a bitmap.
        val jpegAt = (0 until pdu.size - 2).first { pdu[it] == 0xFF.toByte() && pdu[it + 1] == 0xD8.toByte() && pdu[it + 2] == 0xFF.toByte() }
        assertNotNull(BitmapFactory.decodeByteArray(pdu, jpegAt, pdu.size - jpegAt))

        // Sends the saved sent intent back with an I/O error result code.
        app.sendOrderedBroadcast(shadowOf(sent.sentIntent).savedIntent, null, null, null, SmsManager.MMS_ERROR_IO_ERROR, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        val report = queue.reports().single()
        // The failure report names the error and the size of the PDU that was sent.
        assertEquals(listOf("j-big", "failed", "mms_io_error;bytes=${pdu.size}"), listOf(report.serverId, report.stage, report.error))
    }

    @Test fun noUpdateOfferForTheInstalledVersionOrALinkOutsideDownloads() {
        // Each offer comes from a new server that answers with one release. The token is set to
        // match it before the fetch.
        fun offer(versionCode: Int, apkUrl: String) =
            StandIn("""{"release":{"versionName":"9.9.0","versionCode":$versionCode,"apkUrl":"$apkUrl"}}""").use { s ->
                Prefs.write(app, "token", s.token)
                AppUpdate.fetchOffer(app, s.url)
            }
        // The installed build has version code 1, which is what the two cases below are compared
        // against.
        assertEquals(1L, app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode)
        assertNull(offer(1, "https://sms-relay.example/downloads/g.apk"))
        // The version is newer, but the link leaves the downloads path through "..", so there is
        // no offer.
        assertNull(offer(999, "https://sms-relay.example/downloads/../g.apk"))
    }
}
