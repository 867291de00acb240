package com.zenratix.health.sdk

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * The health SDK's entry point: the session and its credentials, the providers (Health Connect
 * "google", Samsung Health "samsung"), authorization, and background sync with its status. The
 * session, provider, tracked types and anchors live in the SYNC_PREFS_NAME preferences, the sync
 * state in its file; all of it survives restarts until [signOut].
 */
class ZenraTixHealthSDK private constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences(StorageKeys.SYNC_PREFS_NAME, Context.MODE_PRIVATE)
    private val logger: (String) -> Unit = { Log.i(TAG, it) }
    internal val dispatchers: DispatcherProvider = DefaultDispatcherProvider()
    internal val state = SyncStateStore(context)
    internal val healthConnect = HealthConnectManager(context, logger, dispatchers)
    internal val samsung = SamsungHealthManager(context, logger, dispatchers)
    internal val syncManager = SyncManager(this, logger)
    private var activity: WeakReference<Activity>? = null
    @Volatile internal var inForeground = false
        private set

    init {
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
    }

    // ---- Session ----

    val isSessionValid: Boolean
        get() = credential(SyncManager.KEY_HOST) != null && credential(SyncManager.KEY_USER_ID) != null &&
            credential(SyncManager.KEY_ACCESS_TOKEN) != null

    val storedCredentials: Map<String, Any?>
        get() = mapOf(
            "host" to credential(SyncManager.KEY_HOST),
            "userId" to credential(SyncManager.KEY_USER_ID),
            "accessToken" to credential(SyncManager.KEY_ACCESS_TOKEN),
            "refreshToken" to credential(SyncManager.KEY_REFRESH_TOKEN),
            "provider" to prefs.getString(KEY_PROVIDER, null),
        )

    /** The server; a host without a scheme gets https:// in front. */
    fun configure(host: String) {
        val trimmed = host.trim().trimEnd('/')
        val url = if ("://" in trimmed) trimmed else "https://$trimmed"
        prefs.edit().putString(SyncManager.KEY_HOST, url).apply()
    }

    /** The access token's expiry isn't kept: a stale token is refreshed when the server answers 401. */
    fun signIn(userId: String, accessToken: String, refreshToken: String?, expiresIn: Long?) {
        prefs.edit().putString(SyncManager.KEY_USER_ID, userId).apply()
        storeTokens(accessToken, refreshToken)
    }

    /** Cancels the work and forgets the session, provider, tracked types, anchors and sync state. */
    suspend fun signOut() = withContext(dispatchers.io) {
        WorkManager.getInstance(context).run {
            cancelUniqueWork(SyncDefaults.WORK_NAME_PERIODIC)
            cancelUniqueWork(SyncDefaults.WORK_NAME_EXPEDITED)
        }
        prefs.edit().clear().commit()
        state.clear()
    }

    internal fun credential(key: String): String? = prefs.getString(key, null)

    internal fun storeTokens(accessToken: String, refreshToken: String?) {
        prefs.edit()
            .putString(SyncManager.KEY_ACCESS_TOKEN, accessToken)
            .putString(SyncManager.KEY_REFRESH_TOKEN, refreshToken)
            .apply()
    }

    // ---- Providers ----

    /** The providers that can be had on this phone. */
    val availableProviders: List<Map<String, Any?>>
        get() = buildList {
            if (healthConnect.isAvailable()) add(provider(GOOGLE, "Health Connect"))
            if (samsung.computeAvailability()) add(provider(SAMSUNG, "Samsung Health"))
        }

    private fun provider(id: String, name: String) = mapOf("id" to id, "displayName" to name, "isAvailable" to true)

    fun invalidateSamsungAvailability() = samsung.invalidateAvailability()

    /** Stores the provider; null picks the first available one. False when unknown or unavailable. */
    fun setProvider(providerId: String?): Boolean {
        val available = availableProviders.map { it["id"] as String }
        val id = providerId ?: available.firstOrNull() ?: return false
        if (id !in available) return false
        prefs.edit().putString(KEY_PROVIDER, id).apply()
        return true
    }

    internal fun currentProvider(): String = prefs.getString(KEY_PROVIDER, null) ?: GOOGLE

    // ---- Authorization ----

    fun setActivity(activity: Activity?) {
        this.activity = activity?.let { WeakReference(it) }
    }

    /**
     * Asks the current provider for read access to [types] (reconciled for the provider and the OS
     * level), which join the tracked types; true only when all of them were granted.
     */
    suspend fun requestAuthorization(types: List<String>): Boolean {
        val provider = currentProvider()
        val reconciled = CapabilityReconciler.reconcileTrackedTypes(types, provider, Build.VERSION.SDK_INT)
        val tracked = (trackedTypes() + reconciled).distinct()
        prefs.edit().putString(KEY_TRACKED_TYPES, tracked.joinToString(",")).apply()
        val act = activity?.get() ?: return false
        if (reconciled.isEmpty()) return false
        return if (provider == SAMSUNG) samsung.requestAuthorization(reconciled, act)
        else healthConnect.requestPermissions(reconciled, act)
    }

    private fun trackedTypes(): List<String> =
        prefs.getString(KEY_TRACKED_TYPES, "").orEmpty().split(",").filter { it.isNotBlank() }

    /** The tracked types a run of [provider] syncs. */
    internal fun syncTypes(provider: String): List<String> =
        CapabilityReconciler.reconcileTrackedTypes(trackedTypes(), provider, Build.VERSION.SDK_INT)

    // ---- Sync ----

    /** Periodic sync every SYNC_INTERVAL_MINUTES; an immediate run is armed by resetAnchors or resumeSync. */
    fun startBackgroundSync() {
        val request = PeriodicWorkRequestBuilder<SyncWorker>(SyncDefaults.SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES)
            .setInitialDelay(SyncDefaults.SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(SyncDefaults.WORK_NAME_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** The title and body of the notification shown while a run is in progress. */
    fun setSyncNotification(title: String, body: String) {
        prefs.edit().putString(KEY_NOTIFICATION_TITLE, title).putString(KEY_NOTIFICATION_BODY, body).apply()
    }

    internal fun syncNotification(): Pair<String, String>? {
        val title = prefs.getString(KEY_NOTIFICATION_TITLE, null) ?: return null
        return title to prefs.getString(KEY_NOTIFICATION_BODY, "").orEmpty()
    }

    /** Drops the anchors (and any interrupted run) and arms one immediate full run. */
    fun resetAnchors() {
        prefs.edit().remove(StorageKeys.KEY_ANCHORS).apply()
        state.update { it.copy(sentCount = 0, completedTypes = 0, initialExportDone = false, session = null) }
        armRun()
    }

    fun hasResumableSyncSession(): Boolean = state.get().session != null

    /** Arms one immediate run that goes on with the interrupted one; the status shows it syncing from now on. */
    fun resumeSync() {
        state.update { it.copy(isSyncing = true) }
        armRun()
    }

    private fun armRun() {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(SyncDefaults.WORK_NAME_EXPEDITED, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    val syncStatus: Map<String, Any?>
        get() = state.get().let {
            mapOf(
                "sentCount" to it.sentCount,
                "completedTypes" to it.completedTypes,
                "initialExportDone" to it.initialExportDone,
                "isSyncing" to it.isSyncing,
                "hasResumableSession" to (it.session != null),
                "lastBatchIds" to it.lastBatchIds,
            )
        }

    fun onForeground() {
        inForeground = true
    }

    fun onBackground() {
        inForeground = false
    }

    // ---- Anchors: per provider and type, the end of the last record sent ----

    @Synchronized
    internal fun anchor(provider: String, type: String): Long =
        anchors()["$provider:$type"]?.jsonPrimitive?.long ?: 0L

    @Synchronized
    internal fun setAnchor(provider: String, type: String, endMs: Long) {
        val next = JsonObject(anchors() + ("$provider:$type" to JsonPrimitive(endMs)))
        prefs.edit().putString(StorageKeys.KEY_ANCHORS, next.toString()).apply()
    }

    private fun anchors(): JsonObject =
        prefs.getString(StorageKeys.KEY_ANCHORS, null)?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())

    companion object {
        private const val TAG = "ZenraTixHealthSDK"
        private const val GOOGLE = "google"
        private const val SAMSUNG = "samsung"
        private const val KEY_PROVIDER = "provider"
        private const val KEY_TRACKED_TYPES = "tracked_types"
        private const val KEY_NOTIFICATION_TITLE = "notification_title"
        private const val KEY_NOTIFICATION_BODY = "notification_body"

        @Volatile private var instance: ZenraTixHealthSDK? = null

        /** Makes the one instance from the application context; later calls with that context keep it. */
        @JvmStatic
        fun initialize(context: Context): ZenraTixHealthSDK = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { it.context === app } ?: ZenraTixHealthSDK(app).also { instance = it }
        }

        @JvmStatic
        fun getInstance(): ZenraTixHealthSDK =
            instance ?: throw IllegalStateException("ZenraTixHealthSDK.initialize(context) was not called")
    }
}
