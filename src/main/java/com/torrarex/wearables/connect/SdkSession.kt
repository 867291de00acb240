package com.torrarex.wearables.connect

import android.app.Activity

/**
 * Seam between MainActivity's wiring logic and the concrete SDK — lets
 * the wiring be tested off-device with a fake.
 */
internal interface SdkSession {
    fun hasSession(): Boolean

    /**
     * Suspends, so callers must be in a coroutine.
     */
    suspend fun seed(session: OwSession)

    /**
     * A null return means no session is stored.
     */
    fun storedSession(): OwSession?

    /** `null` provider id = auto-pick SDK default. Returns false if unknown. */
    fun selectProvider(providerId: String?): Boolean

    /** Persisted provider id, or null. */
    fun storedProvider(): String?

    fun availableProviders(): List<ProviderInfo>

    suspend fun startBackgroundSync()

    /** Arm one immediate run. */
    suspend fun syncNow()

    /** The SDK's sync progress. */
    fun syncStatus(): SyncProgress

    /** Drop completion anchors. */
    fun resetAnchors()

    /** Set the current activity; null clears it. */
    fun setActivity(activity: Activity?)

    /** Called when the host comes to the foreground. */
    fun onForeground()

    /** Called when the host goes to the background. */
    fun onBackground()

    /** Drop the cached Samsung availability. */
    fun invalidateSamsungAvailability()

    /** Batch ids of the most recent run. */
    fun lastRunBatchIds(): List<String>

    /**
     * Suspends until sign-out finishes.
     */
    suspend fun signOut()

    /** The subset of [types] found missing by a live permission query; null when unknown. */
    suspend fun liveMissingPermissionTypes(types: List<String>): List<String>?

    /** The provider-missing subset of [types]. */
    suspend fun missingPermissionTypes(types: List<String>): List<String>

    /**
     * Suspends until the authorization request returns its Boolean result.
     */
    suspend fun requestAuthorization(types: List<String>): Boolean
}
