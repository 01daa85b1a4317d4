/*
 * Robolectric tests of app launch: where it routes according to the stored user, which
 * remote-config defaults it stores, how it derives the update type from the served version, how it
 * mirrors the premium state, and which cookies the sign-in dialog accepts. Remote-config values
 * are served as JSON under the "firebase.remoteConfig" key. The FirebaseRemoteConfig stub fetches
 * that file and applies it only on the next launch.
 */
package com.fenrino.xprofile

import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.fenrino.xprofile.models.CustomAdModel
import com.fenrino.xprofile.view.activities.BaseActivity
import com.fenrino.xprofile.view.activities.IntroNewActivity
import com.fenrino.xprofile.view.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppHarness() {

    @Test
    fun launchStoresConfigAndRoutesByStoredUser() {
        // With no stored user, launch goes to the intro and stores its defaults: ad hidden, the
        // analytics profile flag set, and LanguageChange false.
        launch()
        assertTrue(follow() is IntroNewActivity)
        assertFalse(appStorage().getObject("CustomAdModel", CustomAdModel::class.java, null)!!.isShow)
        assertTrue(appStorage().getBoolean("HIDE_ANALYTICS_PROFILEV", false))
        assertFalse(appStorage().getBoolean("LanguageChange", true))

        // Once a user is stored, the same launch goes straight to MainActivity.
        signIn()
        launch()
        assertTrue(follow() is MainActivity)
        assertEquals("alice", BaseActivity.currentUser?.userName)
    }

    @Test
    fun updateCheckComparesVersionsAndClearsTheTypeOtherwise() {
        // The stored type is preset to 9, so a 0 proves the launch cleared it rather than leaving
        // it alone.
        fun launchWith(version: String): Int {
            appStorage().storeInt("UPDATE_AVAILABLE_TYPE", 9)
            serve("""{"android_update_me_current_version": "$version", "android_update_me_required": true,
                "android_update_me_store_url": "market://details?id=new"}""", "firebase.remoteConfig")
            launch() // fetches; the values apply from the next launch
            launch()
            return appStorage().getInt("UPDATE_AVAILABLE_TYPE", 0)
        }
        // Version 1.0.1 with required set to true gives type 1. The version is stored as 101, and
        // the store URL is saved too.
        assertEquals(1, launchWith("1.0.1"))
        assertEquals(101, appStorage().getInt("UPDATE_AVAILABLE_VERSION", 0))
        assertEquals("market://details?id=new", app.getSharedPreferences("app_storage", 0).getString("playStoreUrl", null))
        // 1.0.0, 0.9.10 and a non-numeric "beta" all give 0.
        assertEquals(0, launchWith("1.0.0"))
        assertEquals(0, launchWith("0.9.10"))
        assertEquals(0, launchWith("beta"))
    }

    @Test
    fun premiumStateIsStoredAsItIs() {
        val billing = PaidPremiumManager()
        App.premiumManager = billing
        launch()
        assertTrue(appStorage().getBoolean("IS_USER_PREMIUM", false))
        // The listener is called with old true and new false, and the new value is what gets
        // stored.
        billing.changeListeners.forEach { it(true, false) }
        assertFalse(appStorage().getBoolean("IS_USER_PREMIUM", true))
    }

    @Test
    fun signInTakesAKnownCookieOnly() {
        launch()
        val intro = follow() as FragmentActivity
        // The sign-in button opens the dialog tagged "login".
        click(intro.window.decorView, R.id.btn_sign_in)
        val login = intro.supportFragmentManager.findFragmentByTag("login")!!.requireView()
        fun signInWith(cookie: String): String {
            login.findViewById<EditText>(R.id.edt_cookie).setText(cookie)
            click(login, R.id.btn_login)
            return login.findViewById<TextView>(R.id.txt_login_message).text.toString()
        }
        // A cookie of only blanks counts as empty.
        assertEquals(app.getString(R.string.login_cookie_empty), signInWith(" "))
        // A cookie no served account has fails and starts no activity.
        assertEquals(app.getString(R.string.login_failed), signInWith("sessionid=nobody"))
        assertNull(shadowOf(app).nextStartedActivity)
        // A known cookie signs in as user 101 and opens MainActivity.
        signInWith(ALICE)
        assertTrue(follow() is MainActivity)
        assertEquals("101", BaseActivity.currentUser?.userId)
    }
}
