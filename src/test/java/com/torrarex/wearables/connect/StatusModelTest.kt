/*
 * These tests exercise StatusModel's functions from a fixed clock. evaluate turns a HealthInputs
 * snapshot into a report with a health level, its issues and stall timing. notificationPlan
 * compares the previous NotifyState with that report and returns a plan, or null when nothing
 * should be shown. nextNotifyState and markEpisodeElevated carry the notify state from one
 * evaluation to the next, so the tests chain them the way a caller would. Because every time is an
 * offset from `now`, each expected value is exact.
 */
package com.torrarex.wearables.connect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StatusModelTest {
    /**
     * Every test measures from this fixed instant, so elapsed times and since-times can be
     * compared to the millisecond.
     */
    private val now = 1_800_000_000_000L
    private val hour = 3_600_000L
    private val day = 24 * hour

    private fun report(inputs: HealthInputs) = StatusModel.evaluate(inputs)
    /**
     * Only the last successful run is set, `ms` before now, so the result depends on staleness
     * alone.
     */
    private fun staleFor(ms: Long) = report(HealthInputs(nowMs = now, lastSuccessfulRunAtMs = now - ms))

    @Test
    fun stallWindowsHaveInclusiveUpperEdges() {
        // The upper edges are inclusive. Exactly 36 hours stale is still HEALTHY, and one more
        // millisecond is DEGRADED. Likewise, exactly 7 days is DEGRADED and 7 days plus 1 ms is
        // BROKEN.
        assertEquals(SyncHealth.HEALTHY, staleFor(36 * hour).health)
        val degraded = staleFor(36 * hour + 1)
        assertEquals(SyncHealth.DEGRADED, degraded.health)
        assertEquals(listOf(HealthIssue.STALLED_SYNC), degraded.issues)
        // The elapsed stall is the full staleness (36 h + 1 ms), and stalledSinceMs is now minus
        // that elapsed time.
        assertEquals(36 * hour + 1, degraded.stalledElapsedMs)
        assertEquals(now - 36 * hour - 1, degraded.stalledSinceMs)
        assertEquals(SyncHealth.DEGRADED, staleFor(7 * day).health)
        assertEquals(SyncHealth.BROKEN, staleFor(7 * day + 1).health)
    }

    @Test
    fun neverSucceededIsStalledAndMeasuredFromTheLastScheduledRun() {
        // With no success and no scheduled run the result is STALLED. With a run scheduled 2 days
        // ago, the stall is timed from that run instead: 2 days falls in the 36 h to 7 day window,
        // so DEGRADED.
        assertEquals(SyncHealth.STALLED, report(HealthInputs(nowMs = now)).health)
        val r = report(HealthInputs(nowMs = now, lastScheduledAtMs = now - 2 * day))
        assertEquals(SyncHealth.DEGRADED, r.health)
        assertEquals(now - 2 * day, r.stalledSinceMs)
    }

    @Test
    fun syncingNowHidesTheStallAndTheCrashMarker() {
        // Eight days stale would be BROKEN on its own (see the 7-day edge above). While a sync is
        // running, that stall and the crash flag are both suppressed.
        val r = report(
            HealthInputs(nowMs = now, lastSuccessfulRunAtMs = now - 8 * day, lastRunEndedUnexpectedly = true, syncingNow = true)
        )
        assertEquals(SyncHealth.HEALTHY, r.health)
        assertNull(r.stalledElapsedMs)
        assertFalse(r.crashMarker)
    }

    @Test
    fun hardIssuesBreakAndSoftIssuesDegrade() {
        // One hour stale is healthy by itself, so each copy below isolates exactly one issue.
        val base = HealthInputs(nowMs = now, lastSuccessfulRunAtMs = now - hour)
        val crashed = report(base.copy(lastRunEndedUnexpectedly = true))
        assertEquals(SyncHealth.BROKEN, crashed.health)
        assertTrue(crashed.crashMarker)
        assertEquals(listOf(HealthIssue.CRASH_MARKER), crashed.issues)
        // Each of these inputs is enough on its own to make the result BROKEN.
        for (broken in listOf(
            base.copy(deniedTypes = listOf("steps")), base.copy(healthConnectMissing = true),
            base.copy(sessionExpired = true), base.copy(quotaError = true),
        )) assertEquals(SyncHealth.BROKEN, report(broken).health)
        // Three dropped records give DEGRADED, and DROPPED_RECORDS is the only issue listed.
        val dropped = report(base.copy(lastSyncDroppedRecords = 3))
        assertEquals(SyncHealth.DEGRADED, dropped.health)
        assertEquals(listOf(HealthIssue.DROPPED_RECORDS), dropped.issues)
        assertEquals(SyncHealth.DEGRADED, report(base.copy(quarantinedTypeIds = listOf("sleep"))).health)
    }

    @Test
    fun serverUnreachableBreaksAtSixWholeHours() {
        val base = HealthInputs(nowMs = now, lastSuccessfulRunAtMs = now - hour)
        // 6 h minus 1 ms counts as 5 whole hours, which is DEGRADED; exactly 6 h is BROKEN. An
        // unreachable server with no since-time is only DEGRADED.
        val short = report(base.copy(serverUnreachableSinceMs = now - 6 * hour + 1))
        assertEquals(SyncHealth.DEGRADED, short.health)
        assertEquals(5L, short.serverUnreachableHours)
        assertEquals(SyncHealth.BROKEN, report(base.copy(serverUnreachableSinceMs = now - 6 * hour)).health)
        assertEquals(SyncHealth.DEGRADED, report(base.copy(serverReachable = false)).health)
    }

    @Test
    fun notificationPlanFollowsTransitions() {
        val healthy = NotifyState(SyncHealth.HEALTHY)
        val degraded = staleFor(2 * day)
        val dropped = report(HealthInputs(nowMs = now, lastSuccessfulRunAtMs = now, lastSyncDroppedRecords = 3))
        val broken = report(HealthInputs(nowMs = now, lastSuccessfulRunAtMs = now, deniedTypes = listOf("sleep")))

        // With no previous state, a degraded or healthy report plans nothing, while a broken one
        // plans BROKEN and carries the denied types along.
        assertNull(StatusModel.notificationPlan(null, degraded, now))
        assertNull(StatusModel.notificationPlan(null, staleFor(hour), now))
        val first = StatusModel.notificationPlan(null, broken, now)!!
        assertEquals(NotificationKind.BROKEN, first.kind)
        assertEquals(listOf("sleep"), first.deniedTypes)
        val droppedPlan = StatusModel.notificationPlan(healthy, dropped, now)!!
        assertEquals(NotificationKind.DEGRADED, droppedPlan.kind)
        // The dropped count becomes the plan's detail argument as text.
        assertEquals("3", droppedPlan.detailArg)
        // Staying at the same level plans nothing; rising from DEGRADED to BROKEN plans a
        // notification again.
        assertNull(StatusModel.notificationPlan(NotifyState(SyncHealth.DEGRADED), degraded, now))
        assertEquals(NotificationKind.BROKEN, StatusModel.notificationPlan(NotifyState(SyncHealth.DEGRADED), broken, now)!!.kind)
    }

    @Test
    fun aBrokenEpisodeIsElevatedOnceAfterSevenDays() {
        val broken = report(HealthInputs(nowMs = now, lastSuccessfulRunAtMs = now, quotaError = true))
        // The broken episode's start is the time passed in, so it is set here to exactly 7 days
        // before now.
        val start = StatusModel.nextNotifyState(NotifyState(SyncHealth.HEALTHY), broken, now - 7 * day)
        assertEquals(now - 7 * day, start.brokenSinceMs)
        // One millisecond before the 7-day mark nothing is planned. At the mark, with
        // brokenSinceMs kept unchanged, the plan is BROKEN_ELEVATION.
        assertNull(StatusModel.notificationPlan(start, broken, now - 1))
        val kept = StatusModel.nextNotifyState(start, broken, now)
        assertEquals(start.brokenSinceMs, kept.brokenSinceMs)
        assertEquals(NotificationKind.BROKEN_ELEVATION, StatusModel.notificationPlan(kept, broken, now)!!.kind)
        // Once the episode is marked elevated it is not elevated again, and a further broken
        // report leaves the state unchanged.
        val elevated = StatusModel.markEpisodeElevated(kept)
        assertNull(StatusModel.notificationPlan(elevated, broken, now + day))
        assertEquals(elevated, StatusModel.nextNotifyState(elevated, broken, now + day))
        // A healthy report resets the state to plain HEALTHY, dropping the episode start and the
        // elevated mark.
        val recovered = StatusModel.nextNotifyState(elevated, staleFor(hour), now + day)
        assertEquals(NotifyState(SyncHealth.HEALTHY), recovered)
    }

    @Test
    fun visibilityRules() {
        // The provider choice needs both availability and the toggle. Revoked copy loses to a
        // partial-permissions diagnosis but wins over no data. A partial diagnosis with an empty
        // denied list counts as stale.
        assertTrue(StatusModel.showProviderChoice(samsungAvailable = true, toggleEnabled = true))
        assertFalse(StatusModel.showProviderChoice(samsungAvailable = true, toggleEnabled = false))
        assertTrue(StatusModel.samsungUnavailableHintVisible(samsungDirectEnabled = true, samsungAvailable = false))
        assertFalse(StatusModel.revokedCopyWins(true, DataDiagnosis.PERMISSIONS_PARTIAL))
        assertTrue(StatusModel.revokedCopyWins(true, DataDiagnosis.NO_DATA_ON_PHONE))
        assertTrue(StatusModel.partialDiagnosisStale(DataDiagnosis.PERMISSIONS_PARTIAL, emptyList()))
    }
}
