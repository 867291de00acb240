package com.zenratix.health.sdk

/** Reads the tracked types from Health Connect. */
internal class HealthConnectManager {
    suspend fun connect(): Boolean = TODO("issue 5: health SDK")
}
