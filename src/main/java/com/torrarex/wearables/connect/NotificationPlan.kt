package com.torrarex.wearables.connect

/**
 * Optional fields default to empty lists or null, so callers set only what applies.
 */
data class NotificationPlan(
    val kind: NotificationKind,
    val issues: List<HealthIssue>,
    val deniedTypes: List<String> = emptyList(),
    val quarantinedTypeIds: List<String> = emptyList(),
    val serverUnreachableHours: Long? = null,
    val detailArg: String? = null,
    /** When the sync stalled, as a label for the notification text. */
    val stalledSinceLabel: String? = null,
)
