/*
 * Posts download notifications on one low-importance channel, keyed by the hash of the task id, so
 * progress, completion and failure replace each other. Every post is skipped when the context is
 * null or the notification permission is missing.
 */
package com.tallalio.app.util

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.tallalio.app.ApiCompat
import com.tallalio.app.R
import com.tallalio.app.download.DownloadTask

/**
 * One notification per download task, replaced as the task moves on.
 */
object NotificationHelper {
    private const val CHANNEL_ID = "downloads"

    /**
     * Channels exist only from API 26 on, and there the channel must be created before anything is
     * posted to it.
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            ApiCompat.createChannel(
                CHANNEL_ID,
                context.getString(R.string.download_channel),
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    fun notifyProgress(context: Context?, task: DownloadTask) {
        // For example, 150000 of 300000 bytes gives 50, while an unknown total gives an
        // indeterminate bar.
        val percent = if (task.total > 0) (task.downloaded * 100 / task.total).toInt() else 0
        post(context, task, android.R.drawable.stat_sys_download, null) {
            // Progress is marked ongoing; completed and failed notifications leave it unset, so
            // the user can dismiss them.
            it.setProgress(100, percent, task.total <= 0).setOngoing(true)
        }
    }

    fun notifyCompleted(context: Context?, task: DownloadTask) {
        post(context, task, android.R.drawable.stat_sys_download_done, null) { it }
    }

    fun notifyFailed(context: Context?, task: DownloadTask) {
        post(context, task, android.R.drawable.stat_sys_download_done, task.error) { it }
    }

    private fun post(
        context: Context?,
        task: DownloadTask,
        icon: Int,
        text: String?,
        extra: (NotificationCompat.Builder) -> NotificationCompat.Builder
    ) {
        val ctx = context ?: return
        if (!NotificationAccess.hasPermission(ctx)) return
        // setOnlyAlertOnce keeps repeated progress updates from alerting again.
        val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(task.displayName)
            .setContentText(text)
            .setOnlyAlertOnce(true)
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(task.id.hashCode(), extra(builder).build())
    }
}
