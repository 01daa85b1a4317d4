/*
 * Runs as background work that asks the repository how many followers were gained and, unless that
 * number is zero, posts one notification with a plural message. The channel is created before
 * posting on Android O and later. The fixed notification id means a new post replaces the earlier
 * one instead of adding a second.
 */
package com.fenrino.xprofile.workmanager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fenrino.xprofile.R
import com.yazilimekibi.instalib.IRepository
import com.yazilimekibi.instalib.InstalibSDK

/** Tells the user how many followers were gained, in one notification. */
class CheckUserNotificationsWorkManager(appContext: Context, workParams: WorkerParameters): CoroutineWorker(appContext, workParams) {
    private val repository: IRepository = InstalibSDK.getRepository()

    override suspend fun doWork(): Result {
        val gainedCount = repository.getGainedFollowerCount()
        // Zero means no notification at all, and it still counts as success, so the work is not
        // retried.
        if (gainedCount == 0) return Result.success()

        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name and description, so
            // this can run on every pass.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                applicationContext.getString(R.string.notification_channel_followers), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_user_follower)
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(applicationContext.resources.getQuantityString(R.plurals.notification_new_followers, gainedCount, gainedCount))
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
        return Result.success()
    }

    companion object {
        private const val CHANNEL_ID = "followers"
        private const val NOTIFICATION_ID = 1
    }
}
