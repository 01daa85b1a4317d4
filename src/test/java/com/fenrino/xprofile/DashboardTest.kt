/*
 * Robolectric tests of MainActivity's dashboard, built on the inherited AppHarness helpers. Each
 * test serves account JSON, signs in or opens the dashboard, pulls to refresh and waits for the
 * WorkManager chain. It then reads view text, visibility, layout weights, stored preferences and
 * toasts. State carries across the steps of a test in app storage, in BaseActivity's static
 * loadingState and currentUser, and in whatever JSON was served last. The order of serve, store,
 * signIn and start calls within a test therefore decides what the next screen sees.
 */
package com.fenrino.xprofile

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.fenrino.xprofile.models.CustomAdModel
import com.fenrino.xprofile.view.activities.BaseActivity
import com.fenrino.xprofile.view.activities.IntroNewActivity
import com.fenrino.xprofile.view.activities.MainActivity
import com.fenrino.xprofile.workmanager.QuickFollowerRefreshWorkManager
import com.yazilimekibi.instalib.InstalibSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DashboardTest : AppHarness() {

    @Test
    fun dashboardShowsNumbersComputedFromTheAccount() {
        // The counts are read only after the refresh's work has finished, which is why awaitWork
        // comes before any view is read.
        val main = openDashboard()
        pullToRefresh(main)
        awaitWork()
        assertEquals("Hello Alice Demir", text(main, R.id.tv_main_tool_username))
        // The five dashboard grid tiles, read by position 0 to 4.
        assertEquals(listOf("5", "4", "3", "6", "3"), (0..4).map { tile(main, it) })
        // The texts come out in the order of the ids listed. The parts add up to their totals:
        // followings 4 = 2 following back + 2 not, and 3 followers you don't follow + 2 you do =
        // 5, the first tile's value.
        assertEquals(listOf("4", "2", "2", "0", "0", "1", "1", "3", "2", "2", "2"), listOf(R.id.txt_followings_count,
            R.id.txt_followings_follow_count, R.id.txt_not_followings_count, R.id.txt_earned_followers_count,
            R.id.txt_lost_followers_count, R.id.txt_blockers_count, R.id.txt_close_account_count, R.id.txt_followers_you_not_follow_count,
            R.id.txt_followings_not_follow_you_count, R.id.txt_followers_you_follow_count, R.id.txt_profile_viewers_count).map { text(main, it) })
        // Adapter counts are used rather than child counts, so items that were never laid out are
        // counted too.
        assertEquals(3, main.findViewById<RecyclerView>(R.id.recyclerview_most_popular_posts).adapter!!.itemCount)
        assertEquals(4, main.findViewById<RecyclerView>(R.id.recyclerview_most_engagaed_people).adapter!!.itemCount)
    }

    @Test
    fun pullToRefreshShowsTheOverlayUntilTheChainEnds() {
        val main = openDashboard()
        // Before any refresh has run, the placeholder for an empty posts list is visible.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.lyt_no_most_popular_posts).visibility)
        val overlay = main.findViewById<View>(R.id.lyt_data_loading)
        val seen = ArrayList<Int>()
        // LiveData hands its current value to an observer that registers while the activity is
        // active. That registration is where the first recorded GONE comes from.
        BaseActivity.loadingState.observe(main) { seen += overlay.visibility }
        pullToRefresh(main)
        awaitWork()
        // Exactly three entries: GONE at registration, VISIBLE when the refresh starts, GONE when
        // the chain ends. Any extra toggling in the middle of the chain would add entries.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), seen)
        assertEquals("2", text(main, R.id.txt_followings_follow_count))
        assertEquals(View.GONE, main.findViewById<View>(R.id.lyt_no_most_popular_posts).visibility)
        // The last-media task stores a timestamp under a key prefixed with the user id 101. A
        // value above 0 proves it ran and succeeded.
        assertTrue(appStorage().getLong("101_LastSuccessLastMediaTask", 0) > 0)
        // Snapshot of the activity's lifecycle observers, taken before the second refresh.
        val observers = (main.lifecycle as LifecycleRegistry).observerCount
        pullToRefresh(main)
        awaitWork()
        // Only the new refresh's work-state observer stays; the rebinding leaves none behind.
        assertEquals(observers + 1, (main.lifecycle as LifecycleRegistry).observerCount)
        serve("""{"accounts": []}""") // a failed refresh ends the overlay too
        pullToRefresh(main)
        awaitWork()
        // The overlay view is read directly, because a failed chain must also set it back to GONE.
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun quickFollowerRefreshRunsWhenTheCountGrewByLessThan1000() {
        // joinToString's default ", " separator builds a JSON array of 1001 followers, u1 to
        // u1001.
        serve("""{"accounts": [{"pk": "1", "cookie": "c", "followers": [${(1..1001).joinToString { "\"u$it\"" }}]}]}""")
        signIn("c")
        appStorage().storeBoolean("LanguageChange", false)
        // WorkManager tags each request with its worker's class name, so this counts every
        // quick-refresh request, including finished ones.
        fun quickWork() = WorkManager.getInstance(app).getWorkInfosByTag(QuickFollowerRefreshWorkManager::class.java.name).get().size
        // Stores the follower-count baseline and the loading flag, starts MainActivity, and
        // reports whether a new quick-refresh request was enqueued.
        fun quickRefreshes(baseline: Int, loading: Boolean = false): Boolean {
            val before = quickWork()
            appStorage().storeInt("LastFetchedFollowerCountKey", baseline)
            BaseActivity.loadingState.value = loading
            start(Intent(app, MainActivity::class.java))
            return quickWork() > before
        }
        // Baseline 1000 against 1001 served followers: a growth of 1 triggers the quick refresh.
        assertTrue(quickRefreshes(1000))
        awaitWork()
        val followers = InstalibSDK.repository.getFollowers()
        idle()
        // With a growth of 1, only the first follower is loaded.
        assertEquals(listOf("u1"), followers.value!!.map { it.userMetadataModel?.pk })
        // The baseline is moved up to the fetched count, 1001.
        assertEquals(1001, appStorage().getInt("LastFetchedFollowerCountKey", 0))
        // Baseline 1 gives a growth of 1000, which is not below 1000, so no quick work is
        // enqueued.
        assertFalse(quickRefreshes(1))
        // Baseline -1 gives 1001 - (-1) = 1002, also too large.
        assertFalse(quickRefreshes(-1))
        // Even a small growth is skipped while loadingState is true.
        assertFalse(quickRefreshes(1000, loading = true))
    }

    @Test
    fun followBackBarIsClampedAndHiddenCountsAskForPremium() {
        // Ten followings, a to j, together with the given followers.
        fun account(followers: String) = """{"accounts": [{"pk": "1", "cookie": "c", "followers": [$followers],
            "followings": ["a", "b", "c", "d", "e", "f", "g", "h", "i", "j"]}]}"""
        // One follower out of ten followings is a 0.1 follow-back share, yet the bar shows
        // 0.2/0.8. Later, nine out of ten (0.9) shows 0.8/0.2, so both ends are clamped.
        serve(account("\"a\""))
        val main = openDashboard("c")
        pullToRefresh(main)
        awaitWork()
        fun weights() = listOf(R.id.lyt_followings, R.id.lyt_not_followings).map { (main.findViewById<View>(it).layoutParams as LinearLayout.LayoutParams).weight }
        fun hidden() = listOf(text(main, R.id.txt_blockers_count), text(main, R.id.txt_profile_viewers_count))
        assertEquals(listOf(0.2f, 0.8f), weights())
        // Without premium, the blockers and profile-viewer counts are masked as "?".
        assertEquals(listOf("?", "?"), hidden())
        serve(account("\"a\", \"b\", \"c\", \"d\", \"e\", \"f\", \"g\", \"h\", \"i\""))
        // The stored premium flag takes effect on the next refresh, which shows the real counts of
        // 0.
        appStorage().storeBoolean("IS_USER_PREMIUM", true)
        pullToRefresh(main)
        awaitWork()
        assertEquals(listOf(0.8f, 0.2f), weights())
        assertEquals(listOf("0", "0"), hidden())
    }

    @Test
    fun infoBannerShowsOnFirstOpenOnly() {
        // Searches the whole view tree recursively for a TextView holding the banner text.
        fun shows(view: View): Boolean = view is TextView && view.text == app.getString(R.string.dashboard_title_info) ||
            view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it)) }
        signIn()
        appStorage().storeBoolean("LanguageChange", false)
        val first = start(Intent(app, MainActivity::class.java))
        // Waits until the first open has been recorded in storage before checking the banner.
        waitFor { appStorage().getBoolean("isFirstOpenApp", false) }
        idle()
        assertTrue(shows(first.window.decorView))
        val second = start(Intent(app, MainActivity::class.java))
        // A real-time pause followed by idle(), so that a banner shown late would still be caught.
        Thread.sleep(1100)
        idle()
        assertFalse(shows(second.window.decorView))
    }

    @Test
    fun customAdShowsTextByLanguageAndOpensTheStorePage() {
        // Flag true, Turkish text, English text and a market URL, in that order.
        appStorage().storeObject("CustomAdModel", CustomAdModel(true, "Merhaba", "Hello", "market://details?id=com.example.app"))
        val language = Locale.getDefault()
        // The default locale is set before each open, so each activity picks its text by that
        // language. It is restored afterwards so that later tests are not affected.
        Locale.setDefault(Locale("tr"))
        assertEquals("Merhaba", text(openDashboard(), R.id.txt_custom_ad))
        Locale.setDefault(Locale.ENGLISH)
        val main = openDashboard()
        Locale.setDefault(language)
        assertEquals("Hello", text(main, R.id.txt_custom_ad))
        // Nothing here opens market urls; a browser opens https ones.
        shadowOf(app).checkActivities(true)
        val browser = ComponentName("browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        main.findViewById<View>(R.id.custom_ad).performClick()
        // The market URL is rewritten to the https store page, keeping the same id.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun offlineIsToldAndAnInvalidUserIsLoggedOut() {
        signIn()
        serve("""{"accounts": []}""")
        // Served with no accounts, the signed-in user no longer validates: the app returns to the
        // intro, clears currentUser and shows the logout toast.
        openDashboard(null)
        assertTrue(follow() is IntroNewActivity)
        assertNull(BaseActivity.currentUser)
        assertEquals(app.getString(R.string.user_automatically_logout), ShadowToast.getTextOfLatestToast())
        // A null active network makes the device look offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        openDashboard(null)
        assertEquals(app.getString(R.string.internet_not_available), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unfollowEventRefreshesTheFollowerTiles() {
        // The first data has two followers and one following. The second has one follower and
        // lists no followings.
        serve("""{"accounts": [{"pk": "1", "cookie": "c", "followers": ["a", "b"], "followings": ["a"]}]}""")
        val main = openDashboard("c")
        serve("""{"accounts": [{"pk": "1", "cookie": "c", "followers": ["a"]}]}""")
        InstalibSDK.repository.refreshCurrentUser()
        f.a.a.c.post("UnfollowUsersEvent", f.a.a.a())
        idle()
        // After the event, tiles 0 and 1 show the refreshed data's 1 and 0 without a pull to
        // refresh.
        assertEquals(listOf("1", "0"), listOf(tile(main, 0), tile(main, 1)))
    }

    @Test
    fun languageChangeRestartsTheDashboardOnce() {
        signIn()
        // The first open is already recorded, so only the language flag drives this launch.
        appStorage().storeBoolean("isFirstOpenApp", true)
        appStorage().storeBoolean("LanguageChange", true)
        // With LanguageChange true, the activity finishes as it starts and launches a new
        // MainActivity.
        assertTrue(start(Intent(app, MainActivity::class.java)).isFinishing)
        assertTrue(follow() is MainActivity)
        // No further start after the one followed shows the restart happens only once.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
