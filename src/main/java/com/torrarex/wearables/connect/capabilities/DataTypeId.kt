/*
 * Names the health data types with the string id each one carries, and converts such a string back
 * to its entry.
 */
package com.torrarex.wearables.connect.capabilities

/** Stable catalog of health data types; typed `sdkTypeId`. See [CapabilityMatrix]. */
enum class DataTypeId(val sdkTypeId: String) {
    STEPS("steps"),
    ACTIVE_ENERGY("activeEnergy"),
    DISTANCE("distanceWalkingRunning"),
    HEART_RATE("heartRate"),
    RESTING_HEART_RATE("restingHeartRate"),
    HRV("heartRateVariabilitySDNN"),
    SLEEP("sleep"),
    WORKOUT("workout"),
    OXYGEN_SATURATION("oxygenSaturation"),
    BODY_MASS("bodyMass"),
    BLOOD_PRESSURE("bloodPressure"),
    BLOOD_GLUCOSE("bloodGlucose"),
    TEMPERATURE("bodyTemperature"),
    RESPIRATORY_RATE("respiratoryRate"),
    VO2_MAX("vo2Max"),
    STRESS("stress"),
    ECG("ecg");

    companion object {
        /**
         * Scans entries in declaration order with exact, case-sensitive matching, and an unmatched
         * string gives null.
         */
        fun fromSdkTypeId(id: String): DataTypeId? = entries.firstOrNull { it.sdkTypeId == id }
    }
}
