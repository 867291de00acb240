/*
 * Checks the pure decisions of HcPermissionRefresh: when a refresh is due, which types count as
 * denied, and when a partial-permission diagnosis clears.
 */
package com.torrarex.wearables.connect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HcPermissionRefreshTest {
    @Test
    fun throttleIsInclusiveAtThirtySeconds() {
        // Never refreshed counts as due; 30,999 - 1,000 = 29,999 ms is not due, while 30,000 ms
        // is.
        assertTrue(HcPermissionRefresh.isDue(null, 0))
        assertFalse(HcPermissionRefresh.isDue(1_000, 30_999))
        assertTrue(HcPermissionRefresh.isDue(1_000, 31_000))
    }

    @Test
    fun deniedTypesKeepRequestableOrderAndPassUnknownOn() {
        assertNull(HcPermissionRefresh.deniedTypes(listOf("steps"), null))
        // A null second list gives null; otherwise the result keeps the first list's order and
        // leaves out "x", which is not in the first list.
        assertEquals(listOf("steps", "sleep"), HcPermissionRefresh.deniedTypes(listOf("steps", "sleep", "weight"), listOf("sleep", "steps", "x")))
    }

    @Test
    fun partialDiagnosisClearsOnlyWhenNothingIsDenied() {
        assertNull(HcPermissionRefresh.recoveredDiagnosis(DataDiagnosis.PERMISSIONS_PARTIAL, emptyList()))
        assertEquals(DataDiagnosis.PERMISSIONS_PARTIAL, HcPermissionRefresh.recoveredDiagnosis(DataDiagnosis.PERMISSIONS_PARTIAL, listOf("steps")))
        assertEquals(DataDiagnosis.SERVER_ERROR, HcPermissionRefresh.recoveredDiagnosis(DataDiagnosis.SERVER_ERROR, emptyList()))
    }
}
