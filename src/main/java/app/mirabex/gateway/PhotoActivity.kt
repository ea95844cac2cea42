/*
 * Shows one image file full screen and lets the user close or share it. onCreate reads the path
 * from the EXTRA_PATH extra, finishes at once if there is no path or no such file, decodes the
 * file into the ImageView, then sets close to finish and share to open a chooser with a content
 * URI.
 */
package app.mirabex.gateway

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File

/** Full-screen photo viewer with close and share actions. */
class PhotoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo)

        val source = intent.getStringExtra(EXTRA_PATH)?.let(::File)
        val photo = findViewById<ImageView>(R.id.photo)
        // Returning here before the listeners are set means the share click only ever runs with a
        // file that existed at start.
        if (source == null || !source.exists()) {
            finish()
            return
        }

        val bitmap = BitmapFactory.decodeFile(source.absolutePath)
        photo.setImageBitmap(bitmap)

        findViewById<Button>(R.id.close_photo).setOnClickListener { finish() }
        findViewById<Button>(R.id.share_photo).setOnClickListener {
            // Shares a FileProvider content URI, not a raw path; the authority is the package name
            // plus ".files".
            val uri = FileProvider.getUriForFile(this, "$packageName.files", source)
            val share = Intent(Intent.ACTION_SEND).apply {
                // The MIME type comes from the extension, ignoring case: "a.PNG" gives image/png,
                // and anything else, such as .jpg, falls back to image/jpeg.
                type = when {
                    source.name.endsWith(".png", ignoreCase = true) -> "image/png"
                    source.name.endsWith(".gif", ignoreCase = true) -> "image/gif"
                    source.name.endsWith(".webp", ignoreCase = true) -> "image/webp"
                    else -> "image/jpeg"
                }
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(share, "Share photo"))
        }
    }

    companion object {
        const val EXTRA_PATH = "path"
    }
}
