package com.torrarex.wearables.connect

internal object StatusModel {
    /** Evaluate all health issues from collected inputs. Pure, no Android deps. */
    fun evaluate(inputs: HealthInputs): HealthReport {
        val issues = mutableListOf<HealthIssue>()

        // Crash marker (only unexpected if we're NOT currently syncing)
        if (inputs.lastRunEndedUnexpectedly && !inputs.syncingNow) {
            issues += HealthIssue.CRASH_MARKER
        }

        // Health Connect probe
        if (inputs.healthConnectMissing) {
            issues += HealthIssue.HEALTH_CONNECT_MISSING
        }

        // Stale permissions (re-grantable)
        if (inputs.deniedTypes.isNotEmpty()) {
            issues += HealthIssue.PERMISSIONS_REVOKED
        }

        // Session expired (re-enroll)
        if (inputs.sessionExpired) {
            issues += HealthIssue.SESSION_EXPIRED
        }

        // Quota error
        if (inputs.quotaError) {
            issues += HealthIssue.QUOTA
        }

        // Dropped records
        if (inputs.lastSyncDroppedRecords > 0) {
            issues += HealthIssue.DROPPED_RECORDS
        }

        // Server unreachable
        val serverUnreachableHours = inputs.serverUnreachableSinceMs?.let {
            (inputs.nowMs - it) / HOUR_MS
        }
        // The issue is raised whenever an outage start is recorded or the server is reported
        // unreachable. The hour count truncates, so 5h59m reads as 5 hours.
        if (inputs.serverUnreachableSinceMs != null || !inputs.serverReachable) {
            issues += HealthIssue.SERVER_UNREACHABLE
        }

        // Stalled sync — measured from the last successful run, or the last
        // scheduled run when none succeeded yet; not computed while syncing.
        val staleMs = if (!inputs.syncingNow) {
            // Falls back to the last scheduled run when no run has succeeded yet.
            val referenceMs = inputs.lastSuccessfulRunAtMs ?: inputs.lastScheduledAtMs
            // If now is at or before the reference, as with clock skew, staleMs is null rather
            // than zero or negative.
            if (referenceMs != null && inputs.nowMs > referenceMs) inputs.nowMs - referenceMs else null
        } else {
            null
        }

        // Stall-window BROKEN trigger (7d outage) — independent of any
        // per-issue threshold.
        val stallBroken = staleMs != null && staleMs > HealthThresholds.STALLED_BROKEN_MS
        // The two windows do not overlap. 7 days is 604,800,000 ms and 36 hours is 129,600,000 ms,
        // so exactly 7 days is still DEGRADED.
        val stallDegraded = staleMs != null && staleMs > HealthThresholds.STALLED_DEGRADED_MS && staleMs <= HealthThresholds.STALLED_BROKEN_MS

        // Add stalled issue if applicable
        if (stallBroken || stallDegraded) {
            issues += HealthIssue.STALLED_SYNC
        }

        // Quarantine
        if (inputs.quarantinedTypeIds.isNotEmpty()) {
            issues += HealthIssue.QUARANTINE
        }

        // Compute health level — BROKEN on any hard issue, a stall past 7d,
        // or 6h+ of unreachability; DEGRADED on any soft issue or a stall
        // past 36h.
        val health = when {
            // Hard issues win first. STALLED_SYNC is in neither set, so its level comes only from
            // stallBroken or stallDegraded.
            issues.any { it in BROKEN_ISSUES } || stallBroken ->
                SyncHealth.BROKEN
            // This runs before the DEGRADED check, so 6 or more hours of outage makes
            // SERVER_UNREACHABLE a BROKEN cause.
            serverUnreachableHours != null && serverUnreachableHours >= 6 ->
                SyncHealth.BROKEN
            issues.any { it in DEGRADED_ISSUES } || stallDegraded ->
                SyncHealth.DEGRADED
            // Reached only when nothing else applies, so a never-succeeded setup with no other
            // issue reads as STALLED, not HEALTHY.
            inputs.lastSuccessfulRunAtMs == null ->
                // No successful run yet
                SyncHealth.STALLED
            else ->
                SyncHealth.HEALTHY
        }

        return HealthReport(
            health = health,
            issues = issues.distinct(),
            stalledElapsedMs = staleMs,
            // Surfaced whenever staleMs is known, not only when
            // stallBroken/stallDegraded hit.
            stalledSinceMs = when (staleMs) {
                null -> null
                else -> inputs.lastSuccessfulRunAtMs ?: inputs.lastScheduledAtMs
            },
            serverUnreachableHours = serverUnreachableHours,
            deniedTypes = inputs.deniedTypes,
            quarantinedTypeIds = inputs.quarantinedTypeIds,
            crashMarker = inputs.lastRunEndedUnexpectedly && !inputs.syncingNow,
            lastSyncDroppedRecords = inputs.lastSyncDroppedRecords,
        )
    }

    /**
     * Decide whether a health transition warrants sending a notification.
     * Returns null if no notification should be sent.
     */
    fun notificationPlan(
        prev: NotifyState?,
        report: HealthReport,
        nowMs: Long,
    ): NotificationPlan? {
        // Never notify on healthy or stalled
        if (report.health == SyncHealth.HEALTHY || report.health == SyncHealth.STALLED) {
            // Because of this early return, the branches below only see DEGRADED or BROKEN.
            return null
        }

        val prevHealth = prev?.lastNotifiedHealth

        return when {
            // First ever non-healthy state
            prev == null -> if (report.health == SyncHealth.BROKEN) planFor(report) else null

            // Broken -> Broken: check for elevation
            prevHealth == SyncHealth.BROKEN && report.health == SyncHealth.BROKEN -> {
                // A missing episode start is treated as now, giving zero duration and no
                // elevation.
                val brokenSinceMs = prev.brokenSinceMs ?: nowMs
                val brokenDurationMs = nowMs - brokenSinceMs

                // The episode is identified by its start time. Once brokenEpisodeElevatedMs equals
                // it, later runs in that episode do not elevate again.
                if (brokenDurationMs >= HealthThresholds.BROKEN_ELEVATION_MS && prev.brokenEpisodeElevatedMs != brokenSinceMs) {
                    // Elevate once per episode
                    planFor(report).copy(kind = NotificationKind.BROKEN_ELEVATION)
                } else {
                    null
                }
            }

            // Any -> Broken
            prevHealth != SyncHealth.BROKEN && report.health == SyncHealth.BROKEN -> planFor(report)

            // Healthy -> Degraded
            prevHealth == SyncHealth.HEALTHY && report.health == SyncHealth.DEGRADED -> planFor(report)

            // Everything else: no notification
            else -> null
        }
    }

    /**
     * Build the next NotifyState from the current report, tracking broken episodes.
     */
    fun nextNotifyState(
        prev: NotifyState?,
        report: HealthReport,
        nowMs: Long,
    ): NotifyState {
        val prevBroken = prev?.lastNotifiedHealth == SyncHealth.BROKEN
        val nowBroken = report.health == SyncHealth.BROKEN

        // A new episode starts only on the transition into BROKEN. A null previous start is
        // replaced by now.
        val brokenSinceMs = when {
            // Starting a new broken episode
            nowBroken && !prevBroken -> nowMs
            // Already broken, preserve the episode start
            nowBroken -> prev?.brokenSinceMs ?: nowMs
            // Not broken anymore
            else -> null
        }

        // Only preserve elevation flag if still in the same episode
        val elevatedMs = if (nowBroken && brokenSinceMs != null && prev?.brokenEpisodeElevatedMs == brokenSinceMs) {
            brokenSinceMs
        } else {
            null
        }

        return NotifyState(
            lastNotifiedHealth = report.health,
            brokenSinceMs = brokenSinceMs,
            brokenEpisodeElevatedMs = elevatedMs,
        )
    }

    /**
     * Mark that an elevation notification has been sent for the current episode.
     */
    fun markEpisodeElevated(state: NotifyState): NotifyState {
        // If brokenSinceMs is null, this clears the mark rather than setting it.
        return state.copy(brokenEpisodeElevatedMs = state.brokenSinceMs)
    }

    /**
     * Samsung card visibility logic.
     */
    fun samsungDirectVisible(samsungAvailable: Boolean, toggleEnabled: Boolean): Boolean =
        samsungAvailable && toggleEnabled

    fun samsungUnavailableHintVisible(
        samsungDirectEnabled: Boolean,
        samsungAvailable: Boolean,
    ): Boolean {
        // The hint appears only when the toggle is on but Samsung is not available.
        return samsungDirectEnabled && !samsungAvailable
    }

    /**
     * Provider-choice gate: the chooser is shown only when the toggle is on
     * AND Samsung is available.
     */
    fun showProviderChoice(samsungAvailable: Boolean, toggleEnabled: Boolean): Boolean =
        samsungDirectVisible(samsungAvailable, toggleEnabled)

    /**
     * "Permissions revoked" gate: a live denial shows the revoked copy unless
     * the diagnosis is PERMISSIONS_PARTIAL or SERVER_ERROR, in which case the
     * diagnosis stands.
     */
    fun revokedCopyWins(deniedFromLiveQuery: Boolean, diagnosis: DataDiagnosis?): Boolean =
        deniedFromLiveQuery &&
            diagnosis != DataDiagnosis.PERMISSIONS_PARTIAL &&
            diagnosis != DataDiagnosis.SERVER_ERROR

    /**
     * `dataDiagnosis=PERMISSIONS_PARTIAL` with an empty `deniedTypes` is stale.
     */
    fun partialDiagnosisStale(diagnosis: DataDiagnosis?, deniedTypes: List<String>): Boolean =
        diagnosis == DataDiagnosis.PERMISSIONS_PARTIAL && deniedTypes.isEmpty()

    private fun planFor(report: HealthReport): NotificationPlan {
        return NotificationPlan(
            kind = if (report.health == SyncHealth.BROKEN) NotificationKind.BROKEN else NotificationKind.DEGRADED,
            issues = report.issues,
            deniedTypes = report.deniedTypes,
            quarantinedTypeIds = report.quarantinedTypeIds,
            serverUnreachableHours = report.serverUnreachableHours,
            detailArg = if (report.issues.contains(HealthIssue.DROPPED_RECORDS)) {
                // The count is sent as text only when DROPPED_RECORDS was raised, and is null
                // otherwise.
                report.lastSyncDroppedRecords.toString()
            } else {
                null
            },
        )
    }

    /**
     * Any issue here forces BROKEN regardless of stall time.
     */
    private val BROKEN_ISSUES =
        setOf(
            HealthIssue.PERMISSIONS_REVOKED,
            HealthIssue.HEALTH_CONNECT_MISSING,
            HealthIssue.SESSION_EXPIRED,
            HealthIssue.QUOTA,
            HealthIssue.CRASH_MARKER,
        )

    private val DEGRADED_ISSUES =
        setOf(
            HealthIssue.SERVER_UNREACHABLE,
            HealthIssue.QUARANTINE,
            HealthIssue.DROPPED_RECORDS,
        )

    private const val HOUR_MS = 3_600_000L
}
