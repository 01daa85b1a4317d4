/*
 * Walks the screens in order, taking each next activity with follow(). It prints each screen's
 * class and key texts, then lists every dashboard tile's texts, the follow counts and the two list
 * sizes. It asserts nothing, so a missing view shows up as an exception rather than a failure.
 */
package com.fenrino.xprofile

import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app as a user starts it, with Robolectric as the host: the launcher, the intro, sign-in with the stand-in
 * account's cookie, the dashboard, a pull to refresh. Not a test; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample : AppHarness() {

    @Test
    fun start() {
        // launch() returns the launcher activity. follow() returns the one it started.
        var screen = launch()
        println("Started ${screen.javaClass.simpleName}")
        screen = follow()
        println("Then ${screen.javaClass.simpleName}: ${screen.findViewById<TextView>(R.id.btn_sign_in).text}")
        click(screen.window.decorView, R.id.btn_sign_in)
        val login = (screen as FragmentActivity).supportFragmentManager.findFragmentByTag("login")!!.requireView()
        login.findViewById<EditText>(R.id.edt_cookie).setText(ALICE)
        println("Typed the session cookie $ALICE")
        click(login, R.id.btn_login)
        screen = follow()
        println("Then ${screen.javaClass.simpleName}; pulling to refresh")
        // The work queued by sign-in finishes before the pull, so the refresh starts from a quiet
        // queue.
        awaitWork()
        pullToRefresh(screen)
        awaitWork()

        fun text(id: Int) = screen.findViewById<TextView>(id).text
        println(text(R.id.tv_main_tool_username))
        val grid = screen.findViewById<RecyclerView>(R.id.recyclerview_dashboard)
        // The grid's children plus eight tiles by id. Each line joins a tile's direct TextView
        // children with spaces, and mapNotNull skips any child that is not a TextView.
        for (tile in (0 until grid.childCount).map { grid.getChildAt(it) as ViewGroup } + listOf(R.id.lyt_gained_users,
                R.id.lyt_lost_followers, R.id.lyt_blockme_followers, R.id.lyt_closed_followers, R.id.lyt_4, R.id.lyt_3, R.id.lyt_5, R.id.lyt_6)
                .map { screen.findViewById<ViewGroup>(it) }) {
            println("  " + (0 until tile.childCount).mapNotNull { (tile.getChildAt(it) as? TextView)?.text }.joinToString(" "))
        }
        println("  Following ${text(R.id.txt_followings_count)}, follow you back ${text(R.id.txt_followings_follow_count)}")
        // Prints null when a list has no adapter set.
        fun count(id: Int) = screen.findViewById<RecyclerView>(id).adapter?.itemCount
        println("  Popular posts ${count(R.id.recyclerview_most_popular_posts)}, engaged people ${count(R.id.recyclerview_most_engagaed_people)}")
    }
}
