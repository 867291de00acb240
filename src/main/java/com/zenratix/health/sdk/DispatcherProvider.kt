package com.zenratix.health.sdk

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Injectable coroutine dispatchers for [HealthConnectManager].
 *
 * [DefaultDispatcherProvider] supplies the standard dispatchers.
 */
public interface DispatcherProvider {

    /** Dispatcher for main-thread work. */
    public val main: CoroutineDispatcher

    /** Dispatcher for blocking I/O. */
    public val io: CoroutineDispatcher

    /** Dispatcher for CPU-bound work. */
    public val default: CoroutineDispatcher
}
