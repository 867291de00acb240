package com.zenratix.health.sdk

import kotlinx.coroutines.CancellationException

/**
 * Throwable boundary for OEM Health SDK calls.
 *
 * Policy: recover from non-fatal failures so the host app stays alive,
 * but always rethrow fatal errors so genuine process death is not masked.
 */

/**
 * Runs [block] and converts any non-fatal [Throwable] into [fallback]
 * after invoking [log]. Fatal throwables and cancellation are rethrown.
 */
public suspend fun <T> withThrowableBoundary(
    fallback: T,
    log: (String) -> Unit,
    block: suspend () -> T,
): T {
    return try {
        block()
    } catch (t: Throwable) {
        // Checked before logging and fallback so fatal errors and cancellation leave unlogged and
        // are never turned into a return value.
        if (FatalThrowables.isFatal(t) || t is CancellationException) throw t
        log("${t::class.java.simpleName}: ${t.message}")
        fallback
    }
}
