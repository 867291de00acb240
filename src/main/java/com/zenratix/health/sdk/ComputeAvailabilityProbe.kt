package com.zenratix.health.sdk

import com.samsung.android.sdk.health.data.HealthDataService
import kotlinx.coroutines.CoroutineScope

/**
 * Probes the Samsung data service; true when a store could be obtained.
 */
internal fun SamsungHealthManager.availabilityProbeBlock(): suspend CoroutineScope.() -> Boolean = {
    try {
        // The returned store is discarded; availability depends only on whether getStore throws.
        HealthDataService.getStore(context)
        true
    } catch (e: Throwable) {
        // Fatal errors still escape; any other failure means unavailable.
        if (FatalThrowables.isFatal(e)) throw e
        logger("Samsung data-service probe failed: ${e::class.java.simpleName}: ${e.message}")
        false
    }
}
