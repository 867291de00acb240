/*
 * Turns a NotificationPlan into a single sync-health notification. post checks the notification
 * permission on Android 13 and later, makes sure both channels exist, then picks a title by the
 * plan's kind. The text is either a fixed body for an elevation or one line per issue. DEGRADED
 * plans go to the default-importance channel and the others to the high-importance one. Every post
 * reuses one id, so each new one replaces the last.
 */
package com.torrarex.wearables.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.torrarex.wearables.MainActivity
import com.torrarex.wearables.R
import com.torrarex.wearables.connect.HealthIssue
import com.torrarex.wearables.connect.NotificationKind
import com.torrarex.wearables.connect.NotificationPlan
import com.torrarex.wearables.ui.typeLabel

/** Posts the sync health notifications. */
class StatusNotifier(private val context: Context) {
    /**
     * Fetched once and used both to create channels and to post.
     */
    private val manager = context.getSystemService(NotificationManager::class.java)

    // minSdk is 26, so channels always exist.
    fun ensureChannels() {
        // Creating a channel that already exists is accepted by the platform and only refreshes
        // its name and description, so repeating this on every post is harmless.
        manager.createNotificationChannels(listOf(
            channel(DEGRADED, R.string.notif_channel_degraded_name, R.string.notif_channel_degraded_desc, NotificationManager.IMPORTANCE_DEFAULT),
            channel(BROKEN, R.string.notif_channel_broken_name, R.string.notif_channel_broken_desc, NotificationManager.IMPORTANCE_HIGH),
        ))
    }

    fun post(plan: NotificationPlan) {
        // Below Android 13 notifications need no runtime permission, so only newer versions check
        // it. Without the grant the post is dropped without any notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        // A post may come before the activity's ensureChannels (the first poll after a grant).
        ensureChannels()
        val title = when (plan.kind) {
            NotificationKind.DEGRADED -> R.string.notif_degraded_title
            NotificationKind.BROKEN -> R.string.notif_broken_title
            NotificationKind.BROKEN_ELEVATION -> R.string.notif_elevated_title
        }
        // An elevation shows only its fixed body. Other kinds list one line per issue in the
        // plan's order, joined by newlines so BigTextStyle shows them all when expanded.
        val text = if (plan.kind == NotificationKind.BROKEN_ELEVATION) s(R.string.notif_elevated_body)
            else plan.issues.joinToString("\n") { line(it, plan) }
        // Only DEGRADED uses the default-importance channel; BROKEN and BROKEN_ELEVATION both post
        // on the high-importance channel.
        val builder = NotificationCompat.Builder(context, if (plan.kind == NotificationKind.DEGRADED) DEGRADED else BROKEN)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(s(title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open(0, null))
            .setAutoCancel(true)
        // The regrant button appears only when the plan names denied types. It opens MainActivity
        // with ACTION_REGRANT instead of no action.
        if (plan.deniedTypes.isNotEmpty()) {
            builder.addAction(0, s(R.string.notif_action_regrant), open(1, ACTION_REGRANT))
        }
        // One fixed id: a new plan replaces the last notification.
        manager.notify(NOTIFICATION_ID, builder.build())
    }

    /**
     * Builds one line per issue and adds detail when the plan carries it. For example,
     * serverUnreachableHours 3 gives the long server text with 3, while null or 0 falls back to
     * the short title. A revoked permission lists the denied types by their display names.
     */
    private fun line(issue: HealthIssue, plan: NotificationPlan): String = when (issue) {
        HealthIssue.PERMISSIONS_REVOKED ->
            s(R.string.diag_revoked_body, plan.deniedTypes.joinToString(", ") { typeLabel(context, it) })
        HealthIssue.HEALTH_CONNECT_MISSING -> s(R.string.diag_hc_missing_title)
        HealthIssue.SERVER_UNREACHABLE ->
            plan.serverUnreachableHours?.takeIf { it >= 1 }?.let { s(R.string.diag_server_long_body, it) }
                ?: s(R.string.diag_server_title)
        HealthIssue.SESSION_EXPIRED -> s(R.string.diag_session_expired_title)
        HealthIssue.QUOTA -> s(R.string.diag_quota_title)
        HealthIssue.STALLED_SYNC ->
            plan.stalledSinceLabel?.let { s(R.string.diag_stalled_body, it) } ?: s(R.string.diag_stalled_title)
        HealthIssue.CRASH_MARKER -> s(R.string.diag_crash_title)
        HealthIssue.QUARANTINE -> s(R.string.diag_quarantine_title)
        HealthIssue.DROPPED_RECORDS ->
            plan.detailArg?.let { s(R.string.diag_dropped_body, it) } ?: s(R.string.diag_dropped_title)
    }

    /**
     * The content tap uses request code 0 with no action; the regrant button uses code 1 with
     * ACTION_REGRANT. FLAG_UPDATE_CURRENT refreshes a matching pending intent already held by the
     * system.
     */
    private fun open(requestCode: Int, action: String?): PendingIntent = PendingIntent.getActivity(
        context, requestCode,
        Intent(context, MainActivity::class.java).setAction(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * The name and description are resolved from string resources each time a channel is built.
     */
    private fun channel(id: String, name: Int, desc: Int, importance: Int) =
        NotificationChannel(id, s(name), importance).apply { description = s(desc) }

    private fun s(id: Int, vararg args: Any): String = context.getString(id, *args)

    private companion object {
        const val DEGRADED = "sync_degraded"
        const val BROKEN = "sync_broken"
        const val NOTIFICATION_ID = 1
        // MainActivity.maybeHandleRegrantIntent matches this action.
        const val ACTION_REGRANT = "com.torrarex.wearables.action.REGRANT_MISSING"
    }
}
