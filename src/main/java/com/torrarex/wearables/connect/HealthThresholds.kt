package com.torrarex.wearables.connect

/**
 * Values are milliseconds, e.g. 7 days = 604,800,000 and 36 hours = 129,600,000. Both 7-day limits
 * stay separate constants.
 */
object HealthThresholds {
    /** A stalled sync counts as broken at this age (7 days). */
    const val STALLED_BROKEN_MS = 7 * 24 * 60 * 60 * 1000L

    /** An open condition is elevated to broken at this age (7 days). */
    const val BROKEN_ELEVATION_MS = 7 * 24 * 60 * 60 * 1000L

    /** A stalled sync counts as degraded at this age (36 hours). */
    const val STALLED_DEGRADED_MS = 36 * 60 * 60 * 1000L

    /** How long an unreachable server is tolerated before escalating to broken (6 hours). */
    const val SERVER_UNREACHABLE_BROKEN_MS = 6 * 60 * 60 * 1000L
}
