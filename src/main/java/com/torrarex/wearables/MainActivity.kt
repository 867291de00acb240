package com.torrarex.wearables

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.zenratix.health.sdk.FatalThrowables
import com.torrarex.wearables.connect.AppPrefs
import com.torrarex.wearables.connect.HcPermissionRefresh
import com.torrarex.wearables.connect.HealthInputs
import com.torrarex.wearables.connect.InvitationCodeApi
import com.torrarex.wearables.connect.NotificationKind
import com.torrarex.wearables.connect.OutcomeApi
import com.torrarex.wearables.connect.OwSdkSession
import com.torrarex.wearables.connect.OwSession
import com.torrarex.wearables.connect.PermissionProbe
import com.torrarex.wearables.connect.RedeemOutcome
import com.torrarex.wearables.connect.SdkSession
import com.torrarex.wearables.connect.ServerProbe
import com.torrarex.wearables.connect.StatusModel
import com.torrarex.wearables.connect.SyncDiagnosis
import com.torrarex.wearables.connect.WizardEvent
import com.torrarex.wearables.connect.WizardState
import com.torrarex.wearables.connect.WizardStateMachine
import com.torrarex.wearables.connect.WizardStep
import com.torrarex.wearables.connect.resolveReopenProvider
import com.torrarex.wearables.connect.capabilities.CapabilityMatrix
import com.torrarex.wearables.notify.StatusNotifier
import com.torrarex.wearables.ui.WizardView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Single-screen host for the connect wizard. Wires the activity lifecycle and
 * the async callbacks to [WizardView] and [WizardStateMachine].
 *
 * When the SDK still holds a session on create, the wizard resumes at the
 * Done step with the stored provider and the live sync progress.
 */
class MainActivity : ComponentActivity(), WizardView.Callbacks {

    internal val sdk: SdkSession by lazy { OwSdkSession(applicationContext) }

    /** App-owned persistence: sync counters, outcome state and pending batch ids. */
    internal val prefs: AppPrefs by lazy { AppPrefs(applicationContext) }

    private val notifier: StatusNotifier by lazy { StatusNotifier(applicationContext) }
    /**
     * Registered in onCreate, because activity result launchers must be registered before the
     * activity is started.
     */
    private var postNotificationsLauncher: ActivityResultLauncher<String>? = null
    private val api = InvitationCodeApi()
    private val probe = ServerProbe()
    internal val outcomeApi = OutcomeApi()
    private lateinit var container: FrameLayout

    private lateinit var view: WizardView
    private var pollJob: Job? = null
    /** Time of the last live Health Connect permission query, used for throttling. */
    private var lastHcPermissionQueryAtMs: Long? = null
    /** Polls outcomes for the pending batch ids of the last run. */
    private var outcomePollJob: Job? = null

    /** Live permission check used to refresh the denied Health Connect types. */
    private val permissionProbe = object : PermissionProbe {
        override suspend fun liveMissingTypes(requestable: List<String>): List<String>? =
            sdk.liveMissingPermissionTypes(requestable)
    }

    internal var state: WizardState = WizardState()

    /**
     * Every callback checks this flag, so only one async operation runs at a time. The coroutines
     * that set it also clear it.
     */
    internal var busy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        container = findViewById(R.id.wizard_container)
        view = WizardView(this, this)
        // Paired with setActivity(null) in onDestroy.
        sdk.setActivity(this)
        registerPostNotificationsLauncher()

        if (sdk.hasSession()) {
            // Resume at DONE with the stored provider and the live sync progress.
            val provider = resolveReopenProvider(sdk.storedProvider())
            val progress = sdk.syncStatus()
            // The requestable type count is used only once the initial export is done. Otherwise 0
            // is passed.
            val total = CapabilityMatrix.requestableTypeIds(provider, Build.VERSION.SDK_INT).size
            state = state.copy(
                step = WizardStep.DONE,
                deniedTypes = emptyList(),
                provider = provider,
                session = sdk.storedSession(),
                syncProgress = progress,
                lastSyncAtEpochMs = prefs.lastSyncAtEpochMs,
                totalRecordsUploaded = prefs.totalRecordsUploaded,
                lastCompletedTypes = SyncDiagnosis.retainedCompletedCount(
                    progress.completedTypes,
                    prefs.lastCompletedTypes,
                    if (progress.initialExportDone) total else 0
                ),
                lastOutcome = prefs.lastOutcome,
            )
            // Placed after the state is set to Done, since refreshDeniedPermissions does nothing
            // on any other step.
            refreshDeniedPermissions()
        }
        // Provider availability arrives asynchronously and triggers its own render after the first
        // one below.
        refreshProviders()
        // Seeded from prefs so a restart keeps the Samsung Direct toggle.
        state = state.copy(
            samsungDirectEnabled = prefs.samsungDirectEnabled,
        )
        render()
        if (sdk.hasSession()) {
            notifier.ensureChannels()
            refreshHealthAndNotify()
            resumeOutcomePollingIfPending()
        }
        // Notification deep-links may cold-start the activity.
        maybeHandleRegrantIntent(intent)
    }

    /** Notification deep-link: re-runs the grant for the missing types. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        maybeHandleRegrantIntent(intent)
    }

    private fun maybeHandleRegrantIntent(intent: Intent?) {
        // The action must match the one the regrant notification puts on its intent.
        if (intent?.action != "com.torrarex.wearables.action.REGRANT_MISSING") return
        // A regrant only makes sense on a connected Done screen with types still denied and no
        // operation in flight.
        if (state.step != WizardStep.DONE || state.session == null) return
        if (state.deniedTypes.isEmpty() || busy) return
        // Handled once: a later permission refresh doesn't ask again for this intent.
        intent.action = null
        onGrant()
    }

    override fun onResume() {
        super.onResume()
        sdk.onForeground()
        // Polling is cancelled in onPause and restarted here while a sync is still shown.
        if (state.step == WizardStep.SYNCING) startPolling()
        if (sdk.hasSession()) refreshHealthAndNotify() // overdue/paused conditions evolve with the clock
        resumeOutcomePollingIfPending() // returning to the wind-down page
        // Permissions may have changed in Settings while we were away.
        refreshDeniedPermissions()
    }

    override fun onPause() {
        // Both polling loops stop in the background. onResume restarts them when a sync or pending
        // outcomes remain.
        pollJob?.cancel()
        pollJob = null
        outcomePollJob?.cancel(); outcomePollJob = null
        sdk.onBackground()
        super.onPause()
    }

    override fun onDestroy() {
        pollJob?.cancel()
        outcomePollJob?.cancel()
        sdk.setActivity(null)
        super.onDestroy()
    }

    private suspend fun refreshProvidersAsync(): List<String> = withContext(Dispatchers.IO) {
        sdk.availableProviders().map { it.id }
    }

    private fun refreshProviders() {
        lifecycleScope.launch {
            val providers = refreshProvidersAsync()
            state = WizardStateMachine.reduce(state, WizardEvent.ProvidersAvailable(providers))
            render()
        }
    }

    /** Re-reads the live Health Connect grants (throttled) and updates the denied types. */
    private fun refreshDeniedPermissions() {
        // Live grants are re-read only on the Done screen with Health Connect, because only the
        // google provider reports them here.
        if (state.step != WizardStep.DONE || state.provider != "google") return
        val nowMs = System.currentTimeMillis()
        // The query time is stamped before the async probe starts, so a second call during the
        // probe is throttled.
        if (!HcPermissionRefresh.isDue(lastHcPermissionQueryAtMs, nowMs)) return
        lastHcPermissionQueryAtMs = nowMs
        val requestable = CapabilityMatrix.requestableTypeIds("google", Build.VERSION.SDK_INT)
            .map { it.sdkTypeId }
        lifecycleScope.launch {
            val missing = permissionProbe.liveMissingTypes(requestable)
            // A null result from deniedTypes leaves the state untouched.
            val denied = HcPermissionRefresh.deniedTypes(requestable, missing) ?: return@launch
            val diagnosis = HcPermissionRefresh.recoveredDiagnosis(state.diagnosis, denied)
            // Re-renders and re-evaluates health only when the denied list or the diagnosis
            // actually changed.
            if (denied != state.deniedTypes || diagnosis != state.diagnosis) {
                state = state.copy(
                    deniedTypes = denied,
                    deniedFromLiveQuery = true,
                    diagnosis = diagnosis,
                )
                if (sdk.hasSession()) refreshHealthAndNotify()
                render()
                // A cold start from the regrant action waits for the denied types found here.
                maybeHandleRegrantIntent(intent)
            }
        }
    }

    // ---- WizardView.Callbacks ----

    override fun onConnect(host: String, code: String) {
        if (busy) return
        state = WizardStateMachine.reduce(state, WizardEvent.Connect(host, code))
        busy = true
        render()
        lifecycleScope.launch {
            val redeemed = api.redeem(host, code)
            // busy is cleared before the result is handled, so both branches leave the wizard
            // interactive.
            busy = false
            when (redeemed) {
                is RedeemOutcome.Failure -> {
                    state = WizardStateMachine.reduce(state, WizardEvent.RedeemFailed(redeemed.error))
                    render()
                    return@launch
                }
                is RedeemOutcome.Success ->
                    state = WizardStateMachine.reduce(state, WizardEvent.RedeemSucceeded(redeemed.session))
            }
            val providers = refreshProvidersAsync()
            state = WizardStateMachine.reduce(state, WizardEvent.ProvidersAvailable(providers))
            // When Samsung is not offered as a choice, Health Connect is selected without asking.
            if (!StatusModel.showProviderChoice(providers.contains("samsung"), state.samsungDirectEnabled)) {
                state = WizardStateMachine.reduce(state, WizardEvent.SelectProvider("google"))
            }
            render()
        }
    }

    override fun onSelectProvider(providerId: String) {
        if (busy) return
        state = WizardStateMachine.reduce(state, WizardEvent.SelectProvider(providerId))
        render()
    }

    override fun onGrant() {
        if (busy) return
        val session = sessionWithLatestTokens() ?: return
        busy = true
        render()
        lifecycleScope.launch {
            try {
                // The session is seeded before the provider is selected and authorization is
                // requested.
                sdk.seed(session)
                val selected = sdk.selectProvider(state.provider)
                if (!selected) {
                    state = WizardStateMachine.reduce(
                        state,
                        if (state.provider == "samsung") WizardEvent.SamsungDevModeOff
                        else WizardEvent.PermissionsUnavailable
                    )
                    // Returning inside try still runs finally, so busy is cleared. The
                    // notification request and the health refresh below are skipped.
                    return@launch
                } else {
                    val typeIds = CapabilityMatrix.requestableTypeIds(state.provider, Build.VERSION.SDK_INT)
                        .map { it.sdkTypeId }
                    // A re-grant only asks for the types that are still denied.
                    val toRequest = if (state.deniedTypes.isEmpty()) typeIds
                        else state.deniedTypes.filter { it in typeIds }
                    val granted = sdk.requestAuthorization(toRequest)
                    if (granted) {
                        // Same start sequence as the partial-grant branch and onContinuePartial:
                        // start sync, reset anchors, stamp the attempt, clear the expired flag.
                        sdk.startBackgroundSync()
                        sdk.resetAnchors()
                        prefs.setLastScheduledAt(System.currentTimeMillis())
                        prefs.clearSessionExpired()
                        state = WizardStateMachine.reduce(state, WizardEvent.PermissionsGranted(session))
                        startPolling()
                    } else {
                        // Samsung refuses the grant while Developer mode is off.
                        if (state.provider == "samsung") {
                            state = WizardStateMachine.reduce(state, WizardEvent.SamsungDevModeOff)
                        } else {
                            // Check on the device which of the requested types are actually missing.
                            val denied = sdk.missingPermissionTypes(toRequest)
                            // If everything requested is reported missing, or nothing is, the
                            // grant counts as denied. For example, 5 requested with 2 missing
                            // syncs the 3 granted types.
                            when {
                                // Nothing or everything reported missing: treat as denied.
                                denied.isEmpty() || denied.size >= toRequest.size ->
                                    state = WizardStateMachine.reduce(
                                        state,
                                        WizardEvent.PermissionsDenied(false, denied)
                                    )
                                // Some types are granted: sync with what was granted.
                                else -> {
                                    sdk.startBackgroundSync()
                                    sdk.resetAnchors()
                                    prefs.setLastScheduledAt(System.currentTimeMillis())
                                    prefs.clearSessionExpired()
                                    state = WizardStateMachine.reduce(
                                        state,
                                        WizardEvent.SyncWithGranted(session, denied)
                                    )
                                    startPolling()
                                }
                            }
                        }
                    }
                }
                // Ask for notifications once the permission round has completed.
                requestPostNotificationsIfNeeded()
                notifier.ensureChannels()
                refreshHealthAndNotify()
            } catch (t: Throwable) {
                // A failed grant round must not leave the wizard stuck on the grant screen.
                if (FatalThrowables.isFatal(t)) throw t
                Log.w(TAG, "wizard grant failed: ${t.javaClass.simpleName}: ${t.message}")
                state = WizardStateMachine.reduce(state, WizardEvent.PermissionsDenied(false, emptyList()))
            } finally {
                // Runs on every exit, including the early returns, so busy never stays set.
                busy = false
                render()
            }
        }
    }

    /** Manual "sync now": runs the sync trigger off the main thread, then polls progress. */
    override fun onSyncNow() {
        if (busy) return
        state = WizardStateMachine.reduce(state, WizardEvent.SyncNow)
        busy = true
        render()
        lifecycleScope.launch {
            // The sync trigger runs on the IO dispatcher. The attempt time is recorded only after
            // it returns.
            withContext(Dispatchers.IO) { SyncNowAction(this@MainActivity).execute() }
            prefs.setLastScheduledAt(System.currentTimeMillis())
            busy = false
            startPolling()
        }
    }

    override fun onOpenSettings() {
        if (busy) return
        // The Settings provider list reflects the current availability.
        refreshProviders()
        state = WizardStateMachine.reduce(state, WizardEvent.OpenSettings)
        render()
    }

    override fun onCloseSettings() {
        if (busy) return
        state = WizardStateMachine.reduce(state, WizardEvent.CloseSettings)
        render()
    }

    override fun onSwitchProvider(providerId: String) {
        // Switching to the provider already active is a no-op.
        if (busy || providerId == state.provider) return
        busy = true
        render()
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The provider is written durably before the SDK switches. If the write
                    // throws, the SDK and the wizard state keep the old provider.
                    prefs.durableWriteOrThrow { writeProvider(providerId) }
                    // A provider the SDK refuses goes back out of the prefs, as a failed switch.
                    if (!SwitchProviderSync(this@MainActivity, providerId).execute()) {
                        sdk.storedProvider()?.let { kept -> prefs.durableWriteOrThrow { writeProvider(kept) } }
                        error("provider refused")
                    }
                }
                // The state changes only after both the write and the SDK switch succeeded.
                state = WizardStateMachine.reduce(state, WizardEvent.ProviderChanged(providerId))
            } catch (t: Throwable) {
                // A failed switch must leave Settings usable, not busy forever.
                if (FatalThrowables.isFatal(t)) throw t
                Log.w(TAG, "provider switch failed: ${t.javaClass.simpleName}: ${t.message}")
            } finally {
                busy = false
                render()
            }
        }
    }

    override fun onDisconnect() {
        // Disconnecting is destructive, so it asks for confirmation first.
        if (busy) return
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_disconnect_confirm_title)
            .setMessage(R.string.settings_disconnect_confirm_body)
            .setPositiveButton(R.string.settings_disconnect_confirm_yes) { _, _ ->
                busy = true
                render()
                lifecycleScope.launch { DisconnectCleanup(this@MainActivity).execute() }
            }
            .setNegativeButton(R.string.settings_disconnect_confirm_no, null)
            .show()
    }

    override fun onOpenSamsungGuide() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(SAMSUNG_DEV_MODE_URL))
        try {
            // startActivity throws when no app can handle the view intent.
            startActivity(intent)
        } catch (_: Exception) {
            // No app can open the link: show it as a toast instead.
            Toast.makeText(this, R.string.provider_samsung_link, Toast.LENGTH_LONG).show()
        }
    }

    override fun onUseHealthConnect() {
        if (busy) return
        state = WizardStateMachine.reduce(state, WizardEvent.SelectProvider("google"))
        render()
    }

    override fun onToggleSamsungDirect(enabled: Boolean) {
        if (busy) return
        // The toggle is persisted before the Samsung availability is invalidated, so the next
        // provider query sees the new setting.
        prefs.samsungDirectEnabled = enabled
        state = state.copy(samsungDirectEnabled = enabled)
        sdk.invalidateSamsungAvailability()
        // Disabling Samsung Direct while Samsung is active falls back to Health Connect.
        if (!enabled && state.provider == "samsung") {
            // busy is still false here, so onSwitchProvider proceeds, and it renders on its own.
            onSwitchProvider("google")
            return
        }
        refreshProviders()
        render()
    }

    override fun onContinuePartial() {
        // "Continue with these" after a partial grant: sync with the granted types.
        if (busy) return
        val session = sessionWithLatestTokens() ?: return
        busy = true
        render()
        lifecycleScope.launch {
            try {
                sdk.seed(session)
                val selected = sdk.selectProvider(state.provider)
                if (selected) {
                    sdk.startBackgroundSync()
                    sdk.resetAnchors()
                    prefs.setLastScheduledAt(System.currentTimeMillis())
                    prefs.clearSessionExpired()
                    // No denied list is passed, so the state machine keeps the types it already
                    // tracks as denied.
                    state = WizardStateMachine.reduce(state, WizardEvent.SyncWithGranted(session))
                    startPolling()
                } else {
                    state = WizardStateMachine.reduce(state, WizardEvent.PermissionsUnavailable)
                }
            } catch (t: Throwable) {
                if (FatalThrowables.isFatal(t)) throw t
                Log.w(TAG, "continue-partial failed: ${t.javaClass.simpleName}: ${t.message}")
                state = WizardStateMachine.reduce(state, WizardEvent.PermissionsDenied(false, emptyList()))
            } finally {
                busy = false
                render()
            }
        }
    }

    override fun onBack() {
        if (busy) return
        state = WizardStateMachine.reduce(state, WizardEvent.BackToConnect)
        render()
    }

    override fun onDone() {
        finish()
    }

    // ---- Polling ----

    private fun startPolling() {
        // Cancels any earlier loop so only one polling run updates state at a time. Its max
        // counters start over.
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            val syncStartedAt = System.currentTimeMillis()
            var stalledAt: Long? = null
            // Starts at -1 so the first positive sent count is always stamped.
            var lastStampedSent = -1L
            var maxSent = 0L
            var maxCompleted = 0
            var sawSyncing = false
            while (isActive) {
                val raw = sdk.syncStatus()

                // The displayed counters only ever grow within one polling run.
                if (raw.sentCount > maxSent) maxSent = raw.sentCount
                if (raw.completedTypes > maxCompleted) maxCompleted = raw.completedTypes
                if (raw.isSyncing) {
                    // Stamp the time whenever a new sent count is seen during a sync.
                    if (maxSent > 0L && maxSent != lastStampedSent) {
                        stalledAt = System.currentTimeMillis()
                        lastStampedSent = maxSent
                    }
                    sawSyncing = true
                }
                val progress = raw.copy(
                    lastCommitAtEpochMs = stalledAt,
                    sentCount = maxSent,
                    completedTypes = maxCompleted,
                )
                state = WizardStateMachine.reduce(state, WizardEvent.SyncProgressChanged(progress))
                render()
                // The SDK lost the session while the wizard still shows a connection.
                if (state.session != null && state.step == WizardStep.DONE &&
                    !sdk.hasSession()
                ) {
                    // This only flags the lost session in prefs. Polling continues, and the health
                    // report picks up the flag.
                    prefs.setSessionExpired()
                }
                refreshHealthAndNotify() // re-evaluates overdue/stalled live
                if (progress.initialExportDone) {
                    // Both previous values are read before addTotalRecordsUploaded and
                    // setLastCompletedTypes change them, so the event gets the totals from before
                    // this run.
                    val prevTotal = prefs.totalRecordsUploaded
                    val prevLastCompleted = prefs.lastCompletedTypes
                    val transitionNow = System.currentTimeMillis()
                    prefs.setLastSyncAt(transitionNow)
                    prefs.setLastSuccessfulRunAt(transitionNow)
                    prefs.clearServerUnreachableSince()
                    prefs.clearLastRunEndedUnexpectedly()
                    prefs.clearSessionExpired()
                    prefs.addTotalRecordsUploaded(maxSent)
                    prefs.clearOutcome()
                    // Pending batch ids must be stored before startOutcomePolling, which reads
                    // them from prefs and does nothing when the list is empty.
                    prefs.pendingBatchIds = sdk.lastRunBatchIds()
                    val total = CapabilityMatrix.requestableTypeIds(state.provider, Build.VERSION.SDK_INT).size
                    // The last upload is stamped with the completion time.
                    state = WizardStateMachine.reduce(
                        state,
                        WizardEvent.SyncFirstBatchDone(
                            progress.copy(lastCommitAtEpochMs = transitionNow),
                            prevTotal,
                            prevLastCompleted,
                            total
                        )
                    )
                    // Persists the count the state machine settled on, so a later restart resumes
                    // with the same value.
                    prefs.lastCompletedTypes = state.lastCompletedTypes
                    render()
                    refreshHealthAndNotify()
                    startOutcomePolling()
                    refreshDeniedPermissions()
                    // The first completed export ends this polling run; later progress comes from
                    // background sync and outcome polling.
                    return@launch
                }
                // A sync that stops after it was seen running, or that left a resumable session,
                // counts as failed, because the initial export did not finish.
                if (!progress.isSyncing &&
                    (sawSyncing || progress.hasResumableSession)
                ) {
                    // The sync stopped without completing the initial export.
                    state = WizardStateMachine.reduce(state, WizardEvent.SyncFailed)
                    markServerUnreachableIfProbeFails()
                    render()
                    refreshHealthAndNotify()
                    return@launch
                }
                // The quiet window is 45 s, about 30 polls at 1.5 s, with no sync activity and
                // nothing to resume.
                if (!progress.isSyncing && !sawSyncing &&
                    !progress.hasResumableSession &&
                    System.currentTimeMillis() - syncStartedAt > QUIET_TIMEOUT_MS
                ) {
                    // No sync started within the quiet window: fail unless the server is reachable.
                    val host = state.session?.host
                    // A session without a host counts as unreachable. A reachable server keeps the
                    // loop polling.
                    val reachable = if (host != null) probe.isReachable(host) else false
                    if (!reachable) {
                        state = WizardStateMachine.reduce(state, WizardEvent.SyncFailed)
                        markServerUnreachableIfProbeFails()
                        render()
                        refreshHealthAndNotify()
                        return@launch
                    }
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    // ---- Health recompute + notifications ----

    /**
     * The wizard's session, with the SDK's tokens when the SDK holds the same account: a token
     * refresh renews them there, and the server no longer takes the old ones.
     */
    private fun sessionWithLatestTokens(): OwSession? =
        state.session?.let { s -> sdk.storedSession()?.takeIf { it.userId == s.userId } ?: s }

    private fun startOutcomePolling() {
        outcomePollJob?.cancel()
        // Falls back to the SDK's stored session when the wizard state has none, for example after
        // a restart on the Done screen.
        val session = sessionWithLatestTokens() ?: sdk.storedSession() ?: return
        val batchIds = prefs.pendingBatchIds
        if (batchIds.isEmpty()) return
        outcomePollJob = lifecycleScope.launch {
            OutcomePollingLoop(batchIds, this@MainActivity, session).execute()
        }
    }

    /** Restarts outcome polling when batch ids of the last run are still pending. */
    private fun resumeOutcomePollingIfPending() {
        if (prefs.pendingBatchIds.isNotEmpty()) startOutcomePolling()
    }

    private fun currentHealthInputs(): HealthInputs = HealthInputs(
        nowMs = System.currentTimeMillis(),
        lastSuccessfulRunAtMs = prefs.lastSuccessfulRunAtMs,
        lastScheduledAtMs = prefs.lastScheduledAtMs,
        serverUnreachableSinceMs = prefs.serverUnreachableSinceMs,
        deniedTypes = state.deniedTypes,
        healthConnectMissing = state.noHealthConnect,
        lastRunEndedUnexpectedly = prefs.lastRunEndedUnexpectedly,
        sessionExpired = prefs.sessionExpired,
        quotaError = prefs.outcomeQuotaHit,
        lastSyncDroppedRecords = prefs.lastOutcomeDropped,
        syncingNow = state.syncProgress?.isSyncing == true,
    )

    internal fun refreshHealthAndNotify() {
        // Without an SDK session, neither the report nor the notification state is updated.
        if (!sdk.hasSession()) return
        val nowMs = System.currentTimeMillis()
        val report = StatusModel.evaluate(currentHealthInputs())
        // The screen shows a changed report at once.
        if (report != state.healthReport) {
            state = state.copy(healthReport = report)
            render()
        }

        // Notify once per episode; an episode that stays broken is elevated once.
        val previous = prefs.notifyState
        // The plan and the next notify state are both computed from the same previous state before
        // anything is posted.
        val plan = StatusModel.notificationPlan(previous, report, nowMs)
        var ns = StatusModel.nextNotifyState(previous, report, nowMs)
        if (plan != null) {
            notifier.post(
                plan.copy(
                    stalledSinceLabel = report.stalledSinceMs?.let { timeLabel(it) },
                ),
            )
            if (plan.kind == NotificationKind.BROKEN_ELEVATION) {
                // Once the elevation has been posted, it is recorded so a broken episode is
                // elevated only once.
                ns = StatusModel.markEpisodeElevated(ns)
            }
        }
        // The notify state is written only when it changed.
        if (ns != previous) prefs.setNotifyState(ns)
    }

    /** Marks the server unreachable when no episode is open yet and the
     *  session host fails the reachability probe. */
    private suspend fun markServerUnreachableIfProbeFails() {
        // Keeps the start time of an open unreachable episode instead of moving it forward.
        if (prefs.serverUnreachableSinceMs != null) return // episode already open
        val session = state.session ?: return
        if (!probe.isReachable(session.host)) {
            prefs.setServerUnreachableSince(System.currentTimeMillis())
        }
    }

    /**
     * Month abbreviation, day and 24-hour time in the default locale and time zone.
     */
    private fun timeLabel(epochMs: Long): String =
        SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(Date(epochMs))

    // ---- Rendering ----

    internal fun render() = view.render(container, state, busy)

    // ---- Runtime permissions ----
    //
    // Only Android 13+ (API 33) gates POST_NOTIFICATIONS.

    private fun registerPostNotificationsLauncher() {
        // The result is not used. Whether the permission is granted is read again with
        // checkSelfPermission when needed.
        postNotificationsLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* result unused */ }
    }

    /** Requests POST_NOTIFICATIONS on API 33+ when it is not granted yet. */
    private fun requestPostNotificationsIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            postNotificationsLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    companion object {
        /**
         * Also sets the pace of health re-evaluation and notification checks while polling runs.
         */
        private const val POLL_INTERVAL_MS = 1_500L
        /** Time without any sync activity after which polling checks the server. */
        private const val QUIET_TIMEOUT_MS = 45_000L
        /** Samsung's Developer mode guide, opened from the grant-failed state. */
        private const val SAMSUNG_DEV_MODE_URL =
            "https://developer.samsung.com/health/data/guide/developer-mode.html"
        private const val TAG = "MainActivity"
    }
}
