package com.zenratix.health.sdk

import android.os.Build

/**
 * Reconciliation of the requested tracked-types allow-list against the health
 * provider and the platform generation.
 */
internal object CapabilityReconciler {

    /** Types kept when the provider is Samsung. */
    private val samsungSupportedTypes: Set<String> = setOf(
        "steps", "activeEnergy", "heartRate", "sleep", "workout", "oxygenSaturation",
        "bloodGlucose", "bloodPressure", "flightsClimbed", "bodyTemperature", "bodyMass",
        "bodyFatPercentage", "leanBodyMass", "height", "bmi", "water",
    )

    /** Types disabled below Android 14. */
    private val android14GatedTypes: Set<String> = setOf("bloodGlucose", "bloodPressure")

    /**
     * Filters the stored types; never adds a type that is not stored.
     *
     * - Samsung: keep only [samsungSupportedTypes].
     * - Android < 14: drop [android14GatedTypes].
     */
    fun reconcileTrackedTypes(
        stored: List<String>,
        providerId: String,
        sdkInt: Int,
    ): List<String> {
        // UPSIDE_DOWN_CAKE is API 34 (Android 14), so an sdkInt of 33 or lower drops the gated
        // types.
        val gated = if (sdkInt < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) android14GatedTypes else emptySet()
        return stored.filter { type ->
            if (type in gated) return@filter false
            // Exact, case-sensitive match. Other providers keep every ungated type. Example:
            // [steps, bloodGlucose, vo2Max] on samsung gives [steps, bloodGlucose] at sdk 34 and
            // [steps] at sdk 33. Order and duplicates are kept.
            if (providerId == "samsung") {
                type in samsungSupportedTypes
            } else {
                true
            }
        }
    }

    /** Types unavailable on this platform generation. */
    fun platformGatedTypeIds(sdkInt: Int): Set<String> =
        if (sdkInt < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) android14GatedTypes else emptySet()
}
