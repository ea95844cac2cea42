package app.mirabex.gateway

/** How one leg of a bridge looks to CallBridge right now. */
enum class BridgePartyState { ABSENT, DIALING, ACTIVE, HOLDING, DISCONNECTED }

enum class BridgeActionKind { WAIT, PLACE_SECOND, MERGE, FINISH, FAIL }

/** The next step for CallBridge; detail goes into its reports and tells the merge kinds apart. */
data class BridgeAction(val kind: BridgeActionKind, val detail: String)

/**
 * The bridge's state machine. CallBridge observes both legs each poll, does what the answer says
 * and records it through the mark functions: leg two is placed once leg one is up, the legs are
 * merged while leg two rings and again once it answers (each kind tried once), and the job ends
 * when a leg drops before the merge or when the joined call is over.
 */
class BridgePlan {
    private var secondPlaced = false
    private var merged = false
    private var alertingMergeTried = false
    private var answeredMergeTried = false
    // A leg only counts as ended by being ABSENT once it was listed, since a freshly placed call
    // takes a moment to show up.
    private var firstSeen = false
    private var secondSeen = false

    fun observe(first: BridgePartyState, second: BridgePartyState): BridgeAction {
        if (first != BridgePartyState.ABSENT) firstSeen = true
        if (second != BridgePartyState.ABSENT) secondSeen = true

        if (merged) {
            // The joined call is up while either leg still is; it is over once both have gone.
            return if (up(first) || up(second)) BridgeAction(BridgeActionKind.WAIT, "conferenced")
            else BridgeAction(BridgeActionKind.FINISH, "bridge_ended")
        }
        if (ended(first, firstSeen)) return BridgeAction(BridgeActionKind.FAIL, "leg1_ended")
        if (!secondPlaced) {
            return if (connected(first)) BridgeAction(BridgeActionKind.PLACE_SECOND, "leg1_answered")
            else BridgeAction(BridgeActionKind.WAIT, "leg1_waiting")
        }
        if (ended(second, secondSeen)) return BridgeAction(BridgeActionKind.FAIL, "leg2_ended")
        return when {
            // An answered merge that failed leaves nothing else to try.
            answeredMergeTried -> BridgeAction(BridgeActionKind.FAIL, "merge_failed")
            connected(second) -> BridgeAction(BridgeActionKind.MERGE, "leg2_answered_merge")
            second == BridgePartyState.DIALING && !alertingMergeTried ->
                BridgeAction(BridgeActionKind.MERGE, "leg2_ringing_merge")
            second == BridgePartyState.DIALING -> BridgeAction(BridgeActionKind.WAIT, "leg2_ringing")
            else -> BridgeAction(BridgeActionKind.WAIT, "leg2_waiting")
        }
    }

    fun markSecondPlaced() {
        secondPlaced = true
    }

    fun markMerged() {
        merged = true
    }

    fun markAlertingMergeTried() {
        alertingMergeTried = true
    }

    fun markAnsweredMergeTried() {
        answeredMergeTried = true
    }

    private fun connected(state: BridgePartyState) =
        state == BridgePartyState.ACTIVE || state == BridgePartyState.HOLDING

    private fun up(state: BridgePartyState) =
        connected(state) || state == BridgePartyState.DIALING

    private fun ended(state: BridgePartyState, seen: Boolean) =
        state == BridgePartyState.DISCONNECTED || (state == BridgePartyState.ABSENT && seen)
}
