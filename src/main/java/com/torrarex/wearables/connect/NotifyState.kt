/*
 * Tracks the last notified sync health and timestamps for a broken episode.
 */
package com.torrarex.wearables.connect

data class NotifyState(
    val lastNotifiedHealth: SyncHealth? = null,
    val brokenSinceMs: Long? = null,
    val brokenEpisodeElevatedMs: Long? = null,
)
