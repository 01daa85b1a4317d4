/*
 * Fetches viewer data for the current user's archived stories in one batch call, reading the story
 * ids from the job input as a comma-separated string.
 */
package com.fenrino.xprofile.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fenrino.xprofile.view.activities.BaseActivity
import com.yazilimekibi.instalib.IRepository
import com.yazilimekibi.instalib.InstalibSDK
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshArchivedStoryViewersWorkManager(appContext: Context, private val workParams: WorkerParameters): CoroutineWorker(appContext, workParams) {
    private val repository: IRepository = InstalibSDK.getRepository()

    override suspend fun doWork(): Result = coroutineScope {
        // A missing storyIds key yields a null list, which is passed on unchanged, while "a,b"
        // becomes ["a", "b"].
        val storyIds = workParams.inputData.getString("storyIds")?.split(",")

        val deferred = async {
            repository.getUserArchivedStoryViewersBatch(BaseActivity.currentUser()?.userId, storyIds)
        }

        // The batch result is awaited but never checked, so the job reports success whenever the
        // call does not throw.
        deferred.await()
        Result.success()
    }
}
