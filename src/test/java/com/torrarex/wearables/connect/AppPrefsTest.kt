/*
 * Exercises AppPrefs on Robolectric's application context, which is fresh for each test. Some
 * tests write into or inspect the tg_wearables_app_state shared preferences file directly, either
 * to plant a value AppPrefs must tolerate or to confirm that nothing is left.
 */
package com.torrarex.wearables.connect

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(context)

    @Test
    fun countersIgnoreNonPositiveValues() {
        prefs.addTotalRecordsUploaded(10)
        prefs.addTotalRecordsUploaded(-3)
        prefs.addTotalRecordsUploaded(5)
        // The -3 add is ignored: 10 + 5 = 15.
        assertEquals(15L, prefs.totalRecordsUploaded)
        prefs.lastCompletedTypes = 4
        prefs.lastCompletedTypes = 0
        // Writing 0 left the earlier 4 in place.
        assertEquals(4, prefs.lastCompletedTypes)
        prefs.setLastSyncAt(0)
        // A sync time of 0 reads back as absent.
        assertNull(prefs.lastSyncAtEpochMs)
    }

    @Test
    fun notifyStateRoundTripsAndAnUnknownHealthNameReadsAsNull() {
        prefs.setNotifyState(NotifyState(SyncHealth.BROKEN, 5L, 5L))
        // A fresh AppPrefs instance reads the same state, so it was stored and not only kept in
        // memory.
        assertEquals(NotifyState(SyncHealth.BROKEN, 5L, 5L), AppPrefs(context).notifyState)
        context.getSharedPreferences("tg_wearables_app_state", Context.MODE_PRIVATE).edit()
            .putString("notify_health", "GONE").commit()
        // The unknown health name reads as null while both numbers survive.
        assertEquals(NotifyState(null, 5L, 5L), prefs.notifyState)
        prefs.setNotifyState(null)
        assertEquals(NotifyState(), prefs.notifyState)
    }

    @Test
    fun pendingBatchIdsSkipBlanks() {
        prefs.pendingBatchIds = listOf("b1", " ", "b2")
        // The blank entry is dropped and the order of the others is kept.
        assertEquals(listOf("b1", "b2"), prefs.pendingBatchIds)
        prefs.clearPendingBatchIds()
        assertTrue(prefs.pendingBatchIds.isEmpty())
    }

    @Test
    fun outcomeAndQuotaFlagAreClearedTogether() {
        prefs.setLastOutcome(RunOutcome(3, 1, 2, 1, 77L))
        prefs.outcomeQuotaHit = true
        assertEquals(RunOutcome(3, 1, 2, 1, 77L), prefs.lastOutcome)
        // The third value, 2, is the dropped count.
        assertEquals(2L, prefs.lastOutcomeDropped)
        prefs.clearOutcome()
        assertNull(prefs.lastOutcome)
        assertFalse(prefs.outcomeQuotaHit)
        // clearOutcome also clears the quota flag and resets the dropped count to 0.
        assertEquals(0L, prefs.lastOutcomeDropped)
    }

    @Test
    fun clearAllWipesEverything() {
        prefs.samsungDirectEnabled = true
        prefs.durableWriteOrThrow { writeProvider("samsung") }
        prefs.clearAll()
        assertFalse(prefs.samsungDirectEnabled)
        // clearAll removes everything, including the provider written through durableWriteOrThrow.
        assertTrue(context.getSharedPreferences("tg_wearables_app_state", Context.MODE_PRIVATE).all.isEmpty())
    }
}
