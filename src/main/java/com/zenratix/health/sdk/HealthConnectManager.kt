/*
 * Reads health records from Health Connect and turns them into the SDK's HealthRecord shape for a
 * sync run. connect creates the shared client once Health Connect reports itself available.
 * grantedPermissions, requestPermissions and readRecords all call connect first, so any of them
 * can be the first call made. readRecords maps an SDK type id to a record class through RECORDS,
 * checks that class's read permission, pages through the store and converts each record with
 * toHealthRecords and source. permissionsFor uses the same RECORDS table, so a type id missing
 * there can be neither requested nor read.
 */
package com.zenratix.health.sdk

import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import kotlin.reflect.KClass
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withContext

/** Health Connect as a provider: availability, read permissions and the reads of one sync run. */
internal class HealthConnectManager(
    private val context: Context,
    private val logger: (String) -> Unit,
    private val dispatchers: DispatcherProvider,
) {
    /**
     * Set only by connect and read afterwards with !!, so every use must follow a connect that
     * returned true; volatile so a client created on one thread is seen from the others.
     */
    @Volatile private var client: HealthConnectClient? = null

    /**
     * Only SDK_AVAILABLE counts; any other status gives false.
     */
    fun isAvailable(): Boolean =
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    /** Obtains the client; false when Health Connect can't be had on this phone. */
    suspend fun connect(): Boolean = client != null || withThrowableBoundary(false, logger) {
        // Once client is set, connect returns true at once without checking availability again, so
        // this block runs only while client is still null.
        if (!isAvailable()) return@withThrowableBoundary false
        client = HealthConnectClient.getOrCreate(context)
        true
    }

    /** The read permissions the SDK [types] need. */
    fun permissionsFor(types: List<String>): Set<String> =
        types.mapNotNull { RECORDS[it] }.map { HealthPermission.getReadPermission(it) }.toSet()

    suspend fun grantedPermissions(): Set<String> {
        // Connecting first is what makes the client!! below non-null.
        if (!connect()) return emptySet()
        return withThrowableBoundary(emptySet(), logger) { client!!.permissionController.getGrantedPermissions() }
    }

    /**
     * Asks for the read permissions of [types] through the activity's result registry (call on the
     * main thread); true only when all of them were granted.
     */
    suspend fun requestPermissions(types: List<String>, activity: Activity): Boolean {
        // Unknown type ids fall out in permissionsFor, so e.g. ["steps", "foo"] asks only for the
        // steps read permission.
        val permissions = permissionsFor(types)
        if (permissions.isEmpty() || !connect()) return false
        // Only a ComponentActivity has the result registry the contract is launched through; any
        // other Activity gives false without asking.
        val registry = (activity as? ComponentActivity)?.activityResultRegistry ?: return false
        val deferred = CompletableDeferred<Set<String>>()
        // The registry key is fixed, so the launcher is unregistered in finally before another
        // request can register under the same key.
        val launcher = registry.register(
            "com.zenratix.health.sdk.permissions",
            PermissionController.createRequestPermissionResultContract(),
        ) { granted -> deferred.complete(granted) }
        return try {
            launcher.launch(permissions)
            // A partial grant gives false here, though readRecords can still read the granted
            // types.
            awaitGranted(deferred).containsAll(permissions)
        } finally {
            launcher.unregister()
        }
    }

    /**
     * The records of SDK type [type] that end after [sinceMs], oldest first, read page by page;
     * null when the type has no record class here, Health Connect can't be had or its read
     * permission isn't granted (a partial grant reads only the granted types).
     */
    suspend fun readRecords(type: String, sinceMs: Long): ProviderReadResult? {
        val recordClass = RECORDS[type] ?: return null
        // A false from readRecordsInternalBlock ends the read with null before any permission
        // check.
        if (!readRecordsInternalBlock(this)) return null
        // Checked per type: with steps granted and heart rate refused, steps is read and heart
        // rate gives null.
        if (HealthPermission.getReadPermission(recordClass) !in grantedPermissions()) return null
        return withThrowableBoundary(null, logger) {
            withContext(dispatchers.io) {
                val records = mutableListOf<HealthRecord>()
                var pageToken: String? = null
                // Each page holds at most PAGE_SIZE records; the loop ends when a response carries
                // no next page token.
                do {
                    val response = client!!.readRecords(
                        ReadRecordsRequest(
                            recordClass,
                            TimeRangeFilter.after(Instant.ofEpochMilli(sinceMs)),
                            pageSize = PAGE_SIZE,
                            pageToken = pageToken,
                        )
                    )
                    // One Health Connect record can become several HealthRecords (one per
                    // heart-rate sample) or none (an unmapped class).
                    response.records.flatMapTo(records) { toHealthRecords(it) }
                    pageToken = response.pageToken
                } while (pageToken != null)
                // sinceMs is the end of the last record already sent, so a record ending exactly
                // there is dropped; e.g. with sinceMs 1000, ends of 1000 and 1500 leave only the
                // 1500 one.
                val fresh = records.filter { it.end > sinceMs }
                // With no fresh records both timestamps are null; otherwise they are the latest
                // end and the earliest start.
                ProviderReadResult(
                    UnifiedHealthData(type, fresh),
                    maxTimestamp = fresh.maxOfOrNull { it.end },
                    minTimestamp = fresh.minOfOrNull { it.start },
                )
            }
        }
    }

    private fun toHealthRecords(r: Record): List<HealthRecord> {
        val source = source(r.metadata)
        // A point reading: start and end are the same instant.
        fun at(time: Instant, value: Double?, unit: String, extra: Map<String, Double> = emptyMap()) =
            listOf(HealthRecord(time.toEpochMilli(), time.toEpochMilli(), value, unit, source, extra))
        fun span(start: Instant, end: Instant, value: Double?, unit: String) =
            listOf(HealthRecord(start.toEpochMilli(), end.toEpochMilli(), value, unit, source))
        // Fractional minutes of a session, e.g. 90 seconds gives 1.5.
        fun minutes(start: Instant, end: Instant) = Duration.between(start, end).toMillis() / 60_000.0
        // Interval counts and sessions keep their span, instantaneous readings become point
        // records, and blood pressure keeps diastolic in extra beside the systolic value.
        return when (r) {
            is StepsRecord -> span(r.startTime, r.endTime, r.count.toDouble(), "count")
            is ActiveCaloriesBurnedRecord -> span(r.startTime, r.endTime, r.energy.inKilocalories, "kcal")
            is DistanceRecord -> span(r.startTime, r.endTime, r.distance.inMeters, "m")
            is HeartRateRecord -> r.samples.flatMap { at(it.time, it.beatsPerMinute.toDouble(), "bpm") }
            is RestingHeartRateRecord -> at(r.time, r.beatsPerMinute.toDouble(), "bpm")
            is HeartRateVariabilityRmssdRecord -> at(r.time, r.heartRateVariabilityMillis, "ms")
            is SleepSessionRecord -> span(r.startTime, r.endTime, minutes(r.startTime, r.endTime), "min")
            is ExerciseSessionRecord -> span(r.startTime, r.endTime, minutes(r.startTime, r.endTime), "min")
            is OxygenSaturationRecord -> at(r.time, r.percentage.value, "%")
            is WeightRecord -> at(r.time, r.weight.inKilograms, "kg")
            is BloodPressureRecord -> at(
                r.time, r.systolic.inMillimetersOfMercury, "mmHg",
                mapOf("diastolic" to r.diastolic.inMillimetersOfMercury),
            )
            is BloodGlucoseRecord -> at(r.time, r.level.inMillimolesPerLiter, "mmol/L")
            else -> emptyList()
        }
    }

    /**
     * An empty package name becomes null; the device id joins manufacturer and model with a space,
     * so only a model "X1" gives "X1" and neither gives null.
     */
    private fun source(metadata: Metadata) = RawDataSource(
        appId = metadata.dataOrigin.packageName.ifEmpty { null },
        deviceId = metadata.device?.let { listOfNotNull(it.manufacturer, it.model).joinToString(" ") }?.ifEmpty { null },
    )

    companion object {
        private const val PAGE_SIZE = 1000

        /** The Health Connect record class of each SDK type id. */
        val RECORDS: Map<String, KClass<out Record>> = mapOf(
            "steps" to StepsRecord::class,
            "activeEnergy" to ActiveCaloriesBurnedRecord::class,
            "distanceWalkingRunning" to DistanceRecord::class,
            "heartRate" to HeartRateRecord::class,
            "restingHeartRate" to RestingHeartRateRecord::class,
            "heartRateVariabilitySDNN" to HeartRateVariabilityRmssdRecord::class,
            "sleep" to SleepSessionRecord::class,
            "workout" to ExerciseSessionRecord::class,
            "oxygenSaturation" to OxygenSaturationRecord::class,
            "bodyMass" to WeightRecord::class,
            "bloodPressure" to BloodPressureRecord::class,
            "bloodGlucose" to BloodGlucoseRecord::class,
        )
    }
}
