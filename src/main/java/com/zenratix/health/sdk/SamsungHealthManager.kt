package com.zenratix.health.sdk

import android.content.Context

/** Samsung Health as a provider. */
internal class SamsungHealthManager(
    val context: Context,
    val logger: (String) -> Unit,
    val dispatchers: DispatcherProvider,
) {
    fun computeAvailability(): Boolean = TODO("issue 6: Samsung")
    suspend fun connect(): Boolean = TODO("issue 6: Samsung")
}
