/*
 * Splash screen that sets up Firebase Remote Config defaults, records premium status, starts
 * Mobile Ads, then copies remote values into app storage and routes to the main or intro screen.
 * onCreate runs the setup, calls applyRemoteConfig, and that in turn calls checkUserAndNavigate on
 * both success and failure. fetchAndActivate is not awaited, so applyRemoteConfig reads whichever
 * values are active at that moment: defaults or earlier activated fetches.
 */
package com.fenrino.xprofile.view.activities

import android.content.Intent
import android.os.Bundle
import com.fenrino.xprofile.App
import com.fenrino.xprofile.AppStorageHolder
import com.fenrino.xprofile.R
import com.fenrino.xprofile.models.CustomAdModel
import com.google.android.gms.ads.MobileAds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.yazilimekibi.instalib.InstalibSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // Fetches within 1800 seconds (30 minutes) of the last successful one are served from
            // the cached values.
            minimumFetchIntervalInSeconds = 1800
        }

        remoteConfig.setConfigSettingsAsync(configSettings)

        // Defaults apply when no fetched value exists. The current version defaults to the app's
        // own versionName, so versionDiff comes out 0 and no update is flagged.
        val config = mapOf(
            "android_update_me_store_url" to "com.fenrino.xprofile",
            "android_update_me_current_version" to getString(R.string.versionName),
            "android_update_me_required" to false,
            "android_custom_ad_is_show" to false,
            "android_custom_ad_text" to "",
            "android_custom_ad_text_en" to "",
            "android_custom_ad_open_url" to "",
            "hide_analytics_profile_v" to true,
        )
        remoteConfig.setDefaultsAsync(config)
        remoteConfig.fetchAndActivate()

        /**
         * check user is premium
         */
        if(App.premiumManager.subscriptions().isPremium(this)){
            AppStorageHolder.storage().storeBoolean("IS_USER_PREMIUM",true)
            // Once this listener reports premium, a second, two-argument listener is added. It
            // stores false only on a true-to-false change and true otherwise.
            App.premiumManager.subscriptions().addPremiumListener { isPremium ->
                if(isPremium){
                    App.premiumManager.subscriptions().addPremiumListener { old, new ->
                        if(old && !new){
                            AppStorageHolder.storage().storeBoolean("IS_USER_PREMIUM",false)
                        }else {
                            AppStorageHolder.storage().storeBoolean("IS_USER_PREMIUM",true)
                        }
                    }
                }
            }
        }else {
            // For non-premium users the user is cleared and an empty version listener is set.
            App.premiumManager.userService().setUser(null)
            App.premiumManager.userService().setVersionListener {

            }
        }

        MobileAds.initialize(this) {}
        AppStorageHolder.storage().storeBoolean("LanguageChange", false)

        applyRemoteConfig()
    }

    private fun applyRemoteConfig(){
        try {
            val remoteConfig = Firebase.remoteConfig

            val isCustomAd = remoteConfig["android_custom_ad_is_show"].asBoolean()
            val customAdText = remoteConfig["android_custom_ad_text"].asString()
            val customAdTextEn = remoteConfig["android_custom_ad_text_en"].asString()
            val customAdOpenUrl = remoteConfig["android_custom_ad_open_url"].asString()

            // The ad settings are stored as one object under "CustomAdModel", so readers get all
            // four values together.
            val adModel = CustomAdModel(isCustomAd,customAdText,customAdTextEn,customAdOpenUrl)
            AppStorageHolder.storage().storeObject("CustomAdModel",adModel)


            val hideAnalytics = remoteConfig["hide_analytics_profile_v"].asBoolean()
            AppStorageHolder.storage().storeBoolean("HIDE_ANALYTICS_PROFILEV",hideAnalytics)

            val updateMeCurrentVersion = remoteConfig["android_update_me_current_version"].asString()
            // The version is stored with the dots stripped, so "1.2.3" becomes 123. The versions are
            // compared part by part, so 1.3.0 is higher than 1.2.10. A non-numeric version throws
            // here and is handled by the catch below.
            val currentVersionInt = updateMeCurrentVersion.replace(".","").toInt()
            // Worked example: remote "1.3.0" against app "1.2.10" gives parts [1,3,0] and
            // [1,2,10]. The differences are 0, 1, 0, the first nonzero is 1, so an update is
            // flagged. Missing parts count as 0, so "1.2" against "1.2.0" gives 0.
            val currentVersionParts = updateMeCurrentVersion.split(".").map { it.toInt() }

            val appVersionParts = getString(R.string.versionName).split(".").map { it.toInt() }
            val versionDiff = (0 until maxOf(currentVersionParts.size, appVersionParts.size))
                .map { currentVersionParts.getOrElse(it) { 0 } - appVersionParts.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0

            val isUpdateMeRequired =
                remoteConfig["android_update_me_required"].asBoolean()

            if(versionDiff > 0){
                // The dot-stripped number is stored, so "1.3.0" is saved as 130.
                AppStorageHolder.storage().storeInt("UPDATE_AVAILABLE_VERSION",currentVersionInt)
                // The type is 1 when the remote flag marks the update as required, and 2
                // otherwise.
                if(isUpdateMeRequired){
                    AppStorageHolder.storage().storeInt("UPDATE_AVAILABLE_TYPE",1)
                }else {
                    AppStorageHolder.storage().storeInt("UPDATE_AVAILABLE_TYPE",2)
                }
                AppStorageHolder.storage().storeString("playStoreUrl",remoteConfig["android_update_me_store_url"].asString())
            }else {
                // Only the type key is removed when the app is current. The version and store URL
                // keys keep any earlier value.
                AppStorageHolder.storage().remove("UPDATE_AVAILABLE_TYPE")
            }
            checkUserAndNavigate()
        }catch (e: Exception){
            // Any failure, such as a non-numeric version part, is recorded. Navigation still runs,
            // so the splash never stalls on bad config.
            FirebaseCrashlytics.getInstance().recordException(e)
            AppStorageHolder.storage().remove("UPDATE_AVAILABLE_TYPE")
            checkUserAndNavigate()
        }
    }

    private fun checkUserAndNavigate(){
        // The repository lookup runs off the main thread. The result is then handled on Main,
        // because saveUser and startActivity touch the UI.
        GlobalScope.launch {
            val user = InstalibSDK.repository.getDefaultAppUser()
            withContext(Dispatchers.Main) {
                if (user != null) {
                    userManager.saveUser(user)
                    val intent = Intent(this@SplashActivity, MainActivity::class.java)
                    // NEW_TASK with CLEAR_TASK drops the splash from the back stack, so Back does
                    // not return to it.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                } else {
                    val intent = Intent(this@SplashActivity, IntroNewActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            }
        }
    }
}
