package com.torrarex.wearables.connect.capabilities

/** Logical granularity of a type's readings (TIMESERIES/SESSION/DAILY/PAIRED). */
enum class Granularity {
    TIMESERIES,
    SESSION,
    DAILY,
    /**
     * In CapabilityMatrix, only BLOOD_PRESSURE uses PAIRED.
     */
    PAIRED,
}
