package com.zenratix.health.sdk

import android.app.Activity
import com.samsung.android.sdk.health.data.SamsungHealthApp
import com.samsung.android.sdk.health.data.internal.ErrorStatus
import com.samsung.android.sdk.health.data.internal.Payload
import com.samsung.android.sdk.health.data.internal.SingleCallbackProxy
import com.samsung.android.sdk.health.data.internal.SingleCallbackStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The Samsung Health app stand-in starts each test not installed, Developer mode off, empty.
@RunWith(RobolectricTestRunner::class)
class SamsungHealthManagerTest {
    private val manager = SamsungHealthManager(RuntimeEnvironment.getApplication(), {}, DefaultDispatcherProvider())
    private val activity = Robolectric.buildActivity(Activity::class.java).get()

    @Test
    fun callbackCarriesAResultAndAnErrorThroughProxyAndStub() {
        val got = mutableListOf<Any?>()
        // The stub records what reaches it through the proxy; the Int ids 1 and 3 arrive as Longs.
        val stub = object : SingleCallbackStub() {
            override fun onResult(id: Long, payload: Payload?) { got.addAll(listOf(id, payload?.value)) }
            override fun onError(id: Long, errorStatus: ErrorStatus?) { got.addAll(listOf(id, errorStatus?.code, errorStatus?.message)) }
        }
        SingleCallbackProxy(stub).onResult(1, Payload(listOf("a", 2L)))
        SingleCallbackProxy(stub).onError(3, ErrorStatus(1001, "Unknown data type"))
        assertEquals(listOf(1L, listOf("a", 2L), 3L, 1001, "Unknown data type"), got)
    }

    @Test
    fun availabilityIsMemoisedUntilInvalidated() {
        // The first answer is memoised, so installing the app changes nothing until
        // invalidateAvailability is called.
        assertFalse(manager.computeAvailability())
        SamsungHealthApp.installed = true
        assertFalse(manager.computeAvailability())
        manager.invalidateAvailability()
        assertTrue(manager.computeAvailability())
    }

    @Test
    fun developerModeOnGrantsAndReadsEveryPageOldestFirst() = runBlocking {
        SamsungHealthApp.installed = true
        SamsungHealthApp.developerMode = true
        // 601 points are written newest first: point i starts at minute i, lasts 30 s and counts
        // i. The read still returns 1 to 600 in order, across pages. The maximum is the last
        // point's end, and the minimum is the start of point 1.
        for (i in 600 downTo 0) SamsungHealthApp.put("steps", i * 60_000L, i * 60_000L + 30_000, mapOf("count" to i.toDouble()), "app", "watch")
        assertTrue(manager.requestAuthorization(listOf("steps", "heartRate"), activity))
        // The first point ends at sinceMs: already read.
        val read = manager.readRawData("steps", 30_000)!!
        assertEquals((1..600).map { it.toDouble() }, read.data.records.map { it.value })
        assertEquals(RawDataSource("app", "watch"), read.data.records[0].source)
        assertEquals(listOf(600 * 60_000L + 30_000, 60_000L), listOf(read.maxTimestamp, read.minTimestamp))
    }
}
