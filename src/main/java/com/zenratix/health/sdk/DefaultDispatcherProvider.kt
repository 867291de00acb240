/*
 * Binds each DispatcherProvider slot to the matching kotlinx.coroutines standard dispatcher, so
 * the manager runs on the shared coroutine thread pools.
 */
package com.zenratix.health.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class DefaultDispatcherProvider : DispatcherProvider {
    override val main: CoroutineDispatcher = Dispatchers.Main
    override val io: CoroutineDispatcher = Dispatchers.IO
    override val default: CoroutineDispatcher = Dispatchers.Default
}
