package com.zenratix.health.sdk

import com.torrarex.wearables.connect.OwSdkSession
import healthconnect.HealthConnectStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoHealthConnectTest {
    @Test
    fun healthConnectIsNeitherOfferedNorSelectable() {
        HealthConnectStandIn.remove()
        val sdk = OwSdkSession(SyncTestHost.app)
        assertEquals(emptyList<String>(), sdk.availableProviders().map { it.id })
        assertFalse(sdk.selectProvider("google"))
        assertNull(runBlocking { sdk.liveMissingPermissionTypes(listOf("steps")) })
    }
}
