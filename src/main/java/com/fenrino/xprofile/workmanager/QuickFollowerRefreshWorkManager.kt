/*
 * Runs a background job that asks the repository for the current user's latest follower changes
 * when the input carries a positive userDiffCount. It reports success or failure from the Boolean
 * the fetch returns. Afterwards it queues a one-off CheckUserNotificationsWorkManager job if the
 * app is not in the foreground, and it removes the RunningTaskForFollowers storage key whether the
 * fetch succeeded or failed.
 */
package com.fenrino.xprofile.workmanager

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fenrino.xprofile.App
import com.fenrino.xprofile.AppStorageHolder
import com.fenrino.xprofile.view.activities.BaseActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.yazilimekibi.instalib.IRepository
import com.yazilimekibi.instalib.InstalibSDK
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class QuickFollowerRefreshWorkManager (appContext: Context, val workParams: WorkerParameters): CoroutineWorker(appContext, workParams) {
    private val repository: IRepository = InstalibSDK.getRepository()

    override suspend fun doWork(): Result = coroutineScope {
        Log.d("WorkManagerLog", "QuickFollowerRefreshWorkManager")
        // A missing input key reads as 0, so a job queued without userDiffCount, or with 0 or a
        // negative value, ends as success without touching the repository or the storage key.
        val userDiffCount = workParams.inputData.getInt("userDiffCount", 0)
        if (userDiffCount <= 0)
            return@coroutineScope Result.success()

        val deferred = async {
            return@async repository.getLastFollowerChanges(BaseActivity.currentUser()?.userId, userDiffCount)
        }

        val workManagerSuccess = deferred.await()

        // The notification check is queued only while the app is in the background, and the fetch
        // result does not change that.
        if (!isAppInForeground())
            scheduleNotificationCheck()

        AppStorageHolder.storage().remove("RunningTaskForFollowers")
        if (workManagerSuccess) {
            Result.success()
        } else {
            FirebaseCrashlytics.getInstance().log("QuickFollowerRefreshWorkManager, failed")
            Result.failure()
        }
    }

    private fun isAppInForeground(): Boolean = App.getAppLifecycle().getCurrentState()

    private fun scheduleNotificationCheck() {
        // With LINEAR backoff of 10000 ms, each retry the queued worker asks for waits 10 seconds
        // longer than the one before: 10 s, then 20 s, then 30 s.
        val checkNotificationWorker = OneTimeWorkRequestBuilder<CheckUserNotificationsWorkManager>()
            .addTag("TAG_CHECK_NOTIF_DATA")
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
            .build()

        WorkManager.getInstance(applicationContext).enqueue(checkNotificationWorker)
    }
}
