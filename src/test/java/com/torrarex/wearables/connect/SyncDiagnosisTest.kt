/*
 * These tests cover how SyncDiagnosis.diagnose chooses one diagnosis by precedence, how
 * perTypeStatuses assigns a phase to each type in a run, and the retained counts kept between
 * runs.
 */
package com.torrarex.wearables.connect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SyncDiagnosisTest {
    @Test
    fun diagnosisPrecedence() {
        // A server error wins over denied types. Denied types give a partial-permissions
        // diagnosis. With records sent and nothing denied there is no diagnosis. With nothing
        // sent, 120 earlier records mean ALREADY_SYNCED and none mean NO_DATA_ON_PHONE.
        assertEquals(DataDiagnosis.SERVER_ERROR, SyncDiagnosis.diagnose(true, listOf("steps"), 10))
        assertEquals(DataDiagnosis.PERMISSIONS_PARTIAL, SyncDiagnosis.diagnose(false, listOf("steps"), 10))
        assertNull(SyncDiagnosis.diagnose(false, emptyList(), 10))
        assertEquals(DataDiagnosis.ALREADY_SYNCED, SyncDiagnosis.diagnose(false, emptyList(), 0, 120))
        assertEquals(DataDiagnosis.NO_DATA_ON_PHONE, SyncDiagnosis.diagnose(false, emptyList(), 0, 0))
    }

    @Test
    fun perTypePhases() {
        // With 2 types complete and a run going, "a" shows DENIED even though it falls among the
        // completed ones; "b" is done, "c" is in progress and "d" is pending. With no run going,
        // the next type is PENDING.
        val phases = SyncDiagnosis.perTypeStatuses(listOf("a", "b", "c", "d"), 2, true, listOf("a"))
            .map { it.phase }
        assertEquals(
            listOf(SyncTypePhase.DENIED, SyncTypePhase.DONE, SyncTypePhase.IN_PROGRESS, SyncTypePhase.PENDING),
            phases,
        )
        assertEquals(
            SyncTypePhase.PENDING,
            SyncDiagnosis.perTypeStatuses(listOf("a", "b"), 1, false)[1].phase,
        )
    }

    @Test
    fun retainedCountsNeverGoBack() {
        // The results keep the higher earlier figure: a new 0 keeps 120, and from 3, 7 and 5 the
        // result is 7.
        assertEquals(120L, SyncDiagnosis.retainedRecordCount(0, 120))
        assertEquals(7, SyncDiagnosis.retainedCompletedCount(3, 7, 5))
    }
}
