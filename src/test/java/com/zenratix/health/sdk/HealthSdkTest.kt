package com.zenratix.health.sdk

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.torrarex.wearables.connect.InvitationCodeApi
import com.torrarex.wearables.connect.OwSdkSession
import com.torrarex.wearables.connect.OwSession
import com.torrarex.wearables.connect.RedeemOutcome
import com.torrarex.wearables.connect.SyncProgress
import com.zenratix.health.sdk.SyncTestHost.idleUntil
import com.zenratix.health.sdk.SyncTestHost.steps
import com.zenratix.health.sdk.SyncTestHost.weight
import com.zenratix.health.sdk.SyncTestHost.write
import com.samsung.android.sdk.health.data.SamsungHealthApp
import com.zenratix.health.sdk.SyncTestHost.T0
import healthconnect.HealthConnectStandIn
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.WearablesServer

@RunWith(RobolectricTestRunner::class)
class HealthSdkTest {
    private val server = WearablesServer(processDelayMs = 0).start()
    private val sdk = OwSdkSession(SyncTestHost.app)
    private val allTypes = listOf("steps", "bodyMass", "heartRate", "sleep")
    private lateinit var session: OwSession

    @Before
    fun connect() {
        SyncTestHost.freshWorkManager()
        // If the redeem returns anything other than Success, the cast throws and the setup fails.
        session = (runBlocking { InvitationCodeApi().redeem(server.url, server.newCode()) } as RedeemOutcome.Success).session
        runBlocking { sdk.seed(session) }
        assertTrue(sdk.selectProvider("google"))
    }

    @After
    fun stop() = server.close()

    /** Asks for [allTypes]; the host answers Health Connect's screen with [grant] (Samsung has none here). */
    private fun authorize(grant: ((Set<String>) -> Set<String>)? = { it }): Boolean {
        // The permission request is launched from a real activity. With `grant` null, nothing
        // answers Health Connect's screen. The first wait retries until the request has been
        // started, because answering before then throws.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        sdk.setActivity(activity)
        var granted: Boolean? = null
        activity.lifecycleScope.launch { granted = sdk.requestAuthorization(allTypes) }
        if (grant != null) idleUntil { runCatching { HealthConnectStandIn.answerPermissionRequest(activity, grant) }.isSuccess }
        idleUntil { granted != null }
        return granted!!
    }

    /** Arms a run the way [arm] does and waits until no run is going and the status is [ended]. */
    private fun run(ended: (SyncProgress) -> Boolean = { it.initialExportDone || it.hasResumableSession }, arm: () -> Unit) {
        // The run is armed first, then the wait lasts until no sync is going and `ended` holds. By
        // default that is a finished initial export or a session left to resume.
        arm()
        idleUntil { sdk.syncStatus().let { !it.isSyncing && ended(it) } }
    }

    /** The types of the records the server kept, once it has processed what it was sent. */
    private fun assertServerTypes(expected: List<String>) {
        // A quiet wait of up to 5 s comes first, so that if it times out the assertion reports the
        // actual list.
        runCatching { idleUntil(5_000) { serverTypesInOrder() == expected } }
        assertEquals(expected, serverTypesInOrder())
    }

    /**
     * The string form of each record's type is stripped of surrounding quotes before comparison.
     */
    private fun serverTypesInOrder() = server.records(session.userId).map { it["type"].toString().trim('"') }

    @Test
    fun laterRunsSendOnlyWhatIsNewerUntilTheAnchorsAreReset() {
        // The first run, after resetAnchors, sends the three steps. The periodic run that follows
        // sends only the newer steps and weight, 2 records. syncNow then reports 5 sent, while the
        // server still holds exactly five records.
        write(steps(0, 1, 2))
        authorize()
        runBlocking { sdk.startBackgroundSync() }
        run { sdk.resetAnchors() }
        write(steps(3) + weight(4))
        run({ it.sentCount == 2L }) { SyncTestHost.runPeriodicWork() }
        assertEquals(listOf("steps", "bodyMass"), serverTypesInOrder().takeLast(2))
        run { runBlocking { sdk.syncNow() } }
        assertEquals(5L, sdk.syncStatus().sentCount)
        assertServerTypes(listOf("steps", "steps", "steps", "steps", "bodyMass"))
    }

    @Test
    fun aRejectedTokenIsRefreshedAndAnOutageLeavesARunToResume() {
        write(steps(0) + weight(1))
        authorize()
        // A run cancelled as it reads (WorkManager stopping it) ends there and stays to resume.
        runBlocking { launch(start = CoroutineStart.ATOMIC) { ZenraTixHealthSDK.getInstance().syncManager.run() }.cancel() }
        assertTrue(sdk.syncStatus().hasResumableSession)
        // With tokens revoked, the steps still arrive, so the run gets new tokens. Stopping after
        // one upload leaves a resumable session with 1 completed type. After a restart, syncNow
        // resumes it and sends bodyMass, and the session ends.
        server.revokeAccessTokens()
        server.stopAfterUploads(1)
        run { sdk.resetAnchors() }
        val stopped = sdk.syncStatus()
        assertTrue(stopped.hasResumableSession)
        assertEquals(1, stopped.completedTypes)
        assertServerTypes(listOf("steps"))
        server.start()
        run({ !it.hasResumableSession }) { runBlocking { sdk.syncNow() } }
        assertServerTypes(listOf("steps", "bodyMass"))
        assertEquals(2L, sdk.syncStatus().sentCount)
        assertFalse(sdk.syncStatus().hasResumableSession)
    }

    @Test
    fun samsungWithDeveloperModeOnUploadsItsPoints() {
        // Availability is memoised, so it is invalidated after installing the app. Authorization
        // fails until Developer mode is on. The body-composition weight arrives as bodyMass, after
        // steps, whose first value is 420.0.
        SamsungHealthApp.installed = true
        SamsungHealthApp.put("steps", T0, T0 + 60_000, mapOf("count" to 420.0), "com.sec.android.app.shealth", "watch")
        SamsungHealthApp.put("BODY_COMPOSITION", T0, T0, mapOf("weight" to 71.5), "com.sec.android.app.shealth", "scale")
        sdk.invalidateSamsungAvailability()
        assertEquals(listOf("google", "samsung"), sdk.availableProviders().map { it.id })
        assertTrue(sdk.selectProvider("samsung"))
        assertFalse(authorize(grant = null))
        SamsungHealthApp.developerMode = true
        assertTrue(authorize(grant = null))
        run { sdk.resetAnchors() }
        assertServerTypes(listOf("steps", "bodyMass"))
        assertEquals("420.0", server.records(session.userId)[0]["value"].toString())
    }
}
