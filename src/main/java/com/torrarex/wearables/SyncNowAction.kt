/*
 * Asks the SDK to sync now, suspending until syncNow returns.
 */
package com.torrarex.wearables

class SyncNowAction(private val activity: MainActivity) {
    suspend fun execute() {
        activity.sdk.syncNow()
    }
}
