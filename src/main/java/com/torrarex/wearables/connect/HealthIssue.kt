/*
 * Names each condition a HealthReport can list among its issues.
 */
package com.torrarex.wearables.connect

enum class HealthIssue {
    PERMISSIONS_REVOKED,
    HEALTH_CONNECT_MISSING,
    SERVER_UNREACHABLE,
    SESSION_EXPIRED,
    QUOTA,
    STALLED_SYNC,
    CRASH_MARKER,
    QUARANTINE,
    DROPPED_RECORDS,
}
