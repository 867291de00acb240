package com.torrarex.wearables.notify

import android.content.Context
import com.torrarex.wearables.connect.NotificationPlan

/** Posts the sync health notifications. */
class StatusNotifier(private val context: Context) {
    fun ensureChannels(): Unit = TODO("issue 7: status notifications")

    fun post(plan: NotificationPlan): Unit = TODO("issue 7: status notifications")
}
