package com.zenratix.health.sdk

/**
 * maxTimestamp has no default, so every caller must pass it, even as null.
 */
internal data class ProviderReadResult(
    val data: UnifiedHealthData,
    val maxTimestamp: Long?,
    /**
     * Earliest source timestamp observed for this read, if known.
     */
    val minTimestamp: Long? = null,
)
