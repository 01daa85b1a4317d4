/*
 * Runs in the background to load the current user's media batch through the repository, inside an
 * async block that is awaited within coroutineScope. Any exception from the user lookup or the
 * fetch is sent to Crashlytics and turned into false, so the worker reports failure instead of
 * throwing. The storage flag "RunningTaskForMedia" is cleared once the fetch ends, whichever way
 * it ends.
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

class RefreshMediaWorkManager(appContext : Context, workerParams : WorkerParameters) : CoroutineWorker(appContext, workerParams) {

    private val repository: IRepository = InstalibSDK.getRepository()

    override suspend fun doWork(): Result = coroutineScope {
        val deferred = async {
            try {
                val userResponse = BaseActivity.session.currentUser()
                val authenticatedUserId = userResponse?.userId
                repository.getUserMediaDataBatch(authenticatedUserId)
                true
            } catch (exception: Exception) {
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.recordException(exception)
                false
            }
        }

        val workManagerSuccess = deferred.await()
        AppStorageHolder.storage.remove("RunningTaskForMedia")

        if (workManagerSuccess) {
            Result.success()
        } else {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log("RefreshMediaWorkManager, failed")
            Result.failure()
        }
    }

}
