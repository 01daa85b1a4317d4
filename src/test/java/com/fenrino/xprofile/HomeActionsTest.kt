/*
 * Robolectric tests of taps on the dashboard: tiles that open user-list dialogs, premium tiles
 * gated behind an unlock dialog, popular-post and engaged-user rows, header buttons, and the
 * account switcher. Dialogs are looked up by fragment tag ("userList", "show", "userChange",
 * "login"). Each check counts adapter items or reads views. A dialog is dismissed and the looper
 * idled before the next tap, so the next lookup finds the new dialog.
 */
package com.fenrino.xprofile

import android.view.View
import android.widget.EditText
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.fenrino.xprofile.view.activities.BaseActivity
import com.fenrino.xprofile.view.activities.DownloadedFilesActivity
import com.fenrino.xprofile.view.activities.MainActivity
import com.fenrino.xprofile.view.activities.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActionsTest : AppHarness() {

    /**
     * Opens the dashboard for the cookie, refreshes it and waits for the work, so the lists hold
     * data before any tap.
     */
    private fun refreshedDashboard(cookie: String = ALICE) = openDashboard(cookie).also { pullToRefresh(it); awaitWork() }

    private fun list(view: View, id: Int) = view.findViewById<RecyclerView>(id)

    @Test
    fun tilesOpenUserListsAndAUserOpensTheProfile() {
        val main = refreshedDashboard()
        val grid = list(main.window.decorView, R.id.recyclerview_dashboard)
        // The first two grid children plus six tiles by id make eight tiles, matching the eight
        // expected sizes.
        val tiles = listOf(grid.getChildAt(0), grid.getChildAt(1)) + listOf(R.id.lyt_gained_users, R.id.lyt_lost_followers,
            R.id.lyt_closed_followers, R.id.lyt_4, R.id.lyt_3, R.id.lyt_5).map { main.findViewById(it) }
        // Observer count taken before the eight dialogs are opened.
        val observers = (main.lifecycle as LifecycleRegistry).observerCount
        val sizes = tiles.map { tile ->
            tile.performClick()
            idle()
            val dialog = dialog(main, "userList")!!
            // The list size is read before dismissing. idle() lets the dismissal finish before the
            // next tile is clicked.
            list(dialog.requireView(), R.id.recyclerview_users).adapter!!.itemCount.also { dialog.dismiss(); idle() }
        }
        // One list size per tile, in the order of the tiles.
        assertEquals(listOf(5, 4, 0, 0, 1, 3, 2, 2), sizes)
        // Opening and closing all eight dialogs leaves the activity's lifecycle observer count
        // unchanged.
        assertEquals(observers, (main.lifecycle as LifecycleRegistry).observerCount)
        click(main.window.decorView, R.id.lyt_closed_followers)
        // The closed-followers list has one row, as the sizes above show. Tapping it opens that
        // user's profile.
        list(dialog(main, "userList")!!.requireView(), R.id.recyclerview_users).getChildAt(0).performClick()
        idle()
        assertEquals("gokay", text(main, R.id.txt_username))
    }

    @Test
    fun premiumTilesOpenForPremiumAndUnlockOnlyByAdOrPayment() {
        serve("""{"accounts": [{"pk": "1", "cookie": "c", "followers": ["a"]}]}""")
        val main = refreshedDashboard("c")
        // Taps a locked tile, then one of the buttons in the "show" dialog it opens.
        fun unlock(tile: Int, button: Int) {
            click(main.window.decorView, tile)
            click(dialog(main, "show")!!.requireView(), button)
        }
        // The stub PremiumManager always answers unpaid, so the premium button leaves the count
        // masked.
        unlock(R.id.lyt_blockme_followers, R.id.btn_premium)
        assertEquals("?", text(main, R.id.txt_blockers_count))
        // The stub RewardedAd calls its reward callback at once, so watching an ad unlocks the
        // real count, 0.
        unlock(R.id.lyt_blockme_followers, R.id.btn_watch_ad)
        assertEquals("0", text(main, R.id.txt_blockers_count))
        unlock(R.id.lyt_6, R.id.btn_premium)
        // With the unpaid manager, the premium button on this tile opens no list.
        assertNull(dialog(main, "userList"))
        // Once App.premiumManager has been swapped, the same premium button opens the user list.
        App.premiumManager = PaidPremiumManager()
        unlock(R.id.lyt_6, R.id.btn_premium)
        dialog(main, "userList")!!.dismiss()
        // With the premium flag stored, the tile opens the list directly, without the unlock
        // dialog.
        appStorage().storeBoolean("IS_USER_PREMIUM", true)
        click(main.window.decorView, R.id.lyt_blockme_followers)
        assertNotNull(dialog(main, "userList"))
    }

    @Test
    fun popularPostOpensThePostAndEngagedUserTheProfile() {
        val main = refreshedDashboard()
        list(main.window.decorView, R.id.recyclerview_most_popular_posts).getChildAt(0).performClick()
        val post = follow()
        // The post screen receives the post type and shortcode as intent extras.
        assertEquals(listOf("post", "P3"), listOf(post.intent.getStringExtra("postType"), post.intent.getStringExtra("postShortcode")))
        assertEquals("3 likes", text(post, R.id.txt_post_likes))
        // Tapping an engaged person opens their profile inside MainActivity.
        list(main.window.decorView, R.id.recyclerview_most_engagaed_people).getChildAt(0).performClick()
        idle()
        assertEquals("Can Yilmaz", text(main, R.id.txt_full_name))
    }

    @Test
    fun headerButtonsOpenTheirScreens() {
        val main = openDashboard()
        // Settings and downloads are separate activities, while insights and search are
        // destinations of this NavController.
        val navigation = (main.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
        click(main.window.decorView, R.id.btn_settings)
        assertTrue(follow() is SettingsActivity)
        click(main.window.decorView, R.id.img_download)
        assertTrue(follow() is DownloadedFilesActivity)
        click(main.window.decorView, R.id.lyt_insights)
        assertEquals(R.id.graphicsFragment, navigation.currentDestination!!.id)
        // Pops back and idles, so the search tap starts from the home destination.
        navigation.popBackStack()
        idle()
        click(main.window.decorView, R.id.img_search_user)
        assertEquals(R.id.searchFragment2, navigation.currentDestination!!.id)
    }

    @Test
    fun profilePhotoSwitchesToAnotherAccountOrAddsOne() {
        // A second account is signed in, so the switcher lists two accounts.
        signIn(BORA)
        val main = openDashboard()
        click(main.window.decorView, R.id.lyt_profile_photo)
        val accounts = list(dialog(main, "userChange")!!.requireView(), R.id.recyclerview_accounts)
        assertEquals(2, accounts.adapter!!.itemCount)
        // Tapping row 0 stores user 102 and the BORA cookie in app_storage, then restarts
        // MainActivity.
        accounts.getChildAt(0).performClick()
        val switched = follow() as MainActivity
        val stored = app.getSharedPreferences("app_storage", 0)
        assertEquals(listOf("102", BORA), listOf(stored.getString("CurrentUserInstaId", null), stored.getString("InstaCookies", null)))
        assertEquals("Hello bora", text(switched, R.id.tv_main_tool_username))

        click(switched.window.decorView, R.id.lyt_profile_photo)
        // The add-account button opens the login dialog. Signing in there with the ALICE cookie
        // changes currentUser.
        click(dialog(switched, "userChange")!!.requireView(), R.id.btn_add_account)
        val login = dialog(switched, "login")!!.requireView()
        login.findViewById<EditText>(R.id.edt_cookie).setText(ALICE)
        click(login, R.id.btn_login)
        assertEquals("alice", BaseActivity.currentUser?.userName)
    }
}
