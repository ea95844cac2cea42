package app.mirabex.gateway

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Forwards straight to the main screen.
 */
class InboxActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing here keeps this screen out of the back stack.
        finish()
    }
}
