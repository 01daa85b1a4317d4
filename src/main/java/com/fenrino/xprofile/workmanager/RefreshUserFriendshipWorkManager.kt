/*
 * Runs as background work that refreshes the current user's followers and followings through one
 * repository batch call. It then clears the stored "RunningTaskForFollowers" entry, whether or not
 * the call worked. A false result is logged to Crashlytics and reported as a failure.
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
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshUserFriendshipWorkManager(appContext: Context, workParams: WorkerParameters): CoroutineWorker(appContext, workParams) {
    private val repository: IRepository = InstalibSDK.getRepository()

    override suspend fun doWork(): Result = coroutineScope {
        // Followers and followings; the repository keeps the previous follower snapshot for gained and lost.
        val deferred = async {
            // With no current user, the id passed is null, and the repository's answer to that
            // decides the result.
            repository.getUserFriendshipBatch(BaseActivity.currentUser()?.userId)
        }

        val workManagerSuccess = deferred.await()
        // The entry is removed before the result is checked, so a failed run does not leave it
        // behind.
        AppStorageHolder.storage().remove("RunningTaskForFollowers")
        if (workManagerSuccess) {
            Result.success()
        } else {
            FirebaseCrashlytics.getInstance().log("RefreshUserFriendshipWorkManager, failed")
            // This is failure, not retry, so WorkManager does not run this request again.
            Result.failure()
        }
    }
}
