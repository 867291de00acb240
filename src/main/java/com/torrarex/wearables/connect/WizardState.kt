package com.torrarex.wearables.connect

/**
 * Immutable state of the connect wizard, advanced by [WizardStateMachine].
 */
data class WizardState(
    val step: WizardStep = WizardStep.CONNECT,
    val error: InvitationError? = null,
    val permissionDenied: Boolean = false,
    val noHealthConnect: Boolean = false,
    val samsungDevModeOff: Boolean = false,
    /** When permissionDenied: the names of the missing types. */
    val deniedTypes: List<String> = emptyList(),
    /**
     * Whether the denied names were inferred from a live query rather than
     * a cached preflight diff.
     */
    val deniedFromLiveQuery: Boolean = false,
    /** Selected provider; defaults to "google". */
    val provider: String = "google",
    val session: OwSession? = null,
    val syncProgress: SyncProgress? = null,
    val diagnosis: DataDiagnosis? = null,
    val lastSyncAtEpochMs: Long? = null,
    val totalRecordsUploaded: Long = 0L,
    val lastCompletedTypes: Int = 0,
    val availableProviders: List<String> = emptyList(),
    /**
     * Last fetched health report, if any. Not used by the reducer's
     * diagnosis or sync logic.
     */
    val healthReport: HealthReport? = null,
    /**
     * Whether Samsung direct is enabled. State-driven, not persisted here.
     */
    val samsungDirectEnabled: Boolean = false,
    /**
     * How the most recent sync run ended, or null if no run has finished yet.
     */
    val lastOutcome: RunOutcome? = null,
)

/**
 * Picks the provider for reopening the wizard. A [storedProvider] found in
 * [Providers.DEFAULTS] is reused; anything null or unrecognized falls back to
 * "google".
 */
fun resolveReopenProvider(storedProvider: String?): String =
    storedProvider?.takeIf { Providers.DEFAULTS.contains(it) } ?: "google"
