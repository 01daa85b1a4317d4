/*
 * Runs in the background to load the current user's stories batch through the repository, inside
 * an async block that is awaited within coroutineScope. A failed fetch is sent to Crashlytics and
 * gives a failure Result, and the flag "RunningTaskForStory" is removed on both outcomes. Only a
 * successful run stores a per-user load time, so a failure leaves any earlier time in place.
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

class RefreshStoriesWorkManager(appContext : Context, workerParams : WorkerParameters) : CoroutineWorker(appContext, workerParams) {

    private val repository: IRepository = InstalibSDK.getRepository()

    override suspend fun doWork(): Result = coroutineScope {
        // The user id is read once, outside the async block, so the fetch and the load-time key
        // below both use the same value.
        val userResponse = BaseActivity.session.currentUser()
        val authenticatedUserId = userResponse?.userId
        val deferred = async {
            try {
                repository.getUserStoriesBatch(authenticatedUserId)
                true
            } catch (exception: Exception) {
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.recordException(exception)
                false
            }
        }

        val workManagerSuccess = deferred.await()
        AppStorageHolder.storage.remove("RunningTaskForStory")

        if (workManagerSuccess) {
            // The key is per user, the one fetched for. With no current user it reads
            // "RunningTaskForStory_null_lastLoadTime".
            val key = "RunningTaskForStory_" + authenticatedUserId + "_lastLoadTime"
             // The current time is stored as epoch milliseconds written out as a decimal string.
             AppStorageHolder.storage.storeString(key, Date().time.toString())
            Result.success()
        } else {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log("RefreshStoriesWorkManager, failed")
            Result.failure()
        }
    }

}
