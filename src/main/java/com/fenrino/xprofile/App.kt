/*
 * Sets up process-wide services when the application starts: storage first, then Firebase, the
 * instalib SDK, billing, and a lifecycle tracker that is registered for activity callbacks. The
 * tracker counts started activities, and getAppLifecycle hands it out as an IAppLifecycle whose
 * getCurrentState is true while at least one activity is started. WorkManager takes its
 * configuration from this class on demand.
 */
package com.fenrino.xprofile

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.work.Configuration
import com.billing.premium.PremiumManager
import com.google.firebase.FirebaseApp
import com.yazilimekibi.instalib.IAppLifecycle
import com.yazilimekibi.instalib.InstalibSDK

class App : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        // Storage is assigned first because appStorage() and AppStorageHolder read a lateinit
        // property, which throws if it is read before this line runs.
        AppStorageHolder.storage = AppStorage(this)
        FirebaseApp.initializeApp(this)
        InstalibSDK.init()
        premiumManager = PremiumManager()
        appLifecycle = AppLifecycle()
        registerActivityLifecycleCallbacks(appLifecycle)
    }

    // WorkManager starts on demand with this configuration.
    override fun getWorkManagerConfiguration() = Configuration.Builder().build()

    /** The app is in the foreground while one of its activities is started. */
    private class AppLifecycle : IAppLifecycle, ActivityLifecycleCallbacks {
        // Goes up on each start and down on each stop. For example, opening activity B over A goes
        // 1, then 2 when B starts, then 1 when A stops, so the count stays above zero during the
        // hand-off.
        private var startedActivities = 0

        override fun getCurrentState() = startedActivities > 0
        override fun onActivityStarted(activity: Activity) { startedActivities++ }
        override fun onActivityStopped(activity: Activity) { startedActivities-- }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        /**
         * Both are lateinit, so reading them before App.onCreate has run throws.
         */
        lateinit var premiumManager: PremiumManager
        private lateinit var appLifecycle: AppLifecycle

        fun getAppLifecycle(): IAppLifecycle = appLifecycle
    }
}
