/*
 * Checks DataTypeRegistry: a known name resolves to a DataType whose read fields it lists, while
 * the same name in other case fails with code 9003.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.data.Field
import com.samsung.android.sdk.health.data.error.InvalidRequestException
import com.samsung.android.sdk.health.data.error.PlatformInternalException
import com.samsung.android.sdk.health.data.request.DataType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DataTypeRegistryTest {
    @Test
    fun resolvesKnownNamesAndRefusesUnknownOnes() {
        val steps = DataTypeRegistry.getDataType("steps")
        assertEquals(listOf(Field("count")), DataTypeRegistry.getReadFields(steps))
        assertEquals(9003, assertThrows(PlatformInternalException::class.java) { DataTypeRegistry.getDataType("STEPS") }.errorCode)
        // A DataType built directly with the same name is still refused, with 1001.
        assertEquals(1001, assertThrows(InvalidRequestException::class.java) { DataTypeRegistry.getReadFields(DataType("steps")) }.errorCode)
    }
}
