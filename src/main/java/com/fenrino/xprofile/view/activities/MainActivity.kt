/*
 * Sets up the main layout and, on every creation, queues background refresh work for the current
 * user through WorkManager. The three refresh requests share one tag, run independently of each
 * other, and have their ids saved in AppStorage. Once the story refresh succeeds, a fourth request
 * is queued with the story ids as its input.
 */
package com.fenrino.xprofile.view.activities

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.fenrino.xprofile.R
import com.fenrino.xprofile.appStorage
import com.fenrino.xprofile.workmanager.RefreshArchivedStoryViewersWorkManager
import com.fenrino.xprofile.workmanager.RefreshLikedFeedsWorkManager
import com.fenrino.xprofile.workmanager.RefreshMediaWorkManager
import com.fenrino.xprofile.workmanager.RefreshStoriesWorkManager
import com.yazilimekibi.instalib.InstalibSDK

/** Hosts the nav graph, whose start is the home dashboard. */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        scheduleBackgroundWork()
    }

    /**
     * Refreshes the current user's media, stories and liked feeds, each work id stored under the key its worker
     * clears; once the stories are in, fetches the viewers of the stories the repository holds.
     */
    private fun scheduleBackgroundWork() {
        // With no signed-in user, nothing is queued at all.
        val userId = currentUser?.userId ?: return
        val mediaWorker = OneTimeWorkRequestBuilder<RefreshMediaWorkManager>().addTag("AllWorkers").build()
        val storyWorker = OneTimeWorkRequestBuilder<RefreshStoriesWorkManager>().addTag("AllWorkers").build()
        val likedFeedsWorker = OneTimeWorkRequestBuilder<RefreshLikedFeedsWorkManager>().addTag("AllWorkers").build()
        // storeObject serialises each UUID to JSON, so reading one back takes getObject with
        // UUID::class.java.
        appStorage().storeObject("RunningTaskForMedia", mediaWorker.id)
        appStorage().storeObject("RunningTaskForStory", storyWorker.id)
        appStorage().storeObject("RunningTaskForLikedFeeds", likedFeedsWorker.id)

        val workManager = WorkManager.getInstance(this)
        // These are separate requests, not a chain, so a failed media or liked-feeds refresh does
        // not hold back the story branch.
        workManager.enqueue(listOf(mediaWorker, storyWorker, likedFeedsWorker))
        workManager.getWorkInfoByIdLiveData(storyWorker.id).observe(this, Observer {
            // The LiveData also reports ENQUEUED, RUNNING, FAILED and CANCELLED. All of those are
            // ignored, so the viewers work is queued only after a success.
            if (it?.state != WorkInfo.State.SUCCEEDED) return@Observer
            // The ids go into the input as one comma-joined string; for example, stories 11, 12
            // and 13 become "11,12,13".
            val storyIds = InstalibSDK.repository.getStoryIds(userId).joinToString(",")
            workManager.enqueue(OneTimeWorkRequestBuilder<RefreshArchivedStoryViewersWorkManager>().addTag("AllWorkers")
                .setInputData(workDataOf("storyIds" to storyIds)).build())
        })
    }
}
