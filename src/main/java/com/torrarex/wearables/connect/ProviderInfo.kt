package com.torrarex.wearables.connect

/** A provider as reported by the SDK. */
data class ProviderInfo(val id: String, val displayName: String, val available: Boolean)
