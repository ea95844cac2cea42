/*
 * Feeds BridgePlan pairs of leg states after setting its flags, and checks the "kind detail"
 * decision for each pair. The plan keeps state between observe calls, so the same pair can give
 * different decisions depending on what came before.
 */
package app.mirabex.gateway

import app.mirabex.gateway.BridgePartyState.ABSENT
import app.mirabex.gateway.BridgePartyState.ACTIVE
import app.mirabex.gateway.BridgePartyState.DIALING
import app.mirabex.gateway.BridgePartyState.DISCONNECTED
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bridge's rules that CallsTest's calls don't reach: how a bridge ends besides the happy path. */
@RunWith(RobolectricTestRunner::class)
class BridgePlanTest {
    /**
     * Joins the decision's kind and detail into one string so each step is asserted with a single
     * literal.
     */
    private fun BridgePlan.next(first: BridgePartyState, second: BridgePartyState) =
        observe(first, second).let { "${it.kind} ${it.detail}" }

    @Test
    fun legTwoEndingOrAFailedAnsweredMergeFailsButAJoinedCallLastsWhileOneLegIsUp() {
        val plan = BridgePlan().apply { markSecondPlaced() }
        // Leg two has been placed but has not yet been seen, so the plan waits.
        assertEquals("WAIT leg2_waiting", plan.next(ACTIVE, ABSENT))
        assertEquals("MERGE leg2_ringing_merge", plan.next(ACTIVE, DIALING))
        // The same ACTIVE/ABSENT pair that waited two steps ago now fails, because leg two was
        // seen dialing and has gone.
        assertEquals("FAIL leg2_ended", plan.next(ACTIVE, ABSENT))

        val answered = BridgePlan().apply { markSecondPlaced(); markAnsweredMergeTried() }
        // Both legs are active, but the answered merge was already tried and never joined them, so
        // the bridge fails.
        assertEquals("FAIL merge_failed", answered.next(ACTIVE, ACTIVE))

        val joined = BridgePlan().apply { markSecondPlaced(); markMerged() }
        // Once merged, one leg being up is enough to keep waiting. The bridge finishes only when
        // neither leg is active.
        assertEquals("WAIT conferenced", joined.next(DISCONNECTED, ACTIVE))
        assertEquals("FINISH bridge_ended", joined.next(ABSENT, DISCONNECTED))
    }
}
