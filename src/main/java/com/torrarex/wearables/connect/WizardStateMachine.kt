package com.torrarex.wearables.connect

/**
 * Pure reducers for the connect wizard. [WizardEvent.SyncFirstBatchDone] and
 * [WizardEvent.SyncFailed] set the [DataDiagnosis] verdict shown on DONE.
 */
object WizardStateMachine {

    /**
     * The first batch is complete once the initial export is done and no
     * sync is running anymore.
     */
    fun isFirstBatchComplete(progress: SyncProgress): Boolean =
        progress.initialExportDone && !progress.isSyncing

    /**
     * A sync was aborted when it stopped before the initial export finished
     * and left a session that can be resumed.
     */
    fun isAbortedSync(progress: SyncProgress): Boolean =
        !progress.isSyncing && !progress.initialExportDone && progress.hasResumableSession

    /**
     * Reduces one event into the next state without side effects. Disconnect, and BackToConnect
     * from any step but PERMISSIONS, return a fresh default state. That drops the session,
     * provider, record totals and last sync time. SyncFailed leaves the progress, totals and last
     * sync time as they were. Only SyncFirstBatchDone updates the totals.
     */
    fun reduce(
        state: WizardState,
        event: WizardEvent,
    ): WizardState = when (event) {
        is WizardEvent.Connect ->
            state.copy(step = WizardStep.REDEEMING, error = null)

        is WizardEvent.RedeemSucceeded ->
            state.copy(
                step = WizardStep.PROVIDER,
                error = null,
                permissionDenied = false,
                noHealthConnect = false,
                samsungDevModeOff = false,
                deniedTypes = emptyList(),
                deniedFromLiveQuery = false,
                session = event.session,
                diagnosis = null,
            )

        is WizardEvent.RedeemFailed ->
            state.copy(
                step = WizardStep.CONNECT,
                error = event.error,
                session = null,
            )

        is WizardEvent.ProvidersAvailable ->
            state.copy(availableProviders = event.providers)

        is WizardEvent.SelectProvider ->
            state.copy(
                step = WizardStep.PERMISSIONS,
                error = null,
                permissionDenied = false,
                noHealthConnect = false,
                samsungDevModeOff = false,
                deniedTypes = emptyList(),
                deniedFromLiveQuery = false,
                provider = event.provider,
                session = state.session,
            )

        is WizardEvent.ProviderChanged ->
            state.copy(
                error = null,
                permissionDenied = false,
                noHealthConnect = false,
                samsungDevModeOff = false,
                deniedTypes = emptyList(),
                deniedFromLiveQuery = false,
                provider = event.provider,
            )

        is WizardEvent.PermissionsDenied ->
            state.copy(
                step = WizardStep.PERMISSIONS,
                permissionDenied = true,
                noHealthConnect = false,
                samsungDevModeOff = false,
                deniedTypes = event.deniedTypes,
                deniedFromLiveQuery = false,
            )

        is WizardEvent.PermissionsUnavailable ->
            state.copy(
                step = WizardStep.PERMISSIONS,
                permissionDenied = false,
                noHealthConnect = true,
                samsungDevModeOff = false,
            )

        is WizardEvent.SamsungDevModeOff ->
            state.copy(
                step = WizardStep.DONE,
                error = null,
                permissionDenied = false,
                samsungDevModeOff = true,
                diagnosis = null,
            )

        is WizardEvent.PermissionsGranted ->
            state.copy(
                step = WizardStep.SYNCING,
                error = null,
                permissionDenied = false,
                noHealthConnect = false,
                samsungDevModeOff = false,
                deniedTypes = emptyList(),
                deniedFromLiveQuery = false,
                syncProgress = null,
                diagnosis = null,
            )

        is WizardEvent.SyncWithGranted ->
            state.copy(
                step = WizardStep.SYNCING,
                error = null,
                permissionDenied = false,
                noHealthConnect = false,
                samsungDevModeOff = false,
                deniedTypes = event.deniedTypes ?: state.deniedTypes,
                deniedFromLiveQuery = false,
                syncProgress = null,
                diagnosis = null,
            )

        is WizardEvent.SyncProgressChanged ->
            state.copy(syncProgress = event.progress)

        is WizardEvent.SyncFirstBatchDone -> {
            // Example: runSentCount 300 and sentCount 250 give sentNow 300. With
            // priorTotalRecordsUploaded 1200, the stored total becomes 1500.
            val progress = event.progress
            // Take the higher of the run and overall values on each axis so a
            // stale tick never lowers the counts. The cumulative record total
            // is the prior baseline plus this run's sent count.
            val sentNow = maxOf(progress.runSentCount, progress.sentCount)
            // Example: runCompletedTypes 4 and completedTypes 6 pass 6 here. The prior count and
            // the full-run type count come from the event, not from state.lastCompletedTypes.
            val completedTypesNow = SyncDiagnosis.retainedCompletedCount(
                maxOf(progress.runCompletedTypes, progress.completedTypes),
                event.priorCompletedTypes,
                event.fullRunTypeCount,
            )
            // This path always reports syncFailed = false. The denied names come from state:
            // PermissionsGranted has emptied them, while SyncWithGranted keeps the earlier list
            // when its event carries null.
            val diagnosisNow = SyncDiagnosis.diagnose(
                syncFailed = false,
                deniedTypes = state.deniedTypes,
                syncedRecords = sentNow,
                totalRecordsUploaded = event.priorTotalRecordsUploaded,
            )
            // The record total is rebuilt from the event's baseline, not from
            // state.totalRecordsUploaded, so the event must carry the prior total. If the progress
            // has no commit time, the previous lastSyncAtEpochMs is kept, and it stays null if
            // there never was one.
            state.copy(
                step = WizardStep.DONE,
                error = null,
                samsungDevModeOff = false,
                syncProgress = progress,
                diagnosis = diagnosisNow,
                lastSyncAtEpochMs = progress.lastCommitAtEpochMs ?: state.lastSyncAtEpochMs,
                totalRecordsUploaded = event.priorTotalRecordsUploaded + sentNow,
                lastCompletedTypes = completedTypesNow,
            )
        }

        is WizardEvent.SyncFailed -> {
            // A failed run ends on DONE with a SERVER_ERROR verdict and
            // clears samsungDevModeOff.
            state.copy(
                step = WizardStep.DONE,
                error = null,
                samsungDevModeOff = false,
                diagnosis = DataDiagnosis.SERVER_ERROR,
            )
        }

        is WizardEvent.SyncNow ->
            // Re-enters SYNCING with progress and diagnosis cleared.
            state.copy(
                step = WizardStep.SYNCING,
                error = null,
                samsungDevModeOff = false,
                syncProgress = null,
                diagnosis = null,
            )

        is WizardEvent.OpenSettings ->
            state.copy(step = WizardStep.SETTINGS)

        is WizardEvent.CloseSettings ->
            state.copy(step = WizardStep.DONE)

        is WizardEvent.Disconnect ->
            WizardState()

        is WizardEvent.BackToConnect ->
            when (state.step) {
                // From the provider picker or settings: reset the wizard
                // back to CONNECT with no session.
                WizardStep.PROVIDER, WizardStep.SETTINGS -> WizardState()
                // From permissions: back to the provider picker, keeping
                // the session.
                WizardStep.PERMISSIONS ->
                    state.copy(
                        step = WizardStep.PROVIDER,
                        error = null,
                        permissionDenied = false,
                        noHealthConnect = false,
                        samsungDevModeOff = false,
                    )
                else -> WizardState()
            }
    }
}
