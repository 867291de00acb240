package com.torrarex.wearables.connect.capabilities

/** OS/feature gate for a data type. */
data class PlatformGate(
    val minSdk: Int? = null,
    val minProviderVersionCode: Long? = null,
    val hcHealthConnectMinVersion: String? = null,
    val note: String = "",
)
