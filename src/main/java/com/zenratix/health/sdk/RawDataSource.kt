package com.zenratix.health.sdk

/**
 * Source metadata for a sample: which app and which device produced it.
 * Either value may be null when the source does not report it.
 */
public data class RawDataSource(
    val appId: String?,
    val deviceId: String?,
)
