package app.mirabex.gateway

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * New message: a number and a text, sent through LocalSms, then the conversation opens. Also the
 * target of sms:/smsto:/mms:/mmsto: links, which Android sends to the default SMS app.
 */
class ComposeSmsActivity : AppCompatActivity() {
    private lateinit var to: EditText
    private lateinit var body: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose_sms)
        ScreenFit.prepare(this, findViewById(R.id.root), true)
        to = findViewById(R.id.to)
        body = findViewById(R.id.body)
        linkedNumber(intent)?.let { to.setText(it) }
        findViewById<Button>(R.id.send).setOnClickListener { send() }
    }

    /**
     * The number of an sms:/smsto:/mms:/mmsto: link, without any "?body=..." part; null when the
     * screen was opened without one (the New button).
     */
    private fun linkedNumber(intent: Intent?): String? {
        val data = intent?.data ?: return null
        val scheme = data.scheme?.lowercase() ?: return null
        if (scheme !in LINK_SCHEMES) return null
        return data.schemeSpecificPart?.substringBefore('?')?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun send() {
        val number = to.text?.toString().orEmpty().trim()
        val text = body.text?.toString().orEmpty()
        // Checked here as well as in LocalSms, so nothing is stored for a half-filled form.
        if (number.isBlank() || text.isBlank() || !LocalSms.send(this, number, text)) {
            Toast.makeText(this, "Enter a number and a message.", Toast.LENGTH_SHORT).show()
            return
        }
        GatewayService.poke(this)
        startActivity(
            Intent(this, ThreadActivity::class.java)
                .putExtra(ThreadActivity.EXTRA_ADDRESS, QueueDb.normalizeAddress(number))
        )
        finish()
    }

    private companion object {
        val LINK_SCHEMES = setOf("sms", "smsto", "mms", "mmsto")
    }
}
