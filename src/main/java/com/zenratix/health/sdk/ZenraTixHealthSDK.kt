package com.zenratix.health.sdk

import android.app.Activity
import android.content.Context

/** The health SDK's entry point: session, providers, authorization and background sync. */
class ZenraTixHealthSDK private constructor(private val context: Context) {

    val isSessionValid: Boolean get() = TODO("issue 5: health SDK")
    val storedCredentials: Map<String, Any?> get() = TODO("issue 5: health SDK")
    val availableProviders: List<Map<String, Any?>> get() = TODO("issue 5: health SDK")
    val syncStatus: Map<String, Any?> get() = TODO("issue 5: health SDK")

    fun setActivity(activity: Activity?): Unit = TODO("issue 5: health SDK")
    fun configure(host: String): Unit = TODO("issue 5: health SDK")
    fun signIn(userId: String, accessToken: String, refreshToken: String?, expiresIn: Long?): Unit =
        TODO("issue 5: health SDK")
    fun setProvider(providerId: String?): Boolean = TODO("issue 5: health SDK")
    fun invalidateSamsungAvailability(): Unit = TODO("issue 5: health SDK")
    suspend fun requestAuthorization(types: List<String>): Boolean = TODO("issue 5: health SDK")
    fun startBackgroundSync(): Unit = TODO("issue 5: health SDK")
    fun setSyncNotification(title: String, body: String): Unit = TODO("issue 5: health SDK")
    fun resetAnchors(): Unit = TODO("issue 5: health SDK")
    fun hasResumableSyncSession(): Boolean = TODO("issue 5: health SDK")
    fun resumeSync(): Unit = TODO("issue 5: health SDK")
    suspend fun signOut(): Unit = TODO("issue 5: health SDK")
    fun onForeground(): Unit = TODO("issue 5: health SDK")
    fun onBackground(): Unit = TODO("issue 5: health SDK")

    companion object {
        @Volatile private var instance: ZenraTixHealthSDK? = null

        /** Makes the one instance from the application context; later calls keep it. */
        @JvmStatic
        fun initialize(context: Context): ZenraTixHealthSDK = instance ?: synchronized(this) {
            instance ?: ZenraTixHealthSDK(context.applicationContext).also { instance = it }
        }

        @JvmStatic
        fun getInstance(): ZenraTixHealthSDK =
            instance ?: throw IllegalStateException("ZenraTixHealthSDK.initialize(context) was not called")
    }
}
