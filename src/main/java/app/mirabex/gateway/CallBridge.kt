/*
 * Runs at most one telephony job at a time on a blocking worker thread: a two-leg outbound bridge,
 * a two-leg inbound bridge that answers the customer first, or a single direct call switched to
 * the speaker. Each entry point claims bridgeBusy, marks BridgeCalls active, registers a wakeup
 * listener, then registers the call account and checks the dialer role before it dials or answers.
 * A polling loop reads the current calls on the main looper and turns them into leg states. In the
 * bridge paths those states go to BridgePlan, whose action decides whether to wait, place leg two,
 * conference, finish or fail. Every outcome goes out through the report callback as a status and a
 * detail string, and each path's finally block releases the listener, the active flag and the
 * slot.
 */
package app.mirabex.gateway

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs one call job at a time through Telecom: places, answers and joins the
 * legs of a RemoteCall and reports progress through the report callback.
 */
object CallBridge {
    private const val TAG = "MiraBexCall"
    /**
     * Each timeout is compared against System.currentTimeMillis. The first runs from just after
     * leg one is placed or answered, the second from the moment leg two is placed, and the direct
     * one from just after the direct call is placed.
     */
    private const val FIRST_ANSWER_MS = 60_000L
    private const val SECOND_ANSWER_MS = 60_000L
    private const val DIRECT_ANSWER_MS = 60_000L
    /**
     * Shared by all three entry points. It is set by compareAndSet at entry and cleared only in
     * the finally of the job that set it, so a job started while another runs is refused with
     * bridge_busy instead of waiting.
     */
    private val bridgeBusy = AtomicBoolean(false)
    /**
     * Reads of Call objects and every answer, conference, disconnect and speaker request are run
     * on the main looper, posted through this handler when the caller is on another thread, and
     * the caller then waits on a latch with a bounded timeout.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Gathers two signals: the package TelecomManager reports as default dialer and, from Android
     * Q on, whether this app holds ROLE_DIALER. It passes both with the package name to
     * dialerRoleHeld. A failure in either lookup becomes null or false instead of propagating.
     */
    fun isDefaultDialer(context: Context): Boolean {
        val systemDefaultDialer = try {
            context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage
        } catch (e: Exception) {
            null
        }
        // Before Q the && short-circuits, so RoleManager is never queried and the role signal is
        // false.
        val appRoleDialer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && try {
            context.getSystemService(RoleManager::class.java)
                ?.isRoleHeld(RoleManager.ROLE_DIALER) == true
        } catch (e: Exception) {
            false
        }
        return dialerRoleHeld(context.packageName, systemDefaultDialer, appRoleDialer)
    }

    /**
     * Outbound bridge: leg one dials the technician number, leg two the customer number once the
     * plan asks for it, and then both are conferenced. It blocks the calling thread in a polling
     * loop until the job ends. merge, disconnectAll and the snapshot helpers wait for blocks
     * posted to the main looper, which cannot run while that looper is the blocked one.
     */
    fun startBridge(
        context: Context,
        call: RemoteCall,
        report: (status: String, detail: String) -> Unit
    ) {
        // Atomic claim of the single slot. A losing caller only gets bridge_busy and touches no
        // shared state, so the running job's finally stays the only place that clears the flag.
        if (!bridgeBusy.compareAndSet(false, true)) {
            report("failed", "bridge_busy")
            return
        }
        val appContext = context.applicationContext
        BridgeCalls.setBridgeActive(true)
        BridgeCalls.setStatusText("Calling the first number")
        // secondPlacedAt starts the leg-two timeout. secondConnected latches true once leg two is
        // seen active or on hold and is never reset, so a later hold or drop cannot revive that
        // timeout.
        var secondPlacedAt: Long? = null
        var secondConnected = false
        val plan = BridgePlan()
        val wakeup = BridgeSignal()
        BridgeCalls.listen(wakeup::poke)
        try {
            CallAccountRegistrar.ensureRegistered(appContext)
            // If the role is missing, the job reports ringing with need_default_dialer, raises the
            // prompt and blocks in awaitGrant. Only a granted role lets dialing go ahead;
            // otherwise the job fails with the same detail.
            if (!isDefaultDialer(appContext)) {
                report("ringing", "need_default_dialer")
                // Ask for the dialer role and wait for the answer before dialing.
                DialerPrompt.raise(appContext)
                if (!DialerPrompt.awaitGrant(appContext)) {
                    report("failed", "need_default_dialer")
                    return
                }
            }

            report("ringing", "leg1_dialing")
            if (!place(appContext, call.techNumber)) {
                report("failed", "leg1_place_failed")
                return
            }
            // The deadline is taken after placeCall returns. For example, with leg one placed at
            // t=0 and leg two never placed, a WAIT seen at t=60,001 fails as leg1_answer_timeout.
            val deadline = System.currentTimeMillis() + FIRST_ANSWER_MS
            // Each pass takes a fresh snapshot, lets the plan turn the two leg states into one
            // action and performs it. The loop leaves only through FINISH, FAIL, a timeout, a
            // placement failure or an exception, and every one of those exits still runs the
            // finally below.
            while (true) {
                val now = System.currentTimeMillis()
                // In this path the first leg is matched by the technician number and the second by
                // the customer number; see match.
                val legs = snapshot(call)
                if (legs.secondState == BridgePartyState.ACTIVE ||
                        legs.secondState == BridgePartyState.HOLDING) {
                    secondConnected = true
                }
                // The plan learns which steps were taken only through the mark* calls made right
                // after each action below.
                val action = plan.observe(legs.firstState, legs.secondState)
                when (action.kind) {
                    BridgeActionKind.WAIT -> {
                        // Once both legs were connected and conferenced, the
                        // answer timeouts no longer apply.
                        val mergeObserved = action.detail == "conferenced" &&
                            (secondConnected || legs.secondState == BridgePartyState.ACTIVE ||
                                legs.secondState == BridgePartyState.HOLDING)
                        // The leg-one timeout applies only while leg two has not been placed. Once
                        // PLACE_SECOND has run, only the leg-two timeout can fire.
                        if (!mergeObserved && secondPlacedAt == null && now > deadline) {
                            disconnectAll()
                            report("failed", "leg1_answer_timeout")
                            return
                        }
                        // Example: leg two placed at t=10,000 and still neither active nor holding
                        // at t=70,001 gives 60,001 > 60,000, so the job fails. A leg that
                        // connected even once never triggers this.
                        if (!mergeObserved && secondPlacedAt != null && !secondConnected &&
                            now - secondPlacedAt > SECOND_ANSWER_MS) {
                            disconnectAll()
                            report("failed", "leg2_answer_timeout")
                            return
                        }
                        // The loop waits only in WAIT. Every other action goes straight back for a
                        // fresh snapshot.
                        wakeup.await(40L)
                    }
                    BridgeActionKind.PLACE_SECOND -> {
                        plan.markSecondPlaced()
                        // The leg-two timeout counts from this timestamp, taken before placeCall,
                        // not from when leg two first shows up in a snapshot.
                        secondPlacedAt = System.currentTimeMillis()
                        BridgeCalls.setStatusText("First person answered. Calling the second number.")
                        report("in_progress", "leg1_answered")
                        if (!place(appContext, call.customerNumber)) {
                            disconnectAll()
                            report("failed", "leg2_place_failed")
                            return
                        }
                    }
                    BridgeActionKind.MERGE -> {
                        BridgeCalls.setStatusText("Joining the two calls")
                        // A merge counts only when a conference is then observed. On failure the
                        // plan is told which kind of attempt failed: one made while leg two was
                        // still ringing (detail leg2_ringing_merge) or one made after it answered.
                        // Only the ringing case is reported.
                        if (merge(legs.first, legs.second)) {
                            plan.markMerged()
                            BridgeCalls.setStatusText("Both people are on the gateway number")
                            // The plan's own detail follows the two fixed tags, separated by
                            // semicolons.
                            report("in_progress", "conferenced;both_on_gateway_sim;${action.detail}")
                        } else if (action.detail == "leg2_ringing_merge") {
                            plan.markAlertingMergeTried()
                            report("in_progress", "leg2_ringing")
                        } else {
                            plan.markAnsweredMergeTried()
                        }
                    }
                    // FINISH leaves the calls as they are, while FAIL disconnects every listed
                    // call before reporting.
                    BridgeActionKind.FINISH -> {
                        BridgeCalls.setStatusText("Call ended")
                        report("completed", action.detail)
                        return
                    }
                    BridgeActionKind.FAIL -> {
                        disconnectAll()
                        report("failed", action.detail)
                        return
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception disconnects every call. report is wrapped in runCatching so that a
            // throwing callback does not propagate out of this method.
            Log.e(TAG, "Bridge failed ${call.id}: ${e.message}", e)
            disconnectAll()
            runCatching { report("failed", e.message ?: "bridge_failed") }
        } finally {
            // The listener, the active flag and the busy slot are released in that order on every
            // exit, including the early returns.
            BridgeCalls.unlisten(wakeup::poke)
            BridgeCalls.setBridgeActive(false)
            bridgeBusy.set(false)
        }
    }

    /** True while a bridge or direct call holds the gateway's single call slot. */
    fun isBusy(): Boolean = bridgeBusy.get()

    /**
     * Inbound bridge: answers the ringing customer call as leg one, then
     * places a call to the technician as leg two and joins both legs like
     * the outbound path.
     */
    fun startInboundBridge(
        context: Context,
        customerNumber: String,
        techNumber: String,
        report: (status: String, detail: String) -> Unit
    ) {
        // Same slot, listener and loop as startBridge, but leg one is the answered customer call
        // and leg two is the technician.
        if (!bridgeBusy.compareAndSet(false, true)) {
            report("failed", "bridge_busy")
            return
        }
        val appContext = context.applicationContext
        BridgeCalls.setBridgeActive(true)
        BridgeCalls.setStatusText("Answering the customer")
        val plan = BridgePlan()
        val wakeup = BridgeSignal()
        BridgeCalls.listen(wakeup::poke)
        try {
            CallAccountRegistrar.ensureRegistered(appContext)
            // Unlike the outbound and direct paths, this path raises no dialer prompt and fails at
            // once.
            if (!isDefaultDialer(appContext)) {
                report("failed", "need_default_dialer")
                return
            }
            // readLegs matches the technician only for a non-blank number, so a blank one would
            // leave leg two unmatchable. It is refused before the customer is answered.
            if (techNumber.isBlank()) {
                report("failed", "tech_number_missing")
                return
            }
            // answerIncoming also succeeds when a matching call is already active or on hold, so
            // an already answered customer still starts the bridge.
            if (!answerIncoming(customerNumber)) {
                report("failed", "inbound_answer_failed")
                return
            }
            report("in_progress", "inbound_answered")
            val deadline = System.currentTimeMillis() + FIRST_ANSWER_MS
            var secondPlacedAt: Long? = null
            var secondConnected = false
            while (true) {
                val now = System.currentTimeMillis()
                // inboundLeg = true lets readLegs take an incoming call, or any non-technician
                // call when the customer number is blank, as leg one.
                val legs = snapshotLegs(customerNumber, techNumber, inboundLeg = true)
                if (legs.secondState == BridgePartyState.ACTIVE ||
                        legs.secondState == BridgePartyState.HOLDING) {
                    secondConnected = true
                }
                val action = plan.observe(legs.firstState, legs.secondState)
                when (action.kind) {
                    BridgeActionKind.WAIT -> {
                        // mergeObserved needs both the plan's conferenced detail and evidence that
                        // leg two connected, now or on an earlier pass. A conference reported
                        // while leg two never connected leaves both timeouts active.
                        val mergeObserved = action.detail == "conferenced" &&
                            (secondConnected || legs.secondState == BridgePartyState.ACTIVE ||
                                legs.secondState == BridgePartyState.HOLDING)
                        if (!mergeObserved && secondPlacedAt == null && now > deadline) {
                            disconnectAll()
                            report("failed", "leg1_answer_timeout")
                            return
                        }
                        if (!mergeObserved && secondPlacedAt != null && !secondConnected &&
                            now - secondPlacedAt > SECOND_ANSWER_MS) {
                            disconnectAll()
                            report("failed", "leg2_answer_timeout")
                            return
                        }
                        wakeup.await(40L)
                    }
                    BridgeActionKind.PLACE_SECOND -> {
                        plan.markSecondPlaced()
                        secondPlacedAt = System.currentTimeMillis()
                        BridgeCalls.setStatusText("Customer answered. Calling the technician.")
                        report("in_progress", "leg1_answered")
                        if (!place(appContext, techNumber)) {
                            disconnectAll()
                            report("failed", "leg2_place_failed")
                            return
                        }
                    }
                    BridgeActionKind.MERGE -> {
                        BridgeCalls.setStatusText("Joining the customer and the technician")
                        if (merge(legs.first, legs.second)) {
                            plan.markMerged()
                            BridgeCalls.setStatusText("Both people are on the gateway number")
                            report("in_progress", "conferenced;both_on_gateway_sim;${action.detail}")
                        } else if (action.detail == "leg2_ringing_merge") {
                            plan.markAlertingMergeTried()
                            report("in_progress", "leg2_ringing")
                        } else {
                            plan.markAnsweredMergeTried()
                        }
                    }
                    BridgeActionKind.FINISH -> {
                        BridgeCalls.setStatusText("Call ended")
                        report("completed", action.detail)
                        return
                    }
                    BridgeActionKind.FAIL -> {
                        disconnectAll()
                        report("failed", action.detail)
                        return
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Inbound bridge failed: ${e.message}", e)
            disconnectAll()
            runCatching { report("failed", e.message ?: "bridge_failed") }
        } finally {
            BridgeCalls.unlisten(wakeup::poke)
            BridgeCalls.setBridgeActive(false)
            bridgeBusy.set(false)
        }
    }

    /**
     * Places one call to the customer number, switches the gateway to the
     * speaker once it is answered, and reports its state until it ends.
     */
    fun startDirect(
        context: Context,
        call: RemoteCall,
        report: (status: String, detail: String) -> Unit
    ) {
        if (!bridgeBusy.compareAndSet(false, true)) {
            report("failed", "bridge_busy")
            return
        }
        val appContext = context.applicationContext
        BridgeCalls.setBridgeActive(true)
        BridgeCalls.setStatusText("Calling on the gateway speaker")
        val wakeup = BridgeSignal()
        BridgeCalls.listen(wakeup::poke)
        try {
            CallAccountRegistrar.ensureRegistered(appContext)
            if (!isDefaultDialer(appContext)) {
                report("ringing", "need_default_dialer")
                DialerPrompt.raise(appContext)
                if (!DialerPrompt.awaitGrant(appContext)) {
                    report("failed", "need_default_dialer")
                    return
                }
            }
            // The trimmed number is used both to dial and to find the call again in
            // snapshotNumber. An empty one fails before anything is placed.
            val number = call.customerNumber.trim()
            if (number.isEmpty()) {
                report("failed", "direct_number_missing")
                return
            }
            report("ringing", "direct_dialing")
            if (!place(appContext, number)) {
                report("failed", "direct_place_failed")
                return
            }
            val deadline = System.currentTimeMillis() + DIRECT_ANSWER_MS
            // activeSince records the first moment the call was seen active or held and decides
            // whether its end counts as completed. sawLeg records that the call appeared at all,
            // so a later ABSENT means it ended.
            var activeSince: Long? = null
            var sawLeg = false
            while (true) {
                val now = System.currentTimeMillis()
                val leg = snapshotNumber(number)
                // null means the main looper did not answer within 2 s. The pass is skipped
                // without any timeout check.
                if (leg == null) {
                    wakeup.await(40L)
                    continue
                }
                // DIALING stands for every Telecom state other than active, holding, disconnecting
                // and disconnected, so a ringing or connecting call also counts against the answer
                // deadline.
                when (leg.state) {
                    BridgePartyState.ACTIVE, BridgePartyState.HOLDING -> {
                        // The first active sighting is reported once and selects the speaker.
                        // Re-selection continues while now - activeSince <= 1,500: first active at
                        // t=5,000 keeps re-selecting on passes up to t=6,500 and stops after that.
                        if (activeSince == null) {
                            activeSince = now
                            BridgeCalls.setStatusText("Talking on the gateway speaker")
                            report("in_progress", "direct_active")
                            enableSpeaker()
                        } else if (now - activeSince <= 1_500L) {
                            // Keep re-selecting the speaker while the audio path settles.
                            enableSpeaker()
                        }
                        sawLeg = true
                    }
                    BridgePartyState.DIALING -> {
                        // Only a call that has not yet answered is timed out. Once active, the
                        // direct call has no time limit.
                        if (now > deadline) {
                            disconnectAll()
                            report("failed", "direct_answer_timeout")
                            return
                        }
                        sawLeg = true
                    }
                    BridgePartyState.DISCONNECTED -> {
                        finishDirect(report, activeSince != null)
                        return
                    }
                    // ABSENT after the leg was seen means the call has ended.
                    BridgePartyState.ABSENT -> {
                        if (sawLeg) {
                            finishDirect(report, activeSince != null)
                            return
                        }
                        // Before the call has ever been seen, ABSENT keeps waiting until the
                        // answer deadline.
                        if (now > deadline) {
                            disconnectAll()
                            report("failed", "direct_answer_timeout")
                            return
                        }
                    }
                }
                wakeup.await(40L)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Direct call failed ${call.id}: ${e.message}", e)
            disconnectAll()
            runCatching { report("failed", e.message ?: "direct_failed") }
        } finally {
            BridgeCalls.unlisten(wakeup::poke)
            BridgeCalls.setBridgeActive(false)
            bridgeBusy.set(false)
        }
    }

    /**
     * Result of a direct-call lookup: the first call whose handle matches the dialed number, or
     * null with ABSENT.
     */
    private data class NumberSnapshot(val call: Call?, val state: BridgePartyState)

    /**
     * Shared end of the direct path for both DISCONNECTED and ABSENT after the call was seen. It
     * reports but does not disconnect anything.
     */
    private fun finishDirect(report: (status: String, detail: String) -> Unit, answered: Boolean) {
        BridgeCalls.setStatusText("Call ended")
        // A call that ends before it was ever active was rejected or dropped, not completed.
        if (answered) report("completed", "direct_ended") else report("failed", "direct_not_answered")
    }

    /** Re-select the platform speaker on the main thread. */
    private fun enableSpeaker() {
        // The wait for the posted block is capped at 1 s. If the main looper is busy longer, the
        // loop moves on, and the speaker request still runs once the looper reaches it.
        val done = CountDownLatch(1)
        mainHandler.post {
            MiraBexInCallService.speaker()
            done.countDown()
        }
        done.await(1, TimeUnit.SECONDS)
    }

    /**
     * Runs readSnapshot inline when already on the main looper; otherwise it posts it and waits up
     * to 2 s. A timeout or a missing result yields both legs ABSENT with no Call objects instead
     * of an exception.
     */
    private fun snapshot(call: RemoteCall): PartySnapshot {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return readSnapshot(call)
        }
        val result = AtomicReference<PartySnapshot>()
        val done = CountDownLatch(1)
        mainHandler.post {
            result.set(readSnapshot(call))
            done.countDown()
        }
        if (!done.await(2, TimeUnit.SECONDS)) {
            return PartySnapshot(null, null, BridgePartyState.ABSENT, BridgePartyState.ABSENT)
        }
        return result.get() ?: PartySnapshot(
            null,
            null,
            BridgePartyState.ABSENT,
            BridgePartyState.ABSENT
        )
    }

    /**
     * Outbound order: first is the technician's call, second the customer's.
     */
    private fun readSnapshot(call: RemoteCall): PartySnapshot {
        val (tech, customer) = match(call)
        return PartySnapshot(tech, customer, partyState(tech), partyState(customer))
    }

    /**
     * Same main-looper hop as snapshot, but a timeout returns null instead of an ABSENT snapshot.
     * startDirect treats null as "skip this pass", while ABSENT after the call was seen ends the
     * call.
     */
    private fun snapshotNumber(number: String): NumberSnapshot? {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return readNumber(number)
        }
        val result = AtomicReference<NumberSnapshot>()
        val done = CountDownLatch(1)
        mainHandler.post {
            result.set(readNumber(number))
            done.countDown()
        }
        if (!done.await(2, TimeUnit.SECONDS)) {
            return null
        }
        return result.get()
    }

    private fun readNumber(number: String): NumberSnapshot {
        // Takes the first match in BridgeCalls.snapshot order; later calls with the same number
        // are ignored.
        val call = BridgeCalls.snapshot().firstOrNull { sameNumber(it.details?.handle, number) }
        return NumberSnapshot(call, partyState(call))
    }

    /**
     * Each call fills at most one role, with the technician checked first. A call matching both
     * numbers becomes the technician leg, and once a role is filled, later calls for it are
     * skipped.
     */
    private fun match(call: RemoteCall): Pair<Call?, Call?> {
        var tech: Call? = null; var customer: Call? = null
        for (c in BridgeCalls.snapshot()) {
            val h = c.details?.handle
            when {
                sameNumber(h, call.techNumber) && tech == null -> tech = c
                sameNumber(h, call.customerNumber) && customer == null -> customer = c
            }
        }
        return tech to customer
    }

    /**
     * first and second keep the matched Call objects for merge. The two states are derived from
     * those same objects during the same main-looper read.
     */
    private data class PartySnapshot(
        val first: Call?,
        val second: Call?,
        val firstState: BridgePartyState,
        val secondState: BridgePartyState
    )

    /**
     * Inbound counterpart of [match]/[partyState]: leg one is the customer,
     * leg two is matched by the technician's number.
     */
    private fun snapshotLegs(
        customerNumber: String,
        techNumber: String,
        inboundLeg: Boolean
    ): PartySnapshot {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return readLegs(customerNumber, techNumber, inboundLeg)
        }
        val result = AtomicReference<PartySnapshot>()
        val done = CountDownLatch(1)
        mainHandler.post {
            result.set(readLegs(customerNumber, techNumber, inboundLeg))
            done.countDown()
        }
        if (!done.await(2, TimeUnit.SECONDS)) {
            return PartySnapshot(null, null, BridgePartyState.ABSENT, BridgePartyState.ABSENT)
        }
        return result.get() ?: PartySnapshot(
            null,
            null,
            BridgePartyState.ABSENT,
            BridgePartyState.ABSENT
        )
    }

    private fun readLegs(
        customerNumber: String,
        techNumber: String,
        inboundLeg: Boolean
    ): PartySnapshot {
        var customer: Call? = null
        var tech: Call? = null
        for (call in BridgeCalls.snapshot()) {
            val handle = call.details?.handle
            when {
                // The technician branch is tried first, so a call matching the technician number
                // never becomes the customer leg while tech is unset. The customer branch then
                // takes the first call that matches the customer number or qualifies by the
                // inbound rules below.
                tech == null && techNumber.isNotBlank() && sameNumber(handle, techNumber) ->
                    tech = call
                customer == null && (
                    (customerNumber.isNotBlank() && sameNumber(handle, customerNumber)) ||
                        // An incoming call counts as the customer leg.
                        (inboundLeg && isIncoming(call)) ||
                        // Without a customer number, any call that is not the
                        // technician's counts as the customer leg.
                        (inboundLeg && customerNumber.isBlank() && !sameNumber(handle, techNumber))
                    ) -> customer = call
            }
        }
        return PartySnapshot(
            first = customer,
            second = tech,
            firstState = partyState(customer),
            secondState = partyState(tech)
        )
    }

    /** Does this call currently ring toward the device (network -> phone)? */
    private fun isIncoming(call: Call): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            /**
             * From Q on, the recorded direction is used, so an incoming call still counts after it
             * is answered. Before Q, only a call in STATE_RINGING counts.
             */
            call.details?.callDirection == Call.Details.DIRECTION_INCOMING
        else call.state == Call.STATE_RINGING

    /**
     * Answers a ringing call that matches the customer number or is incoming.
     * Without such a call, succeeds only if a matching call is already active
     * or on hold.
     */
    private fun answerIncoming(customerNumber: String): Boolean {
        // A blank customer number accepts any ringing call, and only the first ringing match is
        // answered. answered becomes true only if answer() did not throw. The flag is read after
        // at most 2 s, so a block that has not run by then yields false.
        val answered = AtomicBoolean(false)
        val done = CountDownLatch(1)
        mainHandler.post {
            val calls = BridgeCalls.snapshot()
            val ringing = calls.firstOrNull {
                it.state == Call.STATE_RINGING &&
                    (customerNumber.isBlank() ||
                        sameNumber(it.details?.handle, customerNumber) || isIncoming(it))
            }
            if (ringing != null) {
                runCatching {
                    ringing.answer(VideoProfile.STATE_AUDIO_ONLY)
                    answered.set(true)
                }.onFailure { Log.w(TAG, "answer: ${it.message}") }
            } else {
                // Already answered (active or on hold).
                answered.set(calls.any {
                    (it.state == Call.STATE_ACTIVE || it.state == Call.STATE_HOLDING) &&
                        (customerNumber.isBlank() ||
                            sameNumber(it.details?.handle, customerNumber) || isIncoming(it))
                })
            }
            done.countDown()
        }
        done.await(2, TimeUnit.SECONDS)
        return answered.get()
    }

    /**
     * DISCONNECTING already counts as DISCONNECTED, and every state not listed, such as ringing,
     * connecting or new, maps to DIALING.
     */
    private fun partyState(call: Call?): BridgePartyState = when (call?.state) {
        null -> BridgePartyState.ABSENT
        Call.STATE_ACTIVE -> BridgePartyState.ACTIVE
        Call.STATE_HOLDING -> BridgePartyState.HOLDING
        Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING -> BridgePartyState.DISCONNECTED
        else -> BridgePartyState.DIALING
    }

    /**
     * Either leg is enough. Off the main looper the method re-posts itself and reads the flag
     * after at most 2 s, which stays false if the post has not run.
     */
    private fun conferenced(first: Call?, second: Call?): Boolean {
        // Telecom changes parent and children on the main looper, so they are read there too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val seen = AtomicBoolean(false)
            val done = CountDownLatch(1)
            mainHandler.post {
                seen.set(conferenced(first, second))
                done.countDown()
            }
            done.await(2, TimeUnit.SECONDS)
            return seen.get()
        }
        return isConference(first) || isConference(second)
    }

    /**
     * Any one of three signals suffices: a parent call, child calls, or the conference property
     * bit.
     */
    private fun isConference(call: Call?): Boolean {
        if (call == null) return false
        if (call.parent != null) return true
        if (call.children.isNotEmpty()) return true
        val props = call.details.callProperties
        return props and Call.Details.PROPERTY_CONFERENCE != 0
    }

    /**
     * Needs both legs. It asks first to conference with second on the main looper and waits up to
     * 3 s for that post. It then polls conferenced every 40 ms for about 400 ms, plus one final
     * check; a conference appearing 120 ms after the request is caught by roughly the fourth poll.
     */
    private fun merge(first: Call?, second: Call?): Boolean {
        if (first == null) return false
        if (second == null) return false
        val done = CountDownLatch(1)
        mainHandler.post {
            runCatching { first.conference(second) }
                .onFailure { Log.w(TAG, "conference: ${it.message}") }
            done.countDown()
        }
        done.await(3, TimeUnit.SECONDS)
        // Wait briefly for the conference to show up and accept only an
        // observed conference, never the mere absence of an error.
        val settleBy = System.currentTimeMillis() + 400
        while (System.currentTimeMillis() < settleBy) {
            if (conferenced(first, second)) return true
            Thread.sleep(40L)
        }
        return conferenced(first, second)
    }

    /**
     * Disconnects every call BridgeCalls currently lists, not only this job's legs. Each
     * disconnect is guarded so one failure does not stop the rest, and the wait is bounded at 2 s.
     */
    private fun disconnectAll() {
        val done = CountDownLatch(1)
        mainHandler.post {
            BridgeCalls.snapshot().forEach { runCatching { it.disconnect() } }
            done.countDown()
        }
        done.await(2, TimeUnit.SECONDS)
    }

    /**
     * Builds a tel URI from the number as given. Without CALL_PHONE it returns false before
     * reaching Telecom. A found SIM account is pinned through EXTRA_PHONE_ACCOUNT_HANDLE;
     * otherwise the extras name no account. true only means placeCall returned without throwing,
     * not that the call connected.
     */
    private fun place(context: Context, number: String): Boolean {
        val uri = Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null)
        val hasPermission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasPermission) {
            Log.w(TAG, "CALL_PHONE missing")
            return false
        }
        val sim = gatewaySim(context)
        val extras = Bundle().apply {
            if (sim != null) putParcelable(
                TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                sim
            )
        }
        return try {
            val tm = context.getSystemService(TelecomManager::class.java) ?: return false
            tm.placeCall(uri, extras)
            Log.i(TAG, "placeCall sim=${sim != null} → $number")
            true
        } catch (e: Exception) {
            Log.w(TAG, "placeCall failed: ${e.message}")
            false
        }
    }

    /**
     * Returns null without READ_PHONE_STATE, when the list is empty, or on a SecurityException.
     * Otherwise it returns the first entry of callCapablePhoneAccounts, in the order Telecom
     * gives.
     */
    private fun gatewaySim(context: Context): PhoneAccountHandle? {
        val ready = ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
        if (!ready) return null
        return try {
            context.getSystemService(TelecomManager::class.java)
                ?.callCapablePhoneAccounts
                ?.firstOrNull()
        } catch (e: SecurityException) {
            Log.w(TAG, "SIM account unavailable: ${e.message}")
            null
        }
    }

    /**
     * Compare two phone numbers by their digits only. When both sides have at
     * least 8 digits, the trailing digits (up to 9) must agree; otherwise the
     * digit strings must be equal and non-empty.
     */
    private fun sameNumber(handle: Uri?, expected: String): Boolean {
        // Examples: "+11 222 333 4444" has 11 digits and "(222) 333-4444" has 10. min(9, 11, 10) =
        // 9, and both tails are "223334444", so they match. "123" against "0123" is below 8 digits
        // and fails the exact comparison. A null handle gives no digits and never matches.
        val actual = handle?.schemeSpecificPart.orEmpty().filter { it.isDigit() }
        val wanted = expected.filter { it.isDigit() }
        if (actual.length < 8 || wanted.length < 8) {
            return actual.isNotEmpty() && actual == wanted
        }
        val matchedDigits = minOf(9, actual.length, wanted.length)
        return actual.takeLast(matchedDigits) == wanted.takeLast(matchedDigits)
    }
}
