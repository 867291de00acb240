/*
 * Handles uncaught exceptions by running a crash-marking callback, then passing the thread and
 * exception to the earlier handler if one exists.
 */
package com.torrarex.wearables

internal class CrashMarkerGuard(
    private val markCrash: () -> Unit,
    private val previous: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        // Runs before delegating, so the mark is made even if the earlier handler ends the
        // process.
        markCrash()
        previous?.uncaughtException(t, e)
    }
}
