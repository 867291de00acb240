/*
 * Builds a suspend block that returns connect's Boolean result for descending raw-data reads.
 */
package com.zenratix.health.sdk

import kotlinx.coroutines.CoroutineScope

internal fun SamsungHealthManager.readRawDataDescendingConnectBlock(): suspend CoroutineScope.() -> Boolean = {
    connect()
}
