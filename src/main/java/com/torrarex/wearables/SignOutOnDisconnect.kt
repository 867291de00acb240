package com.torrarex.wearables

/**
 * Sign-out step of the disconnect path, run by `DisconnectCleanup` on
 * `Dispatchers.IO`. See `SdkSession.signOut`.
 */
class SignOutOnDisconnect(private val activity: MainActivity) {
    suspend fun execute() {
        // Suspends until the SDK sign-out returns, so prefs are cleared only afterwards.
        activity.sdk.signOut()
    }
}
