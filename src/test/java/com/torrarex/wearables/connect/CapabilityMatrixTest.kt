/*
 * Checks CapabilityMatrix: which DataTypeIds a provider may request at a given platform level, and
 * how type names map to Health Connect read permissions.
 */
package com.torrarex.wearables.connect

import com.torrarex.wearables.connect.capabilities.CapabilityMatrix
import com.torrarex.wearables.connect.capabilities.DataTypeId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CapabilityMatrixTest {
    @Test
    fun requestableTypesFollowProviderAndPlatformGates() {
        // Twelve types for google at 34; at 33 blood pressure and blood glucose drop out, leaving
        // 10.
        val google34 = CapabilityMatrix.requestableTypeIds("google", 34)
        assertEquals(12, google34.size)
        val google33 = CapabilityMatrix.requestableTypeIds("google", 33)
        assertEquals(google34 - DataTypeId.BLOOD_PRESSURE - DataTypeId.BLOOD_GLUCOSE, google33)
        // samsung lacks distance, resting heart rate and HRV, so 12 - 3 = 9 types.
        val samsung = CapabilityMatrix.requestableTypeIds("samsung", 34)
        assertEquals(
            google34 - DataTypeId.DISTANCE - DataTypeId.RESTING_HEART_RATE - DataTypeId.HRV,
            samsung,
        )
        // An unknown provider gets an empty set.
        assertTrue(CapabilityMatrix.requestableTypeIds("fitbit", 34).isEmpty())
        // The third argument excludes types, so without STEPS 11 remain.
        assertEquals(
            google34 - DataTypeId.STEPS,
            CapabilityMatrix.requestableTypeIds("google", 34, setOf(DataTypeId.STEPS)),
        )
    }

    @Test
    fun permissionsAndMissingTypes() {
        assertEquals(listOf("android.permission.health.READ_STEPS"), CapabilityMatrix.hcPermissions("steps"))
        assertTrue(CapabilityMatrix.hcPermissions("bodyTemperature").isEmpty())
        assertTrue(CapabilityMatrix.hcPermissions("nope").isEmpty())
        // The lambda builds each permission from the record class name; only READ_STEPS is held,
        // so SLEEP and ECG are missing, in input order.
        val missing = CapabilityMatrix.diagnoseMissing(
            listOf(DataTypeId.STEPS, DataTypeId.SLEEP, DataTypeId.ECG),
            setOf("android.permission.health.READ_STEPS"),
        ) { "android.permission.health.READ_" + it.simpleName!!.removeSuffix("Record").uppercase() }
        assertEquals(listOf(DataTypeId.SLEEP, DataTypeId.ECG), missing)
    }
}
