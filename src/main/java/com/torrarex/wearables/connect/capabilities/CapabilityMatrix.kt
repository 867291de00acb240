/*
 * Holds a fixed table of health data types, each tied to the Health Connect record classes it
 * reads and an optional string for the PROVIDER_SAMSUNG provider. From that table it answers which
 * types a provider can supply, which to ask for, and which came back without permission. Queries
 * go through the id-keyed map built from ALL, so a type absent from ALL behaves as unsupported
 * everywhere. The usual flow is requestableTypeIds to pick types, then hcPermissionsFor or
 * hcPermissions to turn them into READ permission strings, then diagnoseMissing against the
 * granted set once the request returns.
 */
package com.torrarex.wearables.connect.capabilities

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
import kotlin.reflect.KClass

/** Source of truth for what each data type needs + which providers/platforms supply it. */
object CapabilityMatrix {

    /**
     * Provider keys are compared by exact string equality in providerSupports, so any other
     * spelling or case yields no supported types.
     */
    const val PROVIDER_GOOGLE = "google"
    const val PROVIDER_SAMSUNG = "samsung"

    /**
     * List order sets the order of every result built from it. 12 of the DataTypeId entries appear
     * here, and every one has at least one record class, so PROVIDER_GOOGLE supports all 12 while
     * PROVIDER_SAMSUNG supports the 9 whose samsungDataType is set.
     */
    val ALL: List<TypeCapability> = listOf(
        TypeCapability(
            DataTypeId.STEPS, hcRecords = listOf(StepsRecord::class), hcExtraPermissions = emptyList(), samsungDataType = "steps",
            realDeviceVerified = true, granularity = Granularity.SESSION,
        ),
        TypeCapability(
            DataTypeId.ACTIVE_ENERGY, hcRecords = listOf(ActiveCaloriesBurnedRecord::class), samsungDataType = "activeEnergy",
            realDeviceVerified = true, granularity = Granularity.SESSION,
        ),
        TypeCapability(
            DataTypeId.DISTANCE, hcRecords = listOf(DistanceRecord::class), samsungDataType = null,
            realDeviceVerified = false, granularity = Granularity.SESSION,
        ),
        TypeCapability(
            DataTypeId.HEART_RATE, hcRecords = listOf(HeartRateRecord::class), samsungDataType = "HEART_RATE",
            realDeviceVerified = true, granularity = Granularity.TIMESERIES,
        ),
        TypeCapability(
            DataTypeId.RESTING_HEART_RATE, hcRecords = listOf(RestingHeartRateRecord::class), samsungDataType = null,
            realDeviceVerified = true, granularity = Granularity.DAILY,
        ),
        TypeCapability(
            DataTypeId.HRV, hcRecords = listOf(HeartRateVariabilityRmssdRecord::class), samsungDataType = null,
            realDeviceVerified = true, granularity = Granularity.TIMESERIES,
        ),
        TypeCapability(
            DataTypeId.SLEEP, hcRecords = listOf(SleepSessionRecord::class), samsungDataType = "SLEEP",
            realDeviceVerified = true, granularity = Granularity.SESSION,
        ),
        TypeCapability(
            DataTypeId.WORKOUT, hcRecords = listOf(ExerciseSessionRecord::class), samsungDataType = "EXERCISE",
            realDeviceVerified = true, granularity = Granularity.SESSION,
        ),
        TypeCapability(
            DataTypeId.OXYGEN_SATURATION, hcRecords = listOf(OxygenSaturationRecord::class), samsungDataType = "BLOOD_OXYGEN",
            realDeviceVerified = true, granularity = Granularity.TIMESERIES,
        ),
        TypeCapability(
            DataTypeId.BODY_MASS, hcRecords = listOf(WeightRecord::class), samsungDataType = "BODY_COMPOSITION",
            realDeviceVerified = true, granularity = Granularity.DAILY,
        ),
        TypeCapability(
            DataTypeId.BLOOD_PRESSURE,
            hcRecords = listOf(BloodPressureRecord::class), samsungDataType = "BLOOD_PRESSURE",
            platformGates = listOf(PlatformGate(minSdk = 34, note = "Android 14+ data availability")),
            realDeviceVerified = true, granularity = Granularity.PAIRED,
        ),
        TypeCapability(
            DataTypeId.BLOOD_GLUCOSE,
            hcRecords = listOf(BloodGlucoseRecord::class), samsungDataType = "BLOOD_GLUCOSE",
            platformGates = listOf(PlatformGate(minSdk = 34, note = "Android 14+ data availability")),
            realDeviceVerified = true, granularity = Granularity.TIMESERIES,
        ),
    )

    /**
     * associateBy keeps the last entry for a repeated id, and each id appears once in ALL.
     */
    private val BY_ID: Map<DataTypeId, TypeCapability> = ALL.associateBy { it.dataTypeId }

    /**
     * Returns null for ids such as STRESS or ECG that are declared in DataTypeId but have no row
     * in ALL.
     */
    fun forType(typeId: DataTypeId): TypeCapability? = BY_ID[typeId]

    /**
     * Null either when no DataTypeId has this exact string or when the matching id has no row in
     * ALL.
     */
    fun forSdkTypeId(sdkTypeId: String): TypeCapability? =
        DataTypeId.fromSdkTypeId(sdkTypeId)?.let { BY_ID[it] }

    /** Data types `provider` supports on `sdkInt`, honoring per-provider mapping + platform gates. */
    fun supportedTypeIds(provider: String, sdkInt: Int): List<DataTypeId> =
        ALL.filter { providerSupports(provider, it) && platformGatesPass(it.platformGates, sdkInt) }
            .map { it.dataTypeId }

    /** [supportedTypeIds] minus `permanentlyDenied` — the set to actually request this round. */
    fun requestableTypeIds(
        provider: String,
        sdkInt: Int,
        permanentlyDenied: Set<DataTypeId> = emptySet(),
    ): List<DataTypeId> =
        supportedTypeIds(provider, sdkInt).filter { it !in permanentlyDenied }

    /**
     * Post-[requested] types that came back denied, given [granted] (READ permission strings) and a
     * `resolver` mapping each [KClass] to its permission string (e.g.
     * `HealthPermission.getReadPermission(...)`). A type is denied if unsupported or any read perm is
     * missing.
     */
    fun diagnoseMissing(
        requested: List<DataTypeId>,
        granted: Set<String>,
        resolver: (KClass<out Record>) -> String,
    ): List<DataTypeId> = requested.filter { t ->
        val perms = hcPermissionsFor(t, resolver)
        // A type with no permissions at all, such as one missing from ALL, is reported as denied
        // rather than treated as satisfied, so requesting ECG always lands in the result.
        perms.isEmpty() || perms.any { it !in granted }
    }

    /** De-duplicated Health Connect READ permission strings [typeId] needs (via [resolver]). */
    fun hcPermissionsFor(typeId: DataTypeId, resolver: (KClass<out Record>) -> String): List<String> {
        // Unknown ids short-circuit to an empty list, which diagnoseMissing reads as denied.
        val cap = BY_ID[typeId] ?: return emptyList()
        // Record permissions come first, then the extra ones. distinct drops a later repeat, so an
        // extra permission equal to a record's READ string is returned once.
        return (cap.hcRecords.mapNotNull(resolver) + cap.hcExtraPermissions).distinct()
    }

    /** [hcPermissionsFor] via real `HealthPermission.getReadPermission`. */
    fun hcPermissions(typeId: DataTypeId): List<String> =
        hcPermissionsFor(typeId) { HealthPermission.getReadPermission(it) }

    /** Convenience: HC permissions from an SDK type id string; empty for unknown / no-HC types. */
    fun hcPermissions(sdkTypeId: String): List<String> =
        forSdkTypeId(sdkTypeId)?.let { hcPermissions(it.dataTypeId) } ?: emptyList()

    /**
     * For example, with PROVIDER_SAMSUNG the rows DISTANCE, RESTING_HEART_RATE and HRV drop out
     * because their samsungDataType is null.
     */
    private fun providerSupports(provider: String, cap: TypeCapability): Boolean = when (provider) {
        PROVIDER_GOOGLE -> cap.hcRecords.isNotEmpty()
        PROVIDER_SAMSUNG -> cap.samsungDataType != null
        else -> false
    }

    /**
     * Only minSdk is consulted, and a null minSdk or an empty gate list passes. Example:
     * BLOOD_PRESSURE on sdkInt 33 fails 33 >= 34, so supportedTypeIds(PROVIDER_SAMSUNG, 33) yields
     * 7 types, while on 34 it yields 9.
     */
    private fun platformGatesPass(gates: List<PlatformGate>, sdkInt: Int): Boolean =
        gates.all { it.minSdk == null || sdkInt >= it.minSdk }
}
