package com.zenratix.health.sdk

import android.app.Activity
import android.content.Context

/** Samsung Health as a provider. */
internal class SamsungHealthManager(
    val context: Context,
    val logger: (String) -> Unit,
    val dispatchers: DispatcherProvider,
) {
    /** Whether Samsung Health's data service can be had here (memoised until [invalidateAvailability]). */
    fun computeAvailability(): Boolean = TODO("issue 6: Samsung")
    fun invalidateAvailability(): Unit = TODO("issue 6: Samsung")
    suspend fun connect(): Boolean = TODO("issue 6: Samsung")

    /** Asks Samsung Health for read access to the SDK [types]; true only when all were granted. */
    suspend fun requestAuthorization(types: List<String>, activity: Activity): Boolean = TODO("issue 6: Samsung")

    /** The records of SDK type [type] that end after [sinceMs], oldest first; null when unreadable. */
    suspend fun readRawData(type: String, sinceMs: Long): ProviderReadResult? = TODO("issue 6: Samsung")
}
