package com.fenrino.xprofile

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.fenrino.xprofile.view.activities.BaseActivity
import com.fenrino.xprofile.view.activities.MainActivity
import com.fenrino.xprofile.view.fragments.HomeFragment
import com.yazilimekibi.instalib.InstalibSDK
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Starts the app's activities as the system would, and waits for its main thread and its work. */
abstract class AppHarness {
    val app get() = RuntimeEnvironment.getApplication() as App
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun freshProcess() {
        // A validated network, as a phone online has: WorkManager's CONNECTED constraint asks for it.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // Statics outlive a test in Robolectric's sandbox: give each test its own WorkManager and loading state.
        val config = (app as Configuration.Provider).workManagerConfiguration
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
        BaseActivity.loadingState.value = false
    }

    @After
    fun destroyActivities() = controllers.forEach { runCatching { it.pause().stop().destroy() } }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread until [done], for at most ten seconds. */
    fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        error("timed out")
    }

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers += controller
        idle()
        return controller.get()
    }

    fun launch() = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Starts the activity that the app started last. */
    fun follow(): Activity {
        var intent: Intent? = null
        waitFor { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        return start(intent!!)
    }

    fun signIn(cookie: String = ALICE) = InstalibSDK.repository.loginWithCookie(cookie).value!!

    /** The dashboard of a signed-in user who has seen the info banner, once its start-up work is done. */
    fun openDashboard(cookie: String = ALICE): MainActivity {
        appStorage().storeBoolean("LanguageChange", false)
        appStorage().storeBoolean("isFirstOpenApp", true)
        signIn(cookie)
        return (start(Intent(app, MainActivity::class.java)) as MainActivity).also { awaitWork() }
    }

    fun home(activity: FragmentActivity) = (activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment as HomeFragment

    /** Waits until no work is left and the loading overlay has ended. */
    fun awaitWork() {
        val running = WorkQuery.Builder.fromStates(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).build()
        waitFor { WorkManager.getInstance(app).getWorkInfos(running).get().isEmpty() && BaseActivity.loadingState.value == false }
    }

    /** Pulls the dashboard down as a user would, and waits for the refresh to start. */
    fun pullToRefresh(activity: Activity) {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.lyt_swipe)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Thread.sleep(700)
        idle()
    }

    fun click(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        idle()
    }

    fun dialog(activity: FragmentActivity, tag: String) =
        (home(activity).childFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.also { idle() }

    companion object {
        const val ALICE = "sessionid=alice-session"
        const val BORA = "sessionid=bora-session"
    }
}
