package com.torrarex.wearables

class SwitchProviderSync(private val activity: MainActivity, private val providerId: String) {
    suspend fun execute() {
        if (activity.sdk.selectProvider(providerId)) {
            activity.sdk.startBackgroundSync()
            // The timestamp is recorded only when selectProvider succeeded and background sync was
            // started.
            activity.prefs.setLastScheduledAt(System.currentTimeMillis())
        }
    }
}
