/*
 * Robolectric tests of the app's screens: the conversation list with search and banner, a thread
 * that sends text and a picked photo, the photo viewer, the compose screen and the inbox redirect.
 * ScreenChecks supplies the view helpers shared with SettingsTest, including pumpUntil for waiting
 * on work done off the main thread. Tests seed QueueDb directly or act through the screens, then
 * read results back from list adapters, the shadow SmsManager of subscription 1 and the queue of
 * started activities. phone() makes this app the default SMS app on that subscription before each
 * test.
 */
package app.mirabex.gateway

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowTelephony.ShadowSms
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Screen helpers shared by the issue 6 and 8 tests. */
abstract class ScreenChecks {
    /**
     * Throws when the view is missing, so a wrong id fails the test at once.
     */
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    fun Activity.tap(id: Int) = view(id).performClick()
    fun Activity.view(id: Int) = findViewById<View>(id)
    /** The activity this one just started, checked to be [screen]. */
    fun Activity.opened(screen: Class<*>): Intent =
        shadowOf(this).nextStartedActivity.also { assertEquals(screen.name, it.component?.className) }
    /**
     * The subscription-1 manager, matching the default SMS subscription the tests set.
     */
    fun Activity.sms() = shadowOf(getSystemService(SmsManager::class.java).createForSubscriptionId(1))

    /** Pumps the main looper until [ok] holds: server calls run on their own threads. */
    fun pumpUntil(what: String, ms: Long = 10_000, ok: () -> Boolean) {
        // A deadline, not a retry count; ok() is tried first, so a condition that already holds
        // returns without pumping.
        val until = System.currentTimeMillis() + ms
        while (!ok()) {
            // Checked before each pump, so a wait that never succeeds fails naming the step after
            // ms milliseconds.
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            // Pumping and sleeping in turn lets results posted from server threads reach the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

/** Issue 6: conversation list, thread, photo viewer, compose, inbox. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest : ScreenChecks() {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Before each test, this app becomes the default SMS app on subscription 1, the one sms()
     * reads.
     */
    @Before
    fun phone() {
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        ShadowSms.setDefaultSmsPackage(app.packageName)
        forgetFileProviderRoots()
    }

    /**
     * Writes a 48 by 32 JPEG into filesDir; the width 48 is checked after the thread decodes it.
     */
    private fun jpeg(name: String) = File(app.filesDir, name).apply {
        val bmp = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888)
        outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /**
     * A fresh row view on each call, with no view to recycle.
     */
    private fun row(list: ListView, i: Int) = list.adapter.getView(i, null, list)
    private fun column(list: ListView, id: Int) =
        (0 until list.adapter.count).map { row(list, it).findViewById<TextView>(id).text.toString() }
    private fun thread(address: String) =
        buildActivity(ThreadActivity::class.java, Intent(app, ThreadActivity::class.java).putExtra("address", address)).setup().get()

    @Test
    fun listNewestFirstSearchBannerAndButtons() {
        // Conversations sort by their latest message: +15550002 at 3000 comes before +15550001,
        // whose newest is at 2000, and outbound previews get "You: ".
        QueueDb(app).apply {
            insertMessage("+15550001", "first", "in", createdAt = 1_000)
            insertMessage("+15550002", "on my way", "out", createdAt = 3_000)
            insertMessage("+15550001", "latest in", "in", createdAt = 2_000)
        }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = buildActivity(MainActivity::class.java, launch).setup()
        val main = controller.get()
        val list = main.findViewById<ListView>(R.id.conversations)
        assertEquals(listOf("+15550002", "+15550001"), column(list, R.id.address))
        assertEquals(listOf("You: on my way", "latest in"), column(list, R.id.preview))
        assertEquals("Version 1.0 (1)", main.text(R.id.app_version))
        assertTrue(main.text(R.id.banner).startsWith("Open Settings to add your device token"))

        // Search matches on digits, so "(555) 0001" finds +15550001.
        main.type(R.id.search, "(555) 0001")
        assertEquals(listOf("+15550001"), column(list, R.id.address))
        // No match shows the empty view with its message.
        main.type(R.id.search, "999")
        assertEquals(View.VISIBLE, main.view(R.id.empty).visibility)
        assertEquals("No texts for that number.", main.text(R.id.empty))
        // Clears the search so the item click below sees every conversation again.
        main.type(R.id.search, "")

        Prefs.write(app, "token", "t")
        Prefs.setEnabled(app, true)
        // The banner is rechecked on this resume, after the token and enable flag were written.
        controller.pause().resume()
        assertEquals(View.GONE, main.view(R.id.banner).visibility)

        main.tap(R.id.compose)
        main.opened(ComposeSmsActivity::class.java)
        main.tap(R.id.settings)
        main.opened(SettingsActivity::class.java)
        // Position 0 is the newest conversation, +15550002.
        list.performItemClick(null, 0, 0)
        assertEquals("+15550002", main.opened(ThreadActivity::class.java).getStringExtra("address"))
    }

    @Test
    fun threadSendsTextAndPickedPhotoRefusesNothing() {
        // A local-format number; the send below goes to +61412345678.
        val thread = thread("0412 345 678")
        // The composer is found through the send button's parent, and body and send are looked up
        // inside it.
        val composer = thread.view(R.id.send).parent as ViewGroup
        val send = composer.findViewById<View>(R.id.send)
        // An empty send shows a toast and sends nothing.
        send.performClick()
        assertEquals("Enter a message or attach a photo.", ShadowToast.getTextOfLatestToast())
        assertNull(thread.sms().lastSentMultipartTextMessageParams)

        composer.findViewById<EditText>(R.id.body).setText("hello there")
        send.performClick()
        val text = thread.sms().lastSentMultipartTextMessageParams
        assertEquals("+61412345678 [hello there]", "${text.destinationAddress} ${text.parts}")

        thread.tap(R.id.attach)
        val pick = shadowOf(thread).nextStartedActivityForResult.intent
        val gallery = Uri.parse("content://media/external/images/media/7")
        val photo = jpeg("picked.jpg")
        // Makes the content resolver serve the JPEG file for the gallery URI the picker result
        // returns.
        shadowOf(app.contentResolver).registerInputStreamSupplier(gallery) { photo.inputStream() }
        shadowOf(thread).receiveResult(pick, Activity.RESULT_OK, Intent().setData(gallery))
        send.performClick()
        // The photo goes out as MMS through a content URI under the app's files authority.
        assertTrue(thread.sms().lastSentMultimediaMessageParams.contentUri.toString().startsWith("content://app.mirabex.gateway.files/"))

        val list = thread.findViewById<ListView>(R.id.messages)
        // Rows in send order: the text, then the MMS.
        assertEquals(listOf("Sent", "Sent MMS"), column(list, R.id.direction))
        val media = row(list, 1).findViewById<ImageView>(R.id.media)
        assertEquals(View.VISIBLE, media.visibility)
        // The thumbnail is the picked photo decoded at its full width of 48.
        assertEquals(48, (media.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    @Suppress("DEPRECATION")
    fun pictureOpensViewerThatSharesAndCloses() {
        val photo = jpeg("in-1.jpg")
        // A stored incoming picture whose mediaPath points at a real JPEG.
        QueueDb(app).insertMessage("+15550003", "[Picture]", "in", "mms", mediaPath = photo.path)
        val thread = thread("+15550003")
        row(thread.findViewById(R.id.messages), 0).findViewById<View>(R.id.media).performClick()
        // Starts the viewer from the exact intent the thread launched.
        val viewer = buildActivity(PhotoActivity::class.java, thread.opened(PhotoActivity::class.java)).setup().get()
        assertTrue(viewer.findViewById<ImageView>(R.id.photo).drawable != null)

        viewer.tap(R.id.share_photo)
        // The share goes through a chooser, so the ACTION_SEND intent sits in its EXTRA_INTENT.
        val share = shadowOf(viewer).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/jpeg", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Reading the shared URI yields as many bytes as the file holds.
        assertEquals(photo.length().toInt(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes().size })
        viewer.tap(R.id.close_photo)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun composeSendsToNewNumberAndTakesSmsLinks() {
        // A body without a number is refused: the screen stays open and no conversation is stored.
        val blank = buildActivity(ComposeSmsActivity::class.java).setup().get()
        blank.type(R.id.body, "no number")
        blank.tap(R.id.send)
        assertEquals("Enter a number and a message.", ShadowToast.getTextOfLatestToast())
        assertTrue(!blank.isFinishing && QueueDb(app).conversations().isEmpty())

        // An smsto: link fills the To field with the number alone; the query after '?' does not
        // appear in it.
        val link = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550004?body=ignored"))
        val compose = buildActivity(ComposeSmsActivity::class.java, link).setup().get()
        assertEquals("+15550004", compose.text(R.id.to))
        compose.type(R.id.body, "New job booked")
        compose.tap(R.id.send)
        // Sending opens the new thread for that number and closes the compose screen.
        assertEquals("+15550004", compose.sms().lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals("+15550004", compose.opened(ThreadActivity::class.java).getStringExtra("address"))
        assertTrue(compose.isFinishing)
    }

    @Test
    fun inboxOpensTheList() {
        // The inbox opens MainActivity and finishes itself.
        val inbox = buildActivity(InboxActivity::class.java).setup().get()
        inbox.opened(MainActivity::class.java)
        assertTrue(inbox.isFinishing)
    }
}
