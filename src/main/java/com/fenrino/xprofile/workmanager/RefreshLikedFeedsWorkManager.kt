package com.fenrino.xprofile.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fenrino.xprofile.AppStorageHolder
import com.fenrino.xprofile.view.activities.BaseActivity
import com.yazilimekibi.instalib.IRepository
import com.yazilimekibi.instalib.InstalibSDK
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshLikedFeedsWorkManager(appContext : Context, workerParams : WorkerParameters) : CoroutineWorker(appContext, workerParams) {

    private val repository: IRepository = InstalibSDK.getRepository()

    override suspend fun doWork(): Result = coroutineScope {

        // Daha önce RefreshLikedFeedsWorkManager_LastCompletedTime değeri eklendiyse,
        // dakika hesaplaması yapılır; son tamamlanmadan bu yana 1380 dakikadan fazla
        // geçtiyse beğenilen gönderiler yenilenir.

        val lastWorkManagerRunTime = AppStorageHolder.storage.getObject("RefreshLikedFeedsWorkManager_LastCompletedTime", Date::class.java, Date(0))
        // With no stored completion time the default reads as long ago, so the first run refreshes
        // and stamps the time that starts the cycle.
        if (lastWorkManagerRunTime != null) {
            val lastRunTimeAsMinutes = (Date().time - lastWorkManagerRunTime.time) / 1000 / 60
            // Minutes are truncated, and 1380 minutes is 23 hours, so an age of 1380 min 59 s
            // still skips the refresh.
            if(lastRunTimeAsMinutes > 1380) {
                val deferred = async {
                    val userResponse = BaseActivity.session.currentUser()
                    val authenticatedUserId = userResponse?.userId
                    repository.getLikedFeedsBash(authenticatedUserId)
                }
                deferred.await()
                // Stamped only after the fetch returns. An exception from it skips this and the
                // removal below.
                AppStorageHolder.storage.storeObject("RefreshLikedFeedsWorkManager_LastCompletedTime", Date())
            }
        }

        // Cleared whether or not a refresh ran.
        AppStorageHolder.storage.remove("RunningTaskForLikedFeeds")
        Result.success()
    }

}
