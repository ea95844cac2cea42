/*
 * Shows the conversation list as the app's home screen. Each time the screen comes to the
 * foreground, it imports provider messages into the local database, reloads the conversations from
 * QueueDb into allRows and filters them into rows by the digits typed in the search box. The
 * adapter and the click handler read only rows, so applySearch must run after any change to
 * allRows or searchDigits. A banner points at setup that is still missing, and tapping a row opens
 * ThreadActivity with that conversation's address. On Android 13 and later, the notification
 * permission is requested on create when it has not been granted.
 */
package app.mirabex.gateway

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.text.DateFormat
import java.util.Date

class MainActivity : AppCompatActivity() {

    /**
     * Unfiltered conversations as last loaded by refresh; rows is rebuilt from this list and is
     * changed nowhere but applySearch.
     */
    private val allRows = mutableListOf<Conversation>()
    /**
     * Filtered list that drives the adapter; ListView positions index straight into it.
     */
    private val rows = mutableListOf<Conversation>()
    private lateinit var list: ListView
    private lateinit var empty: TextView
    private lateinit var banner: TextView
    /**
     * Digits only, taken from the search box; an empty value means no filter.
     */
    private var searchDigits: String = ""

    private val timeFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ScreenFit.prepare(this, findViewById(R.id.root), false)
        MessageNotifier.ensureChannels(this)
        list = findViewById(R.id.conversations)
        empty = findViewById(R.id.empty)
        banner = findViewById(R.id.banner)
        findViewById<TextView>(R.id.app_version).text = installedVersionLabel(this)

        findViewById<Button>(R.id.settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.compose).setOnClickListener {
            startActivity(Intent(this, ComposeSmsActivity::class.java))
        }

        findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Non-digits are dropped, so typing "+1 (555)" searches for "1555". applySearch
                // strips addresses the same way, so both sides compare bare digits.
                searchDigits = (s?.toString() ?: "").filter { it.isDigit() }
                applySearch()
            }
        })

        list.adapter = ConversationAdapter()
        // The click position is read against rows, which stays in step with the adapter because
        // applySearch notifies it after every rebuild.
        list.setOnItemClickListener { _, _, i, _ ->
            val convo = rows[i]
            startActivity(
                Intent(this, ThreadActivity::class.java)
                    .putExtra("address", convo.address)
            )
        }
        maybeRequestNotifications()
    }

    override fun onResume() {
        super.onResume()
        // Import SMS and MMS from the system providers each time the app comes to the foreground.
        SmsStore.syncIntoLocalDb(this)
        MmsSupport.syncProviderIntoLocalDb(this)
        // Runs after both syncs so the conversation list includes the freshly imported messages.
        refresh()
        renderBanner()
        if (Prefs.enabled(this)) GatewayService.poke(this)
    }

    private fun maybeRequestNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                31
            )
        }
    }

    private fun refresh() {
        allRows.clear()
        allRows.addAll(QueueDb(this).conversations())
        applySearch()
    }

    private fun applySearch() {
        rows.clear()
        // Substring match on digits: a search of "555" matches "+1 555-0100" because that
        // address's digits "15550100" contain it.
        rows.addAll(if (searchDigits.isEmpty()) allRows else allRows.filter { c ->
            c.address.filter { it.isDigit() }.contains(searchDigits)
        })
        (list.adapter as BaseAdapter).notifyDataSetChanged()
        // Exactly one of the empty message and the list is visible at a time.
        empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        list.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        // The empty text is set only when there are no rows; otherwise it is hidden and its old
        // text is never seen.
        if (rows.isEmpty() && searchDigits.isNotEmpty()) {
            empty.text = "No texts for that number."
        } else if (rows.isEmpty()) {
            empty.text = "No conversations yet. Make MiraBex the default SMS app, then send or receive a text. Tap New to compose."
        }
    }

    // Points at what still needs setting up: first a token with the gateway running, then default-SMS status.
    private fun renderBanner() {
        // The gateway counts as on only when the token is non-blank and the enabled flag is set,
        // so either gap shows the Settings hint before default SMS is checked.
        val gatewayOn = Prefs.read(this, "token").isNotBlank() && Prefs.enabled(this)
        val defaultSms = Carrier.isDefaultSms(this)
        when {
            !gatewayOn -> {
                banner.visibility = View.VISIBLE
                banner.text = "Open Settings to add your device token and Run gateway."
            }
            !defaultSms -> {
                // Shows "unknown" when no default package is reported.
                val def = Carrier.defaultSmsPackage(this) ?: "unknown"
                banner.visibility = View.VISIBLE
                banner.text =
                    "Not default SMS yet (Android still has “$def”). Open Settings → Make default SMS. " +
                        "On Samsung pick SMS app, not Messaging app. Reboot if it already looks set."
            }
            else -> banner.visibility = View.GONE
        }
    }

    private inner class ConversationAdapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        /**
         * IDs are plain positions, so the same conversation gets a different ID after filtering.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when one is given; every field is rewritten below, so no stale
            // values carry over.
            val row = convertView ?: LayoutInflater.from(this@MainActivity).inflate(R.layout.item_conversation, parent, false)
            val convo = rows[position]
            row.findViewById<TextView>(R.id.address).text = convo.address
            // Only the exact direction "out" gets the "You: " prefix; any other value shows the
            // body alone.
            val prefix = if (convo.lastDirection == "out") "You: " else ""
            row.findViewById<TextView>(R.id.preview).text =
                prefix + MessageNotifier.previewText(convo.lastBody, 80)
            row.findViewById<TextView>(R.id.timestamp).text = timeFormat.format(Date(convo.lastAt))
            return row
        }
    }
}
