package com.zenratix.health.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Runs the availability probe on the IO dispatcher.
 */
internal fun SamsungHealthManager.availabilityWorkBlock(): suspend CoroutineScope.() -> Boolean = {
    withContext(dispatchers.io, availabilityProbeBlock())
}
