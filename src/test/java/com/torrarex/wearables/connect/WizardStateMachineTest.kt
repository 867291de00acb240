/*
 * These tests feed sequences of events to WizardStateMachine.reduce and check the WizardState that
 * results. The flow runs connect, redeem, provider, permissions, syncing and done, with settings
 * reachable from done. The reducer takes a state and an event and returns the next state, so a
 * helper folds events from a starting state to build each scenario. The shared `granted` state
 * sits at the permissions step, with the session and the google provider already chosen.
 */
package com.torrarex.wearables.connect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WizardStateMachineTest {
    private val session = OwSession("http://127.0.0.1:1", "u1", "access", "refresh")

    /**
     * Events are applied left to right, starting from `from`, which defaults to a fresh wizard.
     */
    private fun reduce(vararg events: WizardEvent, from: WizardState = WizardState()) =
        events.fold(from) { s, e -> WizardStateMachine.reduce(s, e) }

    private val granted = reduce(
        WizardEvent.Connect("h", "c"), WizardEvent.RedeemSucceeded(session),
        WizardEvent.SelectProvider("google"),
    )

    @Test
    fun connectThenRedeemFailureReturnsToConnectWithTheError() {
        // Connect moves to REDEEMING. A failed redeem returns to CONNECT holding the error and no
        // session.
        val redeeming = reduce(WizardEvent.Connect("h", "c"))
        assertEquals(WizardStep.REDEEMING, redeeming.step)
        val failed = reduce(WizardEvent.RedeemFailed(InvitationError.UnreachableHost), from = redeeming)
        assertEquals(WizardStep.CONNECT, failed.step)
        assertEquals(InvitationError.UnreachableHost, failed.error)
        assertNull(failed.session)
    }

    @Test
    fun redeemAndProviderChoiceLeadToPermissionsWithTheSession() {
        val provider = reduce(WizardEvent.Connect("h", "c"), WizardEvent.RedeemSucceeded(session))
        assertEquals(WizardStep.PROVIDER, provider.step)
        val perms = reduce(WizardEvent.SelectProvider("samsung"), from = provider)
        assertEquals(WizardStep.PERMISSIONS, perms.step)
        assertEquals("samsung", perms.provider)
        assertEquals(session, perms.session)
        // Back from permissions keeps the session; back from the provider step starts over.
        val back = reduce(WizardEvent.BackToConnect, from = perms)
        assertEquals(WizardStep.PROVIDER, back.step)
        assertEquals(session, back.session)
        // A second BackToConnect, this time from the provider step, clears everything back to a
        // fresh state.
        assertEquals(WizardState(), reduce(WizardEvent.BackToConnect, from = back))
    }

    @Test
    fun firstBatchDoneEndsOnDoneWithTotalsAndDiagnosis() {
        val syncing = reduce(WizardEvent.PermissionsGranted(session), from = granted)
        assertEquals(WizardStep.SYNCING, syncing.step)
        // The total is the prior 1200 plus the run's 300, which gives 1500; sentCount's 250 is not
        // used. With the initial export done, completed types becomes the full run's 10, not 4 or
        // 2. The last sync time comes from the last commit. Since records were sent, there is no
        // diagnosis.
        val done = reduce(
            WizardEvent.SyncFirstBatchDone(
                SyncProgress(sentCount = 250, runSentCount = 300, completedTypes = 4, initialExportDone = true,
                    lastCommitAtEpochMs = 42L),
                priorTotalRecordsUploaded = 1200, priorCompletedTypes = 2, fullRunTypeCount = 10,
            ),
            from = syncing,
        )
        assertEquals(WizardStep.DONE, done.step)
        assertEquals(1500L, done.totalRecordsUploaded)
        assertEquals(10, done.lastCompletedTypes)
        assertEquals(42L, done.lastSyncAtEpochMs)
        assertNull(done.diagnosis)

        // Nothing sent while 120 records were already uploaded gives ALREADY_SYNCED.
        val empty = reduce(WizardEvent.SyncFirstBatchDone(SyncProgress(initialExportDone = true), 120), from = syncing)
        assertEquals(DataDiagnosis.ALREADY_SYNCED, empty.diagnosis)
    }

    @Test
    fun partialGrantKeepsTheDeniedTypesIntoTheDiagnosis() {
        // A partial denial stays on the permissions step. Syncing with what was granted carries
        // the denied types through, so the finished run is PERMISSIONS_PARTIAL even though 5
        // records were sent.
        val denied = reduce(WizardEvent.PermissionsDenied(false, listOf("sleep")), from = granted)
        assertEquals(WizardStep.PERMISSIONS, denied.step)
        assertTrue(denied.permissionDenied)
        val syncing = reduce(WizardEvent.SyncWithGranted(session), from = denied)
        assertEquals(listOf("sleep"), syncing.deniedTypes)
        val done = reduce(WizardEvent.SyncFirstBatchDone(SyncProgress(sentCount = 5, initialExportDone = true)), from = syncing)
        assertEquals(DataDiagnosis.PERMISSIONS_PARTIAL, done.diagnosis)
    }

    @Test
    fun failuresAndSamsungEndOnTheirStates() {
        // A failed sync ends on DONE with SERVER_ERROR. Samsung developer mode being off also ends
        // on DONE with its flag set; choosing google afterwards clears the flag and goes to
        // PERMISSIONS.
        val failed = reduce(WizardEvent.PermissionsGranted(session), WizardEvent.SyncFailed, from = granted)
        assertEquals(WizardStep.DONE, failed.step)
        assertEquals(DataDiagnosis.SERVER_ERROR, failed.diagnosis)
        val devOff = reduce(WizardEvent.SamsungDevModeOff, from = granted)
        assertEquals(WizardStep.DONE, devOff.step)
        assertTrue(devOff.samsungDevModeOff)
        val useHc = reduce(WizardEvent.SelectProvider("google"), from = devOff)
        assertEquals(WizardStep.PERMISSIONS, useHc.step)
        assertEquals(false, useHc.samsungDevModeOff)
        assertTrue(reduce(WizardEvent.PermissionsUnavailable, from = granted).noHealthConnect)
    }

    @Test
    fun settingsSyncNowAndDisconnect() {
        // SyncFailed ends on DONE even from the permissions step. A provider change inside
        // settings stays in settings, and closing settings returns to DONE.
        val done = reduce(WizardEvent.SyncFailed, from = granted)
        val settings = reduce(WizardEvent.OpenSettings, from = done)
        assertEquals(WizardStep.SETTINGS, settings.step)
        val switched = reduce(WizardEvent.ProviderChanged("samsung"), from = settings)
        assertEquals(WizardStep.SETTINGS, switched.step)
        assertEquals("samsung", switched.provider)
        assertEquals(WizardStep.DONE, reduce(WizardEvent.CloseSettings, from = switched).step)
        // SyncNow from DONE restarts syncing and clears the old diagnosis; Disconnect resets to a
        // fresh wizard.
        val again = reduce(WizardEvent.SyncNow, from = done)
        assertEquals(WizardStep.SYNCING, again.step)
        assertNull(again.diagnosis)
        assertEquals(WizardState(), reduce(WizardEvent.Disconnect, from = settings))
    }
}
