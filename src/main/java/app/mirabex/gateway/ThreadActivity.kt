/*
 * Shows one conversation for a normalized address and lets the user send text with an optional
 * photo. onCreate binds the views and closes the screen on a blank address, and each onResume
 * pulls provider messages into the local database and reloads the list. A picked photo is copied
 * into app storage and kept in pendingImagePath until a send succeeds. The inner adapter reads the
 * shared rows list, which only refresh replaces.
 */
package app.mirabex.gateway

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.util.Date
import java.util.UUID

class ThreadActivity : AppCompatActivity() {
  companion object {
    const val EXTRA_ADDRESS = "address"
    private const val REQ_PICK_IMAGE = 41
  }

  private lateinit var address: String
  private lateinit var list: ListView
  private lateinit var empty: TextView
  private lateinit var body: EditText
  private lateinit var attachLabel: TextView
  /**
   * Set only after a non-empty copy succeeds and cleared only after a successful send; while it is
   * non-null, send uses the mms channel.
   */
  private var pendingImagePath: String? = null
  /**
   * Backing list for the adapter; refresh clears and refills it, then notifies the adapter.
   */
  private val rows = arrayListOf<InboxMessage>()
  private val timeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_thread)
    ScreenFit.prepare(this, findViewById(R.id.root), true)
    address = QueueDb.normalizeAddress(intent.getStringExtra(EXTRA_ADDRESS).orEmpty())
    // A missing extra becomes an empty string; if normalizing leaves it blank, the screen closes
    // before any view is bound, so the lateinit views stay unset.
    if (address.isBlank()) { finish(); return }
    findViewById<TextView>(R.id.title).text = address
    list = findViewById(R.id.messages)
    empty = findViewById(R.id.empty)
    body = findViewById(R.id.body)
    attachLabel = findViewById(R.id.attach_label)
    findViewById<Button>(R.id.back).setOnClickListener { finish() }
    findViewById<Button>(R.id.send).setOnClickListener { send() }
    findViewById<Button>(R.id.attach).setOnClickListener { pickImage() }
    list.adapter = MessageAdapter()
  }

  override fun onResume() {
    super.onResume()
    // Syncing first lets refresh read provider messages the local database has not yet stored.
    MmsSupport.syncProviderIntoLocalDb(this)
    refresh()
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Ignores other request codes, a cancelled picker and a result without data.
    if (requestCode != REQ_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null) return
    val uri = data.data ?: return
    val path = copyPickedImage(uri)
    if (path == null) {
      Toast.makeText(this, "Could not read that photo.", Toast.LENGTH_SHORT).show()
      return
    }
    pendingImagePath = path
    attachLabel.visibility = View.VISIBLE
    // A later pick replaces the earlier path, so only one photo goes with the next send.
    attachLabel.text = "Photo attached — Send as MMS (best-effort)."
  }

  private fun pickImage() {
    val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
      type = "image/*"
      addCategory(Intent.CATEGORY_OPENABLE)
    }
    try {
      startActivityForResult(Intent.createChooser(intent, "Choose photo"), REQ_PICK_IMAGE)
    } catch (_: Throwable) {
      Toast.makeText(this, "No gallery available on this phone.", Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Copies the content into filesDir/mms-media under a random name; a null stream, any exception
   * or a zero-length copy returns null.
   */
  private fun copyPickedImage(uri: Uri): String? = try {
    val dir = File(filesDir, "mms-media").apply { mkdirs() }
    val out = File(dir, "out-${UUID.randomUUID()}.jpg")
    contentResolver.openInputStream(uri)?.use { input ->
      FileOutputStream(out).use { output -> input.copyTo(output) }
    } ?: throw java.io.FileNotFoundException(uri.toString())
    if (out.length() == 0L) null else out.absolutePath
  } catch (_: Exception) {
    null
  }

  private fun send() {
    val text = body.text?.toString().orEmpty()
    val media = pendingImagePath
    // LocalSms.send decides whether the input can be sent; a false result is reported as empty
    // input and keeps both the draft and the attachment.
    val ok = LocalSms.send(this, address, text, if (media != null) "mms" else "sms", media)
    if (!ok) {
      Toast.makeText(this, "Enter a message or attach a photo.", Toast.LENGTH_SHORT).show()
      return
    }
    body.text?.clear()
    pendingImagePath = null
    attachLabel.visibility = View.GONE
    // The reset runs only after success, and the list is reloaded before GatewayService is poked.
    refresh(); GatewayService.poke(this)
  }

  private fun refresh() {
    rows.clear()
    rows += QueueDb(this).messagesFor(address)
    (list.adapter as BaseAdapter).notifyDataSetChanged()
    empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    list.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
    if (rows.isNotEmpty()) list.setSelection(rows.size - 1)
  }

  private fun sampleSize(width: Int, height: Int, max: Int): Int {
    var sample = 1
    // Doubles the sample until both scaled sides fit within max. For 3000x2000 with max 640 it
    // goes 1, 2, 4 and stops at 8 (375x250). Unknown bounds of -1 leave it at 1.
    while (width / sample > max || height / sample > max) sample *= 2
    return sample.coerceAtLeast(1)
  }

  private inner class MessageAdapter : BaseAdapter() {
    override fun getCount() = rows.size
    override fun getItem(position: Int) = rows[position]
    override fun getItemId(position: Int) = rows[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      // A recycled row may be reused, so every field below is set on each call to overwrite old
      // values.
      val view = convertView ?: LayoutInflater.from(this@ThreadActivity)
        .inflate(R.layout.item_message, parent, false)
      val m = rows[position]
      val incoming = m.direction == "in"
      view.findViewById<LinearLayout>(R.id.bubble_root).gravity =
        if (incoming) Gravity.START else Gravity.END
      view.findViewById<TextView>(R.id.direction).text = when {
        incoming && m.channel == "mms" -> "Received MMS"
        incoming -> "Received"
        m.channel == "mms" -> "Sent MMS"
        else -> "Sent"
      }
      view.findViewById<LinearLayout>(R.id.bubble).setBackgroundResource(
        if (incoming) R.drawable.bubble_in else R.drawable.bubble_out
      )
      val bodyView = view.findViewById<TextView>(R.id.body)
      bodyView.text = m.body
      bodyView.visibility = if (m.body.isBlank()) View.GONE else View.VISIBLE
      val media = view.findViewById<ImageView>(R.id.media)
      val mediaPath = m.mediaPath
      // Hides the image when there is no path or the file is gone; clearing the drawable drops any
      // bitmap left on a recycled row.
      if (mediaPath.isNullOrBlank() || !File(mediaPath).exists()) {
        media.setImageDrawable(null)
        media.visibility = View.GONE
      } else {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only the dimensions are read; the second decode then loads
        // the bitmap downsampled by a power of two.
        BitmapFactory.decodeFile(mediaPath, bounds)
        val opts = BitmapFactory.Options().apply {
          inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, 640)
        }
        val bitmap = BitmapFactory.decodeFile(mediaPath, opts)
        if (bitmap == null) {
          media.visibility = View.GONE
        } else {
          media.setImageBitmap(bitmap)
          media.visibility = View.VISIBLE
          media.setOnClickListener {
            startActivity(Intent(this@ThreadActivity, PhotoActivity::class.java)
              .putExtra("path", mediaPath))
          }
        }
      }
      // createdAt is taken as epoch milliseconds and shown in short date and time form.
      view.findViewById<TextView>(R.id.timestamp).text = timeFormat.format(Date(m.createdAt))
      return view
    }
  }
}
