/*
 * Refreshes the current user's latest media data through the repository at most about once an
 * hour, using a per-user timestamp in app storage as the throttle. A run that throws is recorded
 * to Crashlytics and ends as failure. A clean run stores a new timestamp and ends as success, and
 * in both cases the RunningTaskForLastMediaKey entry is removed.
 */
package com.fenrino.xprofile.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fenrino.xprofile.AppStorageHolder
import com.fenrino.xprofile.view.activities.BaseActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.yazilimekibi.instalib.IRepository
import com.yazilimekibi.instalib.InstalibSDK
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshLastMediaWorkManager(appContext: Context, workParams: WorkerParameters): CoroutineWorker(appContext, workParams) {
    private val repository: IRepository = InstalibSDK.getRepository()

    override suspend fun doWork(): Result = coroutineScope {
        // Elapsed time is counted in whole minutes by integer division, so a stored 0 (never run)
        // gives a huge value and the job runs. A run 61 minutes ago also lets it run, but 60
        // minutes 59 seconds gives 60 and the job skips.
        val userId = BaseActivity.currentUser()?.userId
        // Skip when the last successful run was less than an hour ago
        if ((Date().time - AppStorageHolder.storage().getLong("${userId}_LastSuccessLastMediaTask", 0L)) / (60 * 1000) <= 60)
            return@coroutineScope Result.success()

        val deferred = async {
            try {
                repository.getUserLastMediasDataBatch(userId)
                true
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                false
            }
        }

        val workManagerSuccess = deferred.await()
        AppStorageHolder.storage().remove("RunningTaskForLastMediaKey")
        if (workManagerSuccess) {
            // Only a successful run writes the timestamp, so a failed run does not delay the next
            // attempt.
            AppStorageHolder.storage().storeLong("${userId}_LastSuccessLastMediaTask", Date().time)
            Result.success()
        } else {
            FirebaseCrashlytics.getInstance().log("RunningTaskForLastMediaKey, failed")
            Result.failure()
        }
    }
}
