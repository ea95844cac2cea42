/*
 * Runs GatewayService and MiraBexInCallService end to end against StandIn servers, with Telecom
 * playing the phone network. The gateway claims call jobs or routes incoming calls and places
 * calls through the shadowed TelecomManager. Telecom.pump turns each placed call into a dialing
 * call on the in-call service. The test then moves call states with set, while the app's answer,
 * reject, deflect, disconnect and conference requests land in Telecom.done. Each test reads the
 * call reports posted to the server through reports. Prefs, BridgeCalls and the servers are shared
 * across tests, so tearDown resets them.
 */
package app.mirabex.gateway

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.telecom.Call
import android.telecom.Call.Details.DIRECTION_INCOMING
import android.telecom.Call.Details.DIRECTION_OUTGOING
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.ParcelableCall
import android.telecom.TelecomManager
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowRoleManager
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Plays Telecom for MiraBexInCallService: binds it, adds a call for each placeCall, and changes the
 * calls' states through the binder as Telecom does; the app's call actions come back here.
 */
class Telecom : IInCallAdapter.Default() {
    /**
     * A fresh in-call service is built and created for each Telecom, which means one for each
     * test.
     */
    val service: MiraBexInCallService = Robolectric.buildService(MiraBexInCallService::class.java).create().get()
    /**
     * The binder returned for the InCallService interface is the channel through which every call
     * is added and updated below.
     */
    private val binder = service.onBind(Intent(InCallService.SERVICE_INTERFACE)) as IInCallService
    /**
     * Holds the latest ParcelableCall for each id, so that set can rebuild a call from its last
     * snapshot. Insertion order is kept.
     */
    private val calls = LinkedHashMap<String, ParcelableCall>()
    /**
     * Logs the app's call actions in the order they arrive. Tests assert this list exactly.
     */
    val done = mutableListOf<String>()
    /**
     * Counts how many outgoing calls from TelecomManager have already been turned into c-numbered
     * calls.
     */
    private var placed = 0

    init {
        // Robolectric's shadow gives the service a Phone up front; Telecom's setInCallAdapter makes the real one.
        ReflectionHelpers.setField(service, "mPhone", null)
        // Registering this object as the adapter routes the service's call actions to the
        // overrides below. This has to come after mPhone is cleared.
        binder.setInCallAdapter(this)
    }

    fun add(id: String, number: String, state: Int, incoming: Boolean = false) {
        // Every call starts with no children and nothing conferenceable. Its direction follows
        // incoming.
        calls[id] = ParcelableCall.ParcelableCallBuilder().setId(id).setState(state)
            .setHandle(Uri.fromParts("tel", number, null)).setChildCallIds(listOf())
            .setConferenceableCallIds(listOf()).setCallDirection(if (incoming) DIRECTION_INCOMING else DIRECTION_OUTGOING).createParcelableCall()
        binder.addCall(calls[id])
    }

    fun set(id: String, state: Int, parent: String? = null, children: List<String> = listOf()) {
        // Copies the previous snapshot, so only state, parent and children change. The id must
        // have been added first.
        calls[id] = ParcelableCall.ParcelableCallBuilder.fromParcelableCall(calls[id]).setState(state)
            .setParentCallId(parent).setChildCallIds(children).createParcelableCall()
        binder.updateCall(calls[id])
    }

    /**
     * Returns -1 for an unknown id, which is never a Call state. A wait for a given state
     * therefore keeps waiting until the call exists.
     */
    fun state(id: String) = calls[id]?.state ?: -1

    /** Each new placeCall shows up as a dialing call c1, c2, ... */
    fun pump() {
        // These are the calls the app has placed so far, in order.
        val out = shadowOf(service.getSystemService(TelecomManager::class.java)).allOutgoingCalls
        // If out has 2 entries and placed is 1, only c2 is added, dialing the number of the second
        // placed call.
        while (placed < out.size) add("c${++placed}", out[placed - 1].address.schemeSpecificPart, Call.STATE_DIALING)
        // Idling the main looper lets the service deliver the new calls and the app react before
        // the caller checks again.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each action is logged, then answered with the state a network would report, so the app sees
     * its request take effect.
     */
    override fun answerCall(id: String, videoState: Int) { done += "answer $id"; set(id, Call.STATE_ACTIVE) }
    override fun rejectCall(id: String, message: Boolean, text: String?) { done += "reject $id"; set(id, Call.STATE_DISCONNECTED) }
    override fun deflectCall(id: String, to: Uri) { done += "deflect $id ${to.schemeSpecificPart}"; set(id, Call.STATE_DISCONNECTED) }
    override fun disconnectCall(id: String) { done += "disconnect $id"; set(id, Call.STATE_DISCONNECTED) }

    /** A GSM network joins two calls once both are answered. */
    override fun conference(a: String, b: String) {
        done += "conference $a $b"
        // Only answered or held calls can be joined.
        val up = setOf(Call.STATE_ACTIVE, Call.STATE_HOLDING)
        // If either leg is still ringing or dialing, the request is logged but nothing joins. The
        // bridge test relies on this for its first attempt.
        if (state(a) !in up || state(b) !in up) return
        // When the join succeeds, a parent call "conf" with an empty number appears. Both legs are
        // re-parented under it, and then conf lists them as children.
        add("conf", "", Call.STATE_ACTIVE)
        set(a, Call.STATE_ACTIVE, "conf")
        set(b, Call.STATE_ACTIVE, "conf")
        set("conf", Call.STATE_ACTIVE, children = listOf(a, b))
    }
}

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use fetches the shadow of the application's TelecomManager again.
     */
    private val tm get() = shadowOf(app.getSystemService(TelecomManager::class.java))
    private lateinit var telecom: Telecom
    /**
     * Stays null until startGateway runs, so tearDown destroys the service only in tests that
     * started it.
     */
    private var gateway: ServiceController<GatewayService>? = null
    /**
     * Every server a test creates is closed in tearDown.
     */
    private val standIns = mutableListOf<StandIn>()

    @Before
    fun setUp() {
        // Grants the call permission and makes the app the default dialer, so call jobs can be
        // placed. Two tests remove the dialer setting again.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        tm.setDefaultDialerPackage(app.packageName)
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        // Built after the dialer setup, so that the in-call service is created in that
        // environment.
        telecom = Telecom()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)) // the phone has been up a while
    }

    @After
    fun tearDown() {
        // Turns the gateway off, destroys the service if it was started, closes the servers, and
        // removes every bridge left in BridgeCalls so none carries into the next test.
        Prefs.setEnabled(app, false)
        gateway?.destroy()
        standIns.forEach { it.close() }
        BridgeCalls.snapshot().forEach(BridgeCalls::remove)
    }

    /**
     * Each call points Prefs at a new server and token and enables the gateway. A later call makes
     * the running gateway talk to the newest server.
     */
    private fun server(config: String) = StandIn(config).also { s ->
        standIns += s
        Prefs.write(app, "server", s.url)
        Prefs.write(app, "token", s.token)
        Prefs.setEnabled(app, true)
    }

    private fun startGateway() {
        // Starts the gateway the way its start intent would, creating it first and then delivering
        // start id 1.
        gateway = Robolectric.buildService(GatewayService::class.java, Intent(app, GatewayService::class.java))
            .create().startCommand(0, 1)
    }

    /** Runs the main looper and Telecom until test holds, for at most 10 s. */
    private fun until(what: String, test: () -> Boolean) {
        // If the wait times out, the failure message carries every server's recorded lines and
        // Telecom's action log.
        val end = System.currentTimeMillis() + 10_000
        while (!test()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what " + standIns.flatMap { it.lines } + telecom.done }
            // Pumps on every pass, so calls placed meanwhile appear and queued main-looper work
            // runs.
            telecom.pump()
            Thread.sleep(10)
        }
        // One last pump runs whatever the passing condition set off.
        telecom.pump()
    }

    /** The "status error" of each call report, for one call id or all. */
    private fun reports(s: StandIn, id: String? = null) = s.lines.filter { "\"report\"" in it }
        .map { JSONObject(it.substring(it.indexOf('{'))) }.filter { id == null || it.getString("callId") == id }
        .map { it.getString("status") + " " + it.optString("error") }

    /**
     * The tech number is the same in every job. Purpose defaults to bridge.
     */
    private fun call(id: String, customer: String, purpose: String = "bridge") =
        """{"id":"$id","techNumber":"+15550120","customerNumber":"$customer","purpose":"$purpose"}"""

    /** The running gateway claims from a new server once its call-claim pause is over. */
    private fun next(config: String) = server(config).also { ShadowSystemClock.advanceBy(Duration.ofSeconds(16)) }

    @Test
    fun bridgePlacesBothLegsMergesThemAndReportsInOrder() {
        // Two bridge jobs with the same customer come from one server. Only one may run, and the
        // other must fail as bridge_busy.
        val s = server("""{"calls":[${call("a", "+15550121")},${call("b", "+15550121")}]}""")
        startGateway()
        until("leg one placed") { telecom.state("c1") == Call.STATE_DIALING }
        telecom.set("c1", Call.STATE_ACTIVE)
        until("leg two placed") { telecom.state("c2") == Call.STATE_DIALING }
        // Leg one is put on hold while leg two is still dialing. This leads to a merge attempt
        // that Telecom refuses.
        telecom.set("c1", Call.STATE_HOLDING)
        // Four reports means three for the running job plus the busy failure of the other.
        until("ringing merge tried") { reports(s).size == 4 }
        // Answering leg two lets the second conference request join the legs, which gives the
        // fifth report.
        telecom.set("c2", Call.STATE_ACTIVE)
        until("joined") { reports(s).size == 5 }
        listOf("c1", "c2", "conf").forEach { telecom.set(it, Call.STATE_DISCONNECTED) }
        until("completed") { reports(s).size == 6 }
        // Which job gets the busy failure is not fixed, so the test finds it and follows the other
        // one.
        val (busy, ran) = listOf("a", "b").partition { reports(s, it) == listOf("failed bridge_busy") }
        assertEquals(1, busy.size)
        assertEquals(
            listOf(
                "ringing leg1_dialing", "in_progress leg1_answered", "in_progress leg2_ringing",
                "in_progress conferenced;both_on_gateway_sim;leg2_answered_merge", "completed bridge_ended",
            ),
            reports(s, ran.single()),
        )
        // There are exactly two conference requests: the refused one while ringing and the one
        // that joined.
        assertEquals(listOf("conference c1 c2", "conference c1 c2"), telecom.done)
        // Leg one dials the tech number and leg two dials the customer.
        assertEquals(listOf("+15550120", "+15550121"), tm.allOutgoingCalls.map { it.address.schemeSpecificPart })
        assertEquals(1, tm.allPhoneAccountsCount)
    }

    @Test
    fun directCallUsesTheSpeakerAndEndsCompleted() {
        // A direct job dials only the customer and expects the audio route to be switched to the
        // speaker once the call is answered.
        val s = server("""{"calls":[${call("d", "+15550130", "direct")}]}""")
        startGateway()
        until("placed") { telecom.state("c1") == Call.STATE_DIALING }
        telecom.set("c1", Call.STATE_ACTIVE)
        until("speaker on") { telecom.service.callAudioState.route == CallAudioState.ROUTE_SPEAKER }
        telecom.set("c1", Call.STATE_DISCONNECTED)
        until("ended") { reports(s).size == 3 }
        assertEquals(listOf("ringing direct_dialing", "in_progress direct_active", "completed direct_ended"), reports(s))
        // A customer number made only of a space is refused without placing a call, so the
        // outgoing count stays at 1.
        val blank = next("""{"calls":[${call("e", " ", "direct")}]}""")
        until("refused") { reports(blank).isNotEmpty() }
        assertEquals(listOf("failed direct_number_missing"), reports(blank))
        assertEquals(1, tm.allOutgoingCalls.size)
        // A callee who rejects before answering is a failure, not a completed call.
        val rejected = next("""{"calls":[${call("f", "+15550131", "direct")}]}""")
        // The placed counter carries on, so the next placed call becomes c2.
        until("placed again") { telecom.state("c2") == Call.STATE_DIALING }
        telecom.set("c2", Call.STATE_DISCONNECTED)
        until("rejected") { reports(rejected).size == 2 }
        assertEquals(listOf("ringing direct_dialing", "failed direct_not_answered"), reports(rejected))
    }

    @Test
    fun incomingCallFollowsTheServersDecision() {
        // Each ring gets its own server with one routing decision. It then waits until the inbound
        // request was made and done holds acts entries in total.
        fun ring(id: String, route: String, acts: Int): StandIn {
            val s = server("""{"route":$route}""")
            telecom.add(id, "+1 555 0199", Call.STATE_RINGING, incoming = true)
            until("routed $id") { s.lines.any { "/calls/inbound" in it } && telecom.done.size >= acts }
            return s
        }
        ring("in1", """{"action":"reject"}""", 1)
        ring("in2", """{"action":"deflect","number":"+15550177"}""", 2)
        // The bridge route answers in3, dials the given number as c1, and tries a conference that
        // is refused while c1 dials. Ending in3 then makes the app disconnect c1.
        ring("in3", """{"action":"bridge","number":"+15550120"}""", 3).also {
            until("tech called") { telecom.state("c1") == Call.STATE_DIALING }
            until("merge tried") { telecom.done.size == 4 }
            telecom.set("in3", Call.STATE_DISCONNECTED)
            until("bridge over") { !CallBridge.isBusy() }
        }
        // The ring decision takes no action. The pause gives the app time to do something, and
        // afterwards in4 must still be ringing.
        val s = ring("in4", """{"action":"ring"}""", 5)
        Thread.sleep(300).also { telecom.pump() }
        assertEquals(
            listOf("reject in1", "deflect in2 +15550177", "answer in3", "conference in3 c1", "disconnect c1"),
            telecom.done,
        )
        assertEquals(Call.STATE_RINGING, telecom.state("in4"))
        // The inbound request carries the number exactly as received, with withheld and
        // knownOnDevice both false.
        assertTrue("\"from\":\"+1 555 0199\",\"withheld\":false,\"knownOnDevice\":false" in s.lines.first { "inbound" in it })
    }

    @Test
    fun heartbeatCallActionAnswersTheRingingCall() {
        // The server answers the heartbeat with an answer action, and the call is already ringing
        // when the gateway starts.
        server("""{"callAction":"answer"}""")
        telecom.add("in1", "+15550199", Call.STATE_RINGING, incoming = true)
        startGateway()
        until("answered") { telecom.state("in1") == Call.STATE_ACTIVE }
        assertEquals(listOf("answer in1"), telecom.done)
    }

    @Test
    fun withoutTheDialerRoleAJobAsksForItAndFails() {
        // The app stops being the default dialer, so the call job cannot be placed.
        tm.setDefaultDialerPackage(null)
        val s = server("""{"calls":[${call("r", "+15550121")}]}""")
        startGateway()
        until("refused") { reports(s).size == 2 }
        assertEquals(listOf("ringing need_default_dialer", "failed need_default_dialer"), reports(s))
        // Drains every activity start so far, to count the requests for the dialer role.
        val asks = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        // Once for this version when the gateway starts, once for the job.
        assertEquals(2, asks.count { it.getBooleanExtra(DialerPrompt.EXTRA_ASK_DIALER, false) })
        // A second start command must not ask again and must place nothing.
        gateway!!.startCommand(0, 2)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(0, tm.allOutgoingCalls.size)
    }

    @Test
    fun inCallScreenFollowsTheBridgeAndHangsUp() {
        tm.setDefaultDialerPackage(null)
        // Here the app holds the dialer role through RoleManager, not as TelecomManager's default
        // dialer.
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_DIALER, app.packageName, Process.myUserHandle())
        // The screen's first start loads AppCompat, which takes seconds under Robolectric and would
        // stall the main looper that the bridge's snapshots wait on; a phone has it loaded.
        Robolectric.buildActivity(InCallActivity::class.java).setup().destroy()
        val s = server("""{"calls":[${call("h", "+15550121")}]}""")
        startGateway()
        until("leg one placed") { telecom.state("c1") == Call.STATE_DIALING }
        // The screen is opened from the intent the gateway started when the bridge began.
        val screen = Robolectric.buildActivity(InCallActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val shown = mutableListOf<String>()
        // Records the status text each time it changes to a new value, starting with what is shown
        // now.
        screen.requireViewById<TextView>(R.id.bridge_status).apply { shown += text.toString() }
            .doAfterTextChanged { if (it.toString() != shown.last()) shown += it.toString() }
        telecom.set("c1", Call.STATE_ACTIVE)
        until("merge tried") { reports(s).size == 3 }
        // Hanging up after the refused merge ends leg one first, so the job reports leg1_ended and
        // both legs are disconnected.
        screen.requireViewById<Button>(R.id.hangup).performClick()
        until("ended") { reports(s).size == 4 && screen.isFinishing }
        assertEquals(
            listOf("Calling the first number", "First person answered. Calling the second number.", "Joining the two calls"),
            shown,
        )
        assertEquals("failed leg1_ended", reports(s).last())
        assertEquals(listOf("conference c1 c2", "disconnect c1", "disconnect c2"), telecom.done.take(3))
    }
}
