package com.torrarex.wearables.connect

/**
 * Device-sync notification kinds.
 */
enum class NotificationKind { DEGRADED, BROKEN, BROKEN_ELEVATION }
