package com.torrarex.wearables.connect

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import com.zenratix.health.sdk.ZenraTixHealthSDK
import com.torrarex.wearables.R
import com.torrarex.wearables.connect.capabilities.CapabilityMatrix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [SdkSession] backed by the [ZenraTixHealthSDK] instance and Health Connect. Also supplies
 * the live Health Connect permission probe.
 */
class OwSdkSession(private val context: Context) : SdkSession {

    /**
     * Looked up on every access rather than held, so each call uses whatever instance getInstance
     * returns at that moment.
     */
    private val sdk: ZenraTixHealthSDK
        get() = ZenraTixHealthSDK.getInstance()

    override fun setActivity(activity: Activity?) = sdk.setActivity(activity)
    override fun hasSession(): Boolean = sdk.isSessionValid
    override suspend fun seed(session: OwSession) {
        // Configure the host, then sign in with explicit tokens.
        sdk.configure(session.host)
        sdk.signIn(session.userId, session.accessToken, session.refreshToken, null)
    }
    override fun selectProvider(providerId: String?): Boolean = sdk.setProvider(providerId)
    override fun storedProvider(): String? = sdk.storedCredentials["provider"] as? String
    /**
     * With no stored provider, permission filtering assumes Google.
     */
    private fun currentProvider(): String = storedProvider() ?: Providers.GOOGLE

    override fun availableProviders(): List<ProviderInfo> =
        sdk.availableProviders.mapNotNull { m ->
            val id = m["id"] as? String ?: return@mapNotNull null
            ProviderInfo(
                id = id,
                displayName = m["displayName"] as? String ?: id,
                available = m["isAvailable"] as? Boolean ?: false,
            )
        }

    override fun invalidateSamsungAvailability() = sdk.invalidateSamsungAvailability()

    /** Provider-aware request: only the current provider's requestable ids (per CapabilityMatrix). */
    override suspend fun requestAuthorization(types: List<String>): Boolean {
        // Requestable ids depend on both the provider and the OS level; requested types outside
        // that set are dropped without error.
        val allowed = CapabilityMatrix.requestableTypeIds(currentProvider(), Build.VERSION.SDK_INT)
            .map { it.sdkTypeId }.toSet()
        val providerAware = types.filter { it in allowed }
        if (providerAware.isEmpty()) return false   // nothing to request for this provider
        return sdk.requestAuthorization(providerAware)
    }

    /**
     * Missing permission types according to the live Health Connect probe
     * ([liveMissingPermissionTypes]).
     */
    override suspend fun missingPermissionTypes(types: List<String>): List<String> =
        liveMissingPermissionTypes(types) ?: types   // unreadable → show all as missing; never silently-granted

    /**
     * Reads the granted permissions straight from the HealthConnectClient's PermissionController
     * on the IO dispatcher. Returns null when Health Connect is unavailable or unreadable.
     */
    override suspend fun liveMissingPermissionTypes(types: List<String>): List<String>? {
        // The permission read runs on the IO dispatcher, not the caller's thread.
        return withContext(Dispatchers.IO) {
            val client = healthConnectClient() ?: return@withContext null
            // Any failure reading grants yields null, which missingPermissionTypes turns into "all
            // missing".
            val granted = try {
                client.permissionController.getGrantedPermissions()
            } catch (_: Exception) {
                return@withContext null
            }
            types.filter { typeId ->
                val perms = CapabilityMatrix.hcPermissions(typeId)
                // A type without Health Connect permissions is reported as missing too.
                perms.isEmpty() || perms.any { it !in granted }
            }
        }
    }

    /** `HealthConnectClient.getOrCreate` throws when the Health Connect service is unavailable. */
    private fun healthConnectClient(): HealthConnectClient? = try {
        HealthConnectClient.getOrCreate(context)
    } catch (_: Exception) {
        null
    }

    override suspend fun startBackgroundSync() {
        sdk.startBackgroundSync()
        sdk.setSyncNotification(context.getString(R.string.syncing_title), context.getString(R.string.syncing_body))
    }

    override fun resetAnchors() = sdk.resetAnchors()

    /**
     * Resumes an interrupted sync session when one is resumable; otherwise resets the anchors,
     * which arms a fresh run.
     */
    override suspend fun syncNow() {
        if (sdk.hasResumableSyncSession()) sdk.resumeSync() else sdk.resetAnchors()
    }

    override suspend fun signOut() {
        sdk.signOut()
    }

    override fun syncStatus(): SyncProgress {
        val s = sdk.syncStatus
        // Absent or mistyped keys read as zero or false; counts accept any Number, so an Int
        // sentCount of 3 becomes 3L.
        return SyncProgress(
            sentCount = (s["sentCount"] as? Number)?.toLong() ?: 0L,
            completedTypes = (s["completedTypes"] as? Number)?.toInt() ?: 0,
            initialExportDone = s["initialExportDone"] as? Boolean ?: false,
            isSyncing = s["isSyncing"] as? Boolean ?: false,
            hasResumableSession = s["hasResumableSession"] as? Boolean ?: false,
        )
    }

    override fun lastRunBatchIds(): List<String> =
        (sdk.syncStatus["lastBatchIds"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()

    override fun storedSession(): OwSession? {
        val c = sdk.storedCredentials
        // Host, user id and access token are all required; lacking any one means no stored
        // session.
        val host = c["host"] as? String ?: return null
        val userId = c["userId"] as? String ?: return null
        val access = c["accessToken"] as? String ?: return null
        // A missing refresh token becomes an empty string.
        return OwSession(host, userId, access, c["refreshToken"] as? String ?: "")
    }

    override fun onForeground() = sdk.onForeground()
    override fun onBackground() = sdk.onBackground()
}
