/*
 * Sync health levels, which StatusModel.evaluate derives from collected inputs; only BROKEN and
 * DEGRADED can lead to a notification.
 */
package com.torrarex.wearables.connect

/**
 * STALLED means no issue was found but no run has succeeded yet.
 */
enum class SyncHealth { HEALTHY, DEGRADED, BROKEN, STALLED }
