package com.torrarex.wearables.connect

import com.torrarex.wearables.connect.capabilities.CapabilityMatrix

/**
 * The tracked health data types, derived from the capability matrix. A type is
 * tracked iff it is trackable and maps to at least one Health Connect record class.
 */
object HealthTypes {

    /** SDK type ids of the tracked data types. */
    val TRACKED: List<String>
        get() = CapabilityMatrix.ALL
            .filter { it.trackable && it.hcRecords.isNotEmpty() }
            .map { it.dataTypeId.sdkTypeId }

    /**
     * Rebuilt on every read through TRACKED, so it always lists exactly the tracked types, in
     * matrix order.
     */
    val DISPLAY: List<String>
        get() = TRACKED
}
