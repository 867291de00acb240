// Stand-in of the Samsung Health app on the phone, the host app that Samsung's Health Data SDK talks
// to: installed or not, its Developer mode switch, the data points a watch wrote, the grants it gave.
package com.samsung.android.sdk.health.data

import android.app.ActivityThread
import android.app.Application
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.error.InvalidRequestException
import com.samsung.android.sdk.health.data.internal.DataTypeRegistry
import com.samsung.android.sdk.health.data.internal.ErrorStatus
import com.samsung.android.sdk.health.data.internal.Payload
import com.samsung.android.sdk.health.data.internal.SingleCallback
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.Ordering
import com.samsung.android.sdk.health.data.request.ReadDataRequest
import com.samsung.android.sdk.health.data.request.ReadDataResponse
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.Executors

object SamsungHealthApp {
    private class State {
        @Volatile var installed = false
        @Volatile var developerMode = false
        val points = mutableListOf<HealthDataPoint>()
        val granted = mutableSetOf<Permission>()
    }

    // Types kept by day: read by local date, not by time with pages.
    private val byLocalDate = setOf("BODY_COMPOSITION")

    private var owner: Application? = null
    private var state = State()

    /**
     * The app as installed for the current Application: each Robolectric test makes a new one, so
     * each test starts with the app not installed, Developer mode off, no points, no grants.
     */
    private fun state(): State = synchronized(this) {
        val app = ActivityThread.currentApplication()
        if (app !== owner) {
            owner = app
            state = State()
        }
        state
    }

    var installed: Boolean
        get() = state().installed
        set(value) { state().installed = value }

    /** Off by default: then the app grants nothing to an app it doesn't know. */
    var developerMode: Boolean
        get() = state().developerMode
        set(value) { state().developerMode = value }

    /** Stores a point of data type [type] (a registered name), as a watch would have written it. */
    fun put(type: String, startMs: Long, endMs: Long, values: Map<String, Any>, appId: String, deviceId: String) {
        val dataType = DataTypeRegistry.getDataType(type)
        state().let { synchronized(it) { it.points += HealthDataPoint("${it.points.size}", dataType, startMs, endMs, values, appId, deviceId) } }
    }

    // The app's own thread, on which it serves the SDK's calls and answers through their callbacks.
    private val thread = Executors.newSingleThreadExecutor { Thread(it, "samsung-health").apply { isDaemon = true } }

    private fun serve(callback: SingleCallback, work: State.() -> Any?) {
        val state = state()
        thread.execute {
            // One callback per call, so the id carries nothing.
            try {
                val value = synchronized(state) { state.work() }
                callback.onResult(0, Payload(value))
            } catch (e: Exception) {
                callback.onError(0, if (e is InvalidRequestException) ErrorStatus(e.errorCode, e.message) else ErrorStatus(9000, e.toString()))
            }
        }
    }

    internal fun requestPermissions(permissions: Set<Permission>, callback: SingleCallback) = serve(callback) {
        if (developerMode) granted += permissions
        permissions.filterTo(LinkedHashSet()) { it in granted }
    }

    internal fun readData(request: ReadDataRequest, callback: SingleCallback) = serve(callback) {
        val type = request.dataType
        DataTypeRegistry.getReadFields(type)
        if (request.byLocalDate != (type.name in byLocalDate)) throw InvalidRequestException(1002, "${type.name} isn't read that way")
        if (Permission.of(type, AccessType.READ) !in granted) throw InvalidRequestException(1002, "Reading ${type.name} wasn't granted")
        val time = request.timeFilter
        val date = request.dateFilter
        val source = request.sourceFilter
        val ids = request.idFilter
        val found = points.filter { p ->
            p.dataType == type &&
                (time == null || p.endTime > time.startMs && p.startTime < time.endMs) &&
                (date == null || localDate(p.startTime) in date.start..date.end) &&
                (source == null || p.appId in source.appIds) &&
                (ids == null || p.uid in ids.uids)
        }.sortedWith(compareBy({ it.startTime }, { it.endTime }))
            .let { if (request.ordering == Ordering.DESC) it.reversed() else it }
        if (request.byLocalDate) return@serve ReadDataResponse(found.take(request.limit), null)
        // The token is where the next page starts.
        val from = request.pageToken?.toInt() ?: 0
        val next = from + request.pageSize
        ReadDataResponse(found.drop(from).take(request.pageSize), if (next < found.size) "$next" else null)
    }

    private fun localDate(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
}
