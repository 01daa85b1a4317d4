package com.fenrino.xprofile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.billing.premium.PremiumManager
import com.fenrino.xprofile.view.activities.BaseActivity
import com.fenrino.xprofile.view.activities.MainActivity
import com.yazilimekibi.instalib.InstalibSDK
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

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
    fun destroyActivities() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        System.clearProperty("instalib.server")
        System.clearProperty("firebase.remoteConfig")
    }

    /** Points the stand-in's Instagram server (or with [property], remote config) at this JSON. */
    fun serve(json: String, property: String = "instalib.server") {
        System.setProperty(property, File.createTempFile("serve", ".json").apply { writeText(json) }.path)
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The count on the dashboard grid's tile at [index]. */
    fun tile(activity: Activity, index: Int) =
        activity.findViewById<RecyclerView>(R.id.recyclerview_dashboard).getChildAt(index).findViewById<TextView>(R.id.txt_count).text.toString()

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

    fun signIn(cookie: String = ALICE) = InstalibSDK.repository.loginWithCookie(cookie)

    /** The dashboard (of the account of [cookie], when given) after the info banner, once its start-up work is done. */
    fun openDashboard(cookie: String? = ALICE): MainActivity {
        appStorage().storeBoolean("LanguageChange", false)
        appStorage().storeBoolean("isFirstOpenApp", true)
        cookie?.let { signIn(it) }
        return (start(Intent(app, MainActivity::class.java)) as MainActivity).also { awaitWork() }
    }

    /** Waits until no work is left and the loading overlay has ended. */
    fun awaitWork() {
        val running = WorkQuery.Builder.fromStates(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).build()
        var quiet = 0 // work may still start from what finished work reports to the main thread
        waitFor {
            val idle = WorkManager.getInstance(app).getWorkInfos(running).get().isEmpty() && BaseActivity.loadingState.value == false
            quiet = if (idle) quiet + 1 else 0
            quiet > 25
        }
    }

    /** Pulls the dashboard down as a user would, and waits for the refresh to start. */
    fun pullToRefresh(activity: Activity) {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.lyt_swipe)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        fun refreshes() = WorkManager.getInstance(app).getWorkInfosByTag("RunningTaskForFollowers").get().size
        val before = refreshes()
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { refreshes() > before }
        idle()
    }

    fun click(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        idle()
    }

    /** The dialog that the dashboard shows under [tag], or null. */
    fun dialog(activity: FragmentActivity, tag: String) = (activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment!!.childFragmentManager.findFragmentByTag(tag) as DialogFragment?

    companion object {
        const val ALICE = "sessionid=alice-session"
        const val BORA = "sessionid=bora-session"
    }
}

/** A billing double for a paying user, which lies in the tests alone; [changeListeners] hear when premium ends. */
class PaidPremiumManager : PremiumManager() {
    val changeListeners = ArrayList<(Boolean, Boolean) -> Unit>()
    private val paid = object : Subscriptions() {
        override fun isPremium(context: Context) = true
        override fun addPremiumListener(listener: (isPremium: Boolean) -> Unit) = listener(true)
        override fun addPremiumListener(listener: (old: Boolean, new: Boolean) -> Unit) { changeListeners += listener }
    }

    override fun subscriptions() = paid
}
