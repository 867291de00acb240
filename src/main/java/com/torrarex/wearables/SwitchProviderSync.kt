package com.torrarex.wearables

class SwitchProviderSync(private val activity: MainActivity, private val providerId: String) {
    /** False when the SDK refused the provider and kept the one it had. */
    suspend fun execute(): Boolean {
        val selected = activity.sdk.selectProvider(providerId)
        if (selected) {
            activity.sdk.startBackgroundSync()
            // The timestamp is recorded only when selectProvider succeeded and background sync was
            // started.
            activity.prefs.setLastScheduledAt(System.currentTimeMillis())
        }
        return selected
    }
}
