/*
 * Drives MainActivity end to end under Robolectric through AppDriver, against a local
 * WearablesServer that each test instance starts with no processing delay and that stop closes.
 * Each test first sets up what the app finds at launch, such as Health Connect presence, Samsung
 * flags, a stored session, records or a recorded crash. It then taps through the wizard and
 * answers grant requests, and checks the screen texts, the wizard step and what AppPrefs and
 * OwSdkSession stored.
 */
package com.torrarex.wearables

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.samsung.android.sdk.health.data.SamsungHealthApp
import com.torrarex.wearables.connect.AppPrefs
import com.torrarex.wearables.connect.InvitationCodeApi
import com.torrarex.wearables.connect.OwSdkSession
import com.torrarex.wearables.connect.RedeemOutcome
import com.torrarex.wearables.connect.WizardStep
import com.zenratix.health.sdk.SyncTestHost.app
import com.zenratix.health.sdk.SyncTestHost.steps
import com.zenratix.health.sdk.SyncTestHost.weight
import com.zenratix.health.sdk.SyncTestHost.write
import healthconnect.HealthConnectStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.WearablesServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = WearablesServer(processDelayMs = 0).start()
    /**
     * Built on the same application context as the activity, so tests read back what the app
     * stored.
     */
    private val prefs = AppPrefs(app)

    @After
    fun stop() = server.close()

    @Test
    fun connectErrorsThenTheNoHealthConnectState() {
        // With Health Connect absent, the permissions button ends in the noHealthConnect state.
        HealthConnectStandIn.remove()
        val app = AppDriver(server).launch()
        assertEquals(WizardStep.CONNECT, app.step)
        // This code has the expected length but fails normalization (see InvitationCodeTest), so
        // the wizard stays on CONNECT with a format error.
        app.connect("ABCD-EFG1")
        app.until { it.state.error != null }
        assertTrue(app.shows(R.string.error_invalid_format))
        // Samsung isn't offered, so Health Connect is taken without asking.
        app.connect()
        app.waitFor(WizardStep.PERMISSIONS)
        app.tap(R.string.perms_button)
        app.until { it.state.noHealthConnect && !it.busy }
        assertTrue(app.shows(R.string.perms_no_health_connect))
    }

    @Test
    fun grantSyncsToDoneThenSyncNowUploadsAndPollsTheOutcome() {
        val app = AppDriver(server).launch()
        app.connect()
        app.waitFor(WizardStep.PERMISSIONS)
        app.tap(R.string.perms_button)
        app.answerGrant()
        app.waitFor(WizardStep.DONE)
        assertTrue(app.shows(R.string.diag_no_data_title))
        // A crash shows on the next render of the report, without a tap.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("crash"))
        app.controller.pause().resume()
        assertTrue(app.shows(R.string.diag_crash_title))

        // Two steps records and one weight record make 3 synced records, and the outcome reads 3
        // accepted with 0 in the other two counts.
        write(steps(0, 1) + weight(2))
        app.tap(R.string.status_sync_now)
        app.waitFor(WizardStep.DONE)
        assertTrue(app.shows(R.string.syncing_records, 3))
        assertTrue(app.shows(R.string.status_title_ok))
        // The outcome arrives by polling after DONE, so this waits for both the stored and the
        // on-screen outcome.
        app.until { prefs.lastOutcome != null && it.state.lastOutcome != null }
        assertEquals(3L, prefs.lastOutcome!!.accepted)
        assertTrue(prefs.pendingBatchIds.isEmpty())
        assertTrue(app.shows(R.string.status_new_records, 3, 0, 0))

        // An outage stops the next run after its first chunk; Sync now then ends it as a fresh run ends.
        write(steps(*LongArray(2_300) { 10L + it }))
        server.stopAfterUploads(1)
        app.tap(R.string.status_sync_now)
        app.waitFor(WizardStep.DONE)
        assertTrue(app.shows(R.string.diag_server_title))
        server.start()
        app.tap(R.string.status_sync_now)
        // Accepted must total all 2,300 written, so the chunk sent before the outage counts in
        // this outcome.
        app.until { it.state.step == WizardStep.DONE && prefs.pendingBatchIds.isEmpty() && prefs.lastOutcome!!.accepted == 2_300L }
        assertTrue(app.shows(R.string.status_new_records, 2_300, 3, 0))
        assertNull(prefs.serverUnreachableSinceMs)
    }

    @Test
    fun deniedThenPartialGrantThenTheRegrantNotificationAsksForTheRest() {
        // Notification permission is granted first so the regrant notification can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Written before launch; once steps(1) is added later, that run reports 1 accepted and 1
        // duplicate.
        write(steps(0))
        val app = AppDriver(server).launch()
        app.connect()
        app.waitFor(WizardStep.PERMISSIONS)
        app.tap(R.string.perms_button)
        // Denying all keeps the wizard on PERMISSIONS with the denied-all text and a retry
        // control.
        app.answerGrant { emptySet() }
        app.waitFor(WizardStep.PERMISSIONS)
        assertTrue(app.shows(R.string.perms_denied_all))
        app.tap(R.string.perms_denied_retry)
        // Only the steps and weight read permissions are granted, so the report is partial and
        // says a grant is missing.
        app.answerGrant { requested -> requested.filter { it.endsWith("READ_STEPS") || it.endsWith("READ_WEIGHT") }.toSet() }
        app.waitFor(WizardStep.DONE)
        assertTrue(app.shows(R.string.diag_partial_title))
        assertTrue(app.shows(R.string.status_grant_missing))
        // The token runs out: the SDK refreshes it, and the outcome polls and the regrant below take the new one.
        server.revokeAccessTokens()
        write(steps(1))
        app.tap(R.string.status_sync_now)
        app.until { it.state.step == WizardStep.DONE && it.state.lastOutcome?.duplicate == 1L }
        assertTrue(app.shows(R.string.status_new_records, 1, 1, 0))

        // Denied types leave the sync broken: one notification, whose action re-runs the grant.
        val posted = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val regrant = posted.actions.single()
        assertEquals(app.activity.getString(R.string.notif_action_regrant), regrant.title)
        // Delivers the action's saved intent to the running activity, as a tap on it would.
        app.controller.newIntent(shadowOf(regrant.actionIntent).savedIntent)
        // Only the missing types are asked for; denied again, the granted ones can go on alone.
        app.answerGrant { requested -> assertEquals(10, requested.size); emptySet() }
        app.waitFor(WizardStep.PERMISSIONS)
        // Denied again while some types are granted, the step offers to go on with what was
        // granted.
        assertTrue(app.shows(R.string.perms_continue_partial))
        app.tap(R.string.perms_continue_partial)
        app.waitFor(WizardStep.DONE)
        // After continuing, the ten denied types stay in state and no server problem is shown.
        assertEquals(10, app.activity.state.deniedTypes.size)
        assertFalse(app.shows(R.string.diag_server_title))
    }

    @Test
    fun samsungWithDeveloperModeOffShowsItsCardThenHealthConnect() {
        // Samsung Health installed and samsungDirectEnabled set make the wizard stop at PROVIDER
        // instead of taking Health Connect.
        SamsungHealthApp.installed = true
        prefs.samsungDirectEnabled = true
        val app = AppDriver(server).launch()
        app.connect()
        app.waitFor(WizardStep.PROVIDER)
        app.tap(R.string.provider_samsung_name)
        assertTrue(app.shows(R.string.perms_samsung_title))
        app.tap(R.string.perms_button)
        app.waitFor(WizardStep.DONE)
        // The Samsung path ends on DONE with the developer-mode-off card, which has a link and a
        // switch.
        assertTrue(app.shows(R.string.samsung_devoff_title))
        app.tap(R.string.samsung_devoff_link)
        assertEquals(
            "https://developer.samsung.com/health/data/guide/developer-mode.html",
            shadowOf(app.activity).nextStartedActivity.dataString,
        )
        app.tap(R.string.samsung_devoff_switch)
        assertEquals(WizardStep.PERMISSIONS, app.step)
        assertTrue(app.shows(R.string.perms_google_title))
    }

    @Test
    fun aStoredSessionOpensOnDoneWithTheCrashAndLiveGrantsThenSettingsSwitchAndDisconnect() {
        // A session is redeemed and seeded with google as provider before launch, so the app
        // starts connected.
        val session = (runBlocking { InvitationCodeApi().redeem(server.url, server.newCode()) } as RedeemOutcome.Success).session
        OwSdkSession(app).run {
            runBlocking { seed(session) }
            selectProvider("google")
        }
        // A leftover batch id from an earlier run, which the app must clear after launch.
        prefs.pendingBatchIds = listOf("batch-of-an-earlier-run")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("crash"))

        // A cold start from the regrant notification's action.
        val app = AppDriver(server).launch(Intent("com.torrarex.wearables.action.REGRANT_MISSING"))
        // A stored session opens on DONE at once, even when started by the regrant intent.
        assertEquals(WizardStep.DONE, app.step)
        // Waits for the live refresh to fill deniedTypes and for the leftover batch id to be
        // cleared.
        app.until { it.state.deniedTypes.isNotEmpty() && prefs.pendingBatchIds.isEmpty() }
        assertTrue(app.shows(R.string.diag_crash_title))
        assertTrue(app.shows(R.string.status_title_attention))
        // Once the live refresh has found the missing types, the app asks for them.
        app.answerGrant()
        app.waitFor(WizardStep.DONE)
        assertTrue(app.activity.state.deniedTypes.isEmpty())

        app.tap(R.string.status_settings)
        assertTrue(app.shows(R.string.settings_version, "0.4.4"))
        SamsungHealthApp.installed = true
        // With Samsung Health installed, the toggle makes samsung an available provider.
        app.tap(R.string.settings_samsung_toggle_title)
        app.until { "samsung" in it.state.availableProviders }
        // Samsung Health removed meanwhile: the SDK refuses it, and Settings keeps Health Connect.
        SamsungHealthApp.installed = false
        OwSdkSession(app.activity).invalidateSamsungAvailability()
        app.tap(R.string.settings_provider_samsung)
        app.until { !it.busy }
        assertTrue(app.shows(R.string.settings_provider_current, "Health Connect"))
        SamsungHealthApp.installed = true
        OwSdkSession(app.activity).invalidateSamsungAvailability()
        app.tap(R.string.settings_provider_samsung)
        // Once reinstalled, the switch goes through and is stored in the session.
        app.until { it.state.provider == "samsung" && !it.busy }
        assertEquals("samsung", OwSdkSession(app.activity).storedProvider())

        app.tap(R.string.settings_disconnect)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.waitFor(WizardStep.CONNECT)
        // Back on CONNECT, the stored session is gone and the Samsung flag is off.
        assertFalse(OwSdkSession(app.activity).hasSession())
        assertFalse(prefs.samsungDirectEnabled)
    }
}
