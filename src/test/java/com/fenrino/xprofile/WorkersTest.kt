/*
 * Robolectric tests of the WorkManager workers. Opening the dashboard runs the media, story,
 * liked-feed and profile-viewer work, filling the repository and leaving timestamps in app
 * storage. Stored timestamps make the workers skip work fetched recently. A directly enqueued
 * quick follower refresh posts a notification about gained followers. Assertions read the
 * repository, app storage and the shadow NotificationManager after the looper or work has run.
 */
package com.fenrino.xprofile

import android.app.NotificationManager
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.fenrino.xprofile.workmanager.QuickFollowerRefreshWorkManager
import com.yazilimekibi.instalib.InstalibSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class WorkersTest : AppHarness() {

    @Test
    fun dashboardStartsTheMediaStoryLikedFeedAndStoryViewerWork() {
        openDashboard()
        // Opening the dashboard alone is enough to fill posts, stories and profile viewers,
        // without any pull to refresh.
        assertNotNull(InstalibSDK.repository.getPost("P1"))
        assertEquals(listOf("S1", "S2"), InstalibSDK.repository.getStoryIds("101"))
        val viewers = InstalibSDK.repository.getProfileViewers()
        idle()
        assertEquals(4, viewers.value!!.size)
        // Each running-task flag is cleared once its work ends. The key is passed as the message,
        // so a failure names it.
        listOf("RunningTaskForMedia", "RunningTaskForStory", "RunningTaskForLikedFeeds").forEach {
            assertNull(it, appStorage().getObject(it, UUID::class.java, null))
        }
        // The story work records its load time under a key containing user id 101.
        assertTrue(app.getSharedPreferences("app_storage", 0).contains("RunningTaskForStory_101_lastLoadTime"))
        assertNotNull(appStorage().getObject("RefreshLikedFeedsWorkManager_LastCompletedTime", Date::class.java, null))
    }

    @Test
    fun workersSkipWhatTheyFetchedRecently() {
        // Liked feeds completed an hour ago, and last media succeeded just now.
        val hourAgo = Date(System.currentTimeMillis() - 3_600_000)
        appStorage().storeObject("RefreshLikedFeedsWorkManager_LastCompletedTime", hourAgo)
        appStorage().storeLong("101_LastSuccessLastMediaTask", System.currentTimeMillis())
        val main = openDashboard()
        val likedFeedsTime = appStorage().getObject("RefreshLikedFeedsWorkManager_LastCompletedTime", Date::class.java, null)!!
        // Compared in whole seconds, so the liked-feed time unchanged to the second shows the work
        // skipped rather than re-ran.
        assertEquals(hourAgo.time / 1000, likedFeedsTime.time / 1000)
        pullToRefresh(main)
        awaitWork()
        // Skipped within the hour, the last-media work leaves its running flag.
        assertNotNull(appStorage().getObject("RunningTaskForLastMediaKey", UUID::class.java, null))
    }

    @Test
    fun quickRefreshInTheBackgroundNotifiesOfGainedFollowers() {
        serve("""{"accounts": [{"pk": "1", "cookie": "c", "followers": ["a"]}]}""")
        signIn("c")
        // Two batch fetches are made with the one-follower data before the served data changes.
        repeat(2) { InstalibSDK.repository.getUserFriendshipBatch("1") }
        serve("""{"accounts": [{"pk": "1", "cookie": "c", "followers": ["n", "a"]}]}""")
        // The worker is enqueued directly, with a follower difference of 1 and a new follower "n"
        // in the data.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequestBuilder<QuickFollowerRefreshWorkManager>()
            .setInputData(workDataOf("userDiffCount" to 1)).build())
        awaitWork()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Exactly one notification, and its text counts the single gained follower.
        assertEquals("1 new follower", shadowOf(notification).contentText)
    }
}
