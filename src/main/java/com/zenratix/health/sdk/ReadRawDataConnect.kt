/*
 * Builds a suspend coroutine block that calls connect and returns its Boolean result.
 */
package com.zenratix.health.sdk

import kotlinx.coroutines.CoroutineScope

internal fun SamsungHealthManager.readRawDataConnectBlock(): suspend CoroutineScope.() -> Boolean = {
    connect()
}
