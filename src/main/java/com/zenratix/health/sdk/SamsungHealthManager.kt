/*
 * Reads health data from Samsung Health's data store and converts it into HealthRecords for a sync
 * run. requestAuthorization calls connect, and readRawData runs its own connection step, before
 * either uses the store field that connect fills. readRawData looks the SDK type up in
 * SAMSUNG_TYPES, which gives Samsung's data type, the field taken as the value, the unit and any
 * extra fields. It then reads either by time, paged and ascending, or by day, newest days first,
 * depending on the type's daily flag. Availability is worked out through a memo that
 * invalidateAvailability clears.
 */
package com.zenratix.health.sdk

import android.app.Activity
import android.content.Context
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.HealthDataStore
import com.samsung.android.sdk.health.data.data.Field
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.internal.DataTypeRegistry
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DualTimeLocalTimeFilterSetter
import com.samsung.android.sdk.health.data.request.DualTimeOrderingSetter
import com.samsung.android.sdk.health.data.request.DualTimePageSizeSetter
import com.samsung.android.sdk.health.data.request.DualTimePageTokenSetter
import com.samsung.android.sdk.health.data.request.LocalDateFilter
import com.samsung.android.sdk.health.data.request.LocalDateLimitSetter
import com.samsung.android.sdk.health.data.request.LocalDateLocalDateFilterSetter
import com.samsung.android.sdk.health.data.request.LocalDateOrderingSetter
import com.samsung.android.sdk.health.data.request.LocalTimeFilter
import com.samsung.android.sdk.health.data.request.Ordering
import com.samsung.android.sdk.health.data.request.ReadDataRequest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/** Samsung Health as a provider. */
internal class SamsungHealthManager(
    val context: Context,
    val logger: (String) -> Unit,
    val dispatchers: DispatcherProvider,
) {
    private val availability = AvailabilityMemo()
    /**
     * Null until a connect succeeds; replaced on every connect.
     */
    @Volatile private var store: HealthDataStore? = null

    /** Whether Samsung Health's data service can be had here (memoised until [invalidateAvailability]). */
    fun computeAvailability(): Boolean = availability.value { runBlocking(block = availabilityWorkBlock()) }

    fun invalidateAvailability() = availability.invalidate()

    /**
     * Unlike a cached client, the store is fetched again on every call, on the IO dispatcher.
     */
    suspend fun connect(): Boolean = withThrowableBoundary(false, logger) {
        store = withContext(dispatchers.io) { HealthDataService.getStore(context) }
        true
    }

    /** Asks Samsung Health for read access to the SDK [types]; true only when all were granted. */
    suspend fun requestAuthorization(types: List<String>, activity: Activity): Boolean {
        if (!connect()) return false
        // Types Samsung doesn't supply are left out of the request.
        val dataTypes = withThrowableBoundary(null, logger) {
            // Ids without a Samsung entry, e.g. distanceWalkingRunning, drop out, and duplicates
            // collapse in the set.
            types.mapNotNull { SAMSUNG_TYPES[it] }.map { DataTypeRegistry.getDataType(it.name) }.toSet()
        } ?: return false
        // If store is still null the call returns false without asking.
        return withContext(dispatchers.io, requestAuthorizationBlock(dataTypes, store ?: return false, activity))
    }

    /** The records of SDK type [type] that end after [sinceMs], oldest first; null when unreadable. */
    suspend fun readRawData(type: String, sinceMs: Long): ProviderReadResult? {
        val spec = SAMSUNG_TYPES[type] ?: return null
        // Types kept by day use a different connection step from the rest; a false from it makes
        // the read give null.
        val connected = if (spec.daily) readRawDataDescendingConnectBlock() else readRawDataConnectBlock()
        if (!withContext(dispatchers.io, connected)) return null
        val store = store ?: return null
        val records = withThrowableBoundary(null, logger) {
            withContext(dispatchers.io) {
                val dataType = DataTypeRegistry.getDataType(spec.name)
                // first throws when no readable field has spec.field's name, while extra names
                // missing from the list are just left out.
                val fields = DataTypeRegistry.getReadFields(dataType).filterIsInstance<Field>()
                val field = fields.first { it.name == spec.field }
                val extra = fields.filter { it.name in spec.extra }
                // A daily type such as bodyMass is read by local date, the rest by time.
                val points = if (spec.daily) readByDay(store, dataType, sinceMs) else readByTime(store, dataType, sinceMs)
                // A value that isn't a Number becomes null, and extra fields without a numeric
                // value are left out of the record's map.
                points.map { p ->
                    HealthRecord(
                        p.startTime, p.endTime, (p.getValue(field) as? Number)?.toDouble(), spec.unit, RawDataSource(p.appId, p.deviceId),
                        extra.mapNotNull { f -> (p.getValue(f) as? Number)?.let { f.name to it.toDouble() } }.toMap(),
                    )
                }
            }
        } ?: return null
        // With no records both timestamps are null.
        return ProviderReadResult(UnifiedHealthData(type, records), records.maxOfOrNull { it.end }, records.minOfOrNull { it.start })
    }

    /** Oldest first, page after page. */
    private suspend fun readByTime(store: HealthDataStore, dataType: DataType, sinceMs: Long): List<HealthDataPoint> {
        val points = mutableListOf<HealthDataPoint>()
        var token: String? = null
        // A fresh builder per page; each request carries the previous page's token, null on the
        // first, and the loop stops when a page returns none.
        do {
            val builder = ReadDataRequest.DualTimeBuilder(dataType)
            // The filter runs from sinceMs with no upper bound and ascending order, so the points
            // come oldest first.
            DualTimeLocalTimeFilterSetter(builder)(LocalTimeFilter(sinceMs, Long.MAX_VALUE))
            DualTimeOrderingSetter(builder)(Ordering.ASC)
            DualTimePageSizeSetter(builder)(PAGE_SIZE)
            DualTimePageTokenSetter(builder)(token)
            val page = store.readData(builder.build())
            points += page.dataList
            token = page.pageToken
        } while (token != null)
        return points
    }

    /** A type kept by day: the latest days first, up to a limit, put back in time order. */
    private suspend fun readByDay(store: HealthDataStore, dataType: DataType, sinceMs: Long): List<HealthDataPoint> {
        val builder = ReadDataRequest.LocalDateBuilder(dataType)
        // The day is taken in the phone's zone, so a sinceMs at 14:00 local starts the filter at
        // that day's midnight, and points of that day ending at 09:00 are dropped below.
        val since = Instant.ofEpochMilli(sinceMs).atZone(ZoneId.systemDefault()).toLocalDate()
        LocalDateLocalDateFilterSetter(builder)(LocalDateFilter(since, LocalDate.MAX))
        LocalDateOrderingSetter(builder)(Ordering.DESC)
        // Descending with a limit keeps the newest DAY_LIMIT entries; reversing then puts them
        // oldest first, e.g. days 3, 2, 1 become 1, 2, 3.
        LocalDateLimitSetter(builder)(DAY_LIMIT)
        // The day of sinceMs may hold points already read.
        return store.readData(builder.build()).dataList.filter { it.endTime > sinceMs }.reversed()
    }

    /**
     * A Samsung data type, the field read as a record's value, its unit, whether it is kept by day, and
     * further fields of the same reading.
     */
    private class SamsungType(
        val name: String, val field: String, val unit: String, val daily: Boolean = false, val extra: List<String> = emptyList(),
    )

    /**
     * Field names in SAMSUNG_TYPES must match a readable field of their data type, or the field
     * lookup in readRawData throws.
     */
    private companion object {
        /**
         * Points asked per request in readByTime.
         */
        const val PAGE_SIZE = 500
        /**
         * The most entries readByDay takes in one request.
         */
        const val DAY_LIMIT = 1000

        // SDK type id to Samsung's type, by the names of CapabilityMatrix.samsungDataType.
        val SAMSUNG_TYPES = mapOf(
            "steps" to SamsungType("steps", "count", "count"),
            "activeEnergy" to SamsungType("activeEnergy", "calories", "kcal"),
            "heartRate" to SamsungType("HEART_RATE", "heartRate", "bpm"),
            "sleep" to SamsungType("SLEEP", "duration", "min"),
            "workout" to SamsungType("EXERCISE", "duration", "min"),
            "oxygenSaturation" to SamsungType("BLOOD_OXYGEN", "oxygenSaturation", "%"),
            "bodyMass" to SamsungType("BODY_COMPOSITION", "weight", "kg", daily = true),
            "bloodPressure" to SamsungType("BLOOD_PRESSURE", "systolic", "mmHg", extra = listOf("diastolic")),
            "bloodGlucose" to SamsungType("BLOOD_GLUCOSE", "glucose", "mg/dL"),
        )
    }
}
