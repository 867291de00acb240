package com.torrarex.wearables.connect

/** Sync phase of a single data type. */
public enum class SyncTypePhase {
    /**
     * Declaration order fixes ordinal values, so reordering changes any ordinal-based sorting or
     * storage.
     */
    DONE,
    IN_PROGRESS,
    PENDING,
    DENIED,
}
