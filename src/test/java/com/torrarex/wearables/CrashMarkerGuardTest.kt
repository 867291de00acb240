/*
 * Checks that CrashMarkerGuard runs its marking callback before it hands the exception to the
 * previous handler.
 */
package com.torrarex.wearables

import org.junit.Assert.assertEquals
import org.junit.Test

class CrashMarkerGuardTest {
    @Test
    fun marksTheCrashBeforeHandingOnAndWorksAlone() {
        val calls = mutableListOf<String>()
        val previous = Thread.UncaughtExceptionHandler { _, e -> calls += "previous:${e.message}" }
        CrashMarkerGuard({ calls += "mark" }, previous).uncaughtException(Thread.currentThread(), RuntimeException("x"))
        assertEquals(listOf("mark", "previous:x"), calls)
        // With a null previous handler the guard still marks and does nothing else, so one more
        // "mark" is added.
        CrashMarkerGuard({ calls += "mark" }, null).uncaughtException(Thread.currentThread(), RuntimeException("y"))
        assertEquals(listOf("mark", "previous:x", "mark"), calls)
    }
}
