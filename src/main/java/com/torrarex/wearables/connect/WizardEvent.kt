package com.torrarex.wearables.connect

/**
 * Sealed, so every event is declared in this module and an exhaustive when over events stops
 * compiling until a new event is handled.
 */
sealed interface WizardEvent {
    data class Connect(val host: String, val code: String) : WizardEvent
    data class RedeemSucceeded(val session: OwSession) : WizardEvent
    data class RedeemFailed(val error: InvitationError) : WizardEvent
    data class PermissionsGranted(val session: OwSession) : WizardEvent

    /**
     * Permission was denied or cancelled. [partial] marks a partial grant;
     * [deniedTypes] names the denied metrics.
     */
    data class PermissionsDenied(
        val partial: Boolean,
        val deniedTypes: List<String> = emptyList(),
    ) : WizardEvent

    /** Device permissions are unavailable. */
    data object PermissionsUnavailable : WizardEvent

    /** Samsung Developer Mode is off. */
    data object SamsungDevModeOff : WizardEvent

    /** Several providers are available to choose from. */
    data class ProvidersAvailable(val providers: List<String>) : WizardEvent
    data class SelectProvider(val provider: String) : WizardEvent
    data class ProviderChanged(val provider: String) : WizardEvent

    data object SyncNow : WizardEvent

    data object SyncFailed : WizardEvent
    data object BackToConnect : WizardEvent
    data object OpenSettings : WizardEvent
    data object CloseSettings : WizardEvent
    data object Disconnect : WizardEvent

    /** Feeds a fresh [progress] reading during syncing. */
    data class SyncProgressChanged(val progress: SyncProgress) : WizardEvent

    /**
     * Prior counts and the run's type count default to zero, so a batch event built from progress
     * alone carries no earlier totals.
     */
    data class SyncFirstBatchDone(
        val progress: SyncProgress,
        val priorTotalRecordsUploaded: Long = 0L,
        val priorCompletedTypes: Int = 0,
        val fullRunTypeCount: Int = 0,
    ) : WizardEvent

    /** Sync with the granted permissions; [deniedTypes] may name the denied metrics. */
    data class SyncWithGranted(
        val session: OwSession,
        val deniedTypes: List<String>? = null,
    ) : WizardEvent
}
