/*
 * Builds a suspend block that asks the Samsung Health store for read access to each given data
 * type and reports whether the granted count matches the requested count. Non-fatal failures are
 * logged and yield false.
 */
package com.zenratix.health.sdk

import android.app.Activity
import com.samsung.android.sdk.health.data.HealthDataStore
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataType
import kotlinx.coroutines.CoroutineScope

/**
 * Requests read permissions for [dataTypes]; true only when every requested permission was granted.
 */
internal fun SamsungHealthManager.requestAuthorizationBlock(
    dataTypes: Set<DataType>,
    store: HealthDataStore,
    act: Activity,
): suspend CoroutineScope.() -> Boolean = {
    try {
        val permissions = dataTypes.map { Permission.of(it, AccessType.READ) }.toSet()
        logger("Requesting ${permissions.size} Samsung Health permissions...")
        val granted = store.requestPermissions(permissions, act)
        // Only counts are compared: 3 requested and 3 granted gives true, while 2 of 3 gives
        // false.
        val allGranted = granted.size == permissions.size
        logger(if (allGranted) "All permissions granted" else "Granted ${granted.size}/${permissions.size}")
        allGranted
    } catch (e: Throwable) {
        // Fatal errors are rethrown rather than turned into false.
        if (FatalThrowables.isFatal(e)) throw e
        logger("Permission request failed: ${e::class.java.simpleName}: ${e.message}")
        false
    }
}
