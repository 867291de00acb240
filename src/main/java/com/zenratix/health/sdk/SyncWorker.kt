package com.zenratix.health.sdk

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** The periodic and the expedited sync work: one run, with the sync notification while it lasts. */
internal class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val sdk = ZenraTixHealthSDK.getInstance()
        val shown = showNotification(sdk.syncNotification())
        return try {
            // A failed run stays resumable; its work still succeeds, so that a run appended behind
            // it (APPEND_OR_REPLACE) isn't failed along with it.
            sdk.syncManager.run()
            Result.success()
        } finally {
            if (shown) notifications().cancel(NOTIFICATION_ID)
        }
    }

    private fun notifications() = applicationContext.getSystemService(NotificationManager::class.java)

    /** Shown only while the app is in the background (in front, the app shows its own progress). */
    private fun showNotification(text: Pair<String, String>?): Boolean {
        if (text == null || ZenraTixHealthSDK.getInstance().inForeground) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && applicationContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        val manager = notifications()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, text.first, NotificationManager.IMPORTANCE_LOW))
        }
        manager.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setSmallIcon(applicationContext.applicationInfo.icon)
                .setContentTitle(text.first)
                .setContentText(text.second)
                .setOngoing(true)
                .build(),
        )
        return true
    }

    private companion object {
        const val CHANNEL_ID = "zenratix_health_sync"
        const val NOTIFICATION_ID = 0x5a7c
    }
}
