package com.torrarex.wearables.connect

/**
 * Defaults describe a fresh state: nothing sent, no sync running, no resumable session, no commit
 * time.
 */
public data class SyncProgress(
    val sentCount: Long = 0,
    val completedTypes: Int = 0,
    val initialExportDone: Boolean = false,
    val isSyncing: Boolean = false,
    val hasResumableSession: Boolean = false,
    val lastCommitAtEpochMs: Long? = null,
    /** Records sent in the current run only. */
    val runSentCount: Long = 0,
    /** Data types completed in the current run only. */
    val runCompletedTypes: Int = 0,
)
