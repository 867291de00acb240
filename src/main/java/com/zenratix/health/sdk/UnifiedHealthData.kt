package com.zenratix.health.sdk

/** The records of one data type read from a provider, whatever the provider, as the server takes them. */
internal data class UnifiedHealthData(
    /** The SDK type id, e.g. "steps". */
    val type: String,
    val records: List<HealthRecord>,
)

/** One sample or session: its time span, value and unit, and the app and device that wrote it. */
internal data class HealthRecord(
    val start: Long,
    val end: Long,
    val value: Double?,
    val unit: String,
    val source: RawDataSource,
    /** Further values of the same reading, e.g. "diastolic" beside a systolic blood pressure. */
    val extra: Map<String, Double> = emptyMap(),
)
