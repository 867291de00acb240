package com.torrarex.wearables.connect

/** Sync status of a single type id. */
data class PerTypeStatus(val typeId: String, val phase: SyncTypePhase)
