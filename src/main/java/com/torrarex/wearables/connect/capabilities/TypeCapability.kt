package com.torrarex.wearables.connect.capabilities

import androidx.health.connect.client.records.Record
import kotlin.reflect.KClass

/** One row of [CapabilityMatrix]: what a data type needs and which providers supply it. */
data class TypeCapability(
    val dataTypeId: DataTypeId,
    /** Health Connect record classes that hold the type; empty when Health Connect has none. */
    val hcRecords: List<KClass<out Record>>,
    /** Health Connect permissions needed beside the records' read permissions. */
    val hcExtraPermissions: List<String> = emptyList(),
    /** Samsung Health data type name, or null when Samsung doesn't supply the type. */
    val samsungDataType: String?,
    val platformGates: List<PlatformGate> = emptyList(),
    val realDeviceVerified: Boolean,
    val granularity: Granularity,
    /** Whether the type is synced at all; a row may turn it off. */
    val trackable: Boolean = true,
)
