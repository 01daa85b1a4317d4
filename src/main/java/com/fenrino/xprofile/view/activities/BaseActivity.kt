package com.fenrino.xprofile.view.activities

import android.app.AlertDialog
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.fenrino.xprofile.appStorage
import com.google.android.gms.ads.rewarded.RewardedAd
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.AppUserModel

open class BaseActivity : FragmentActivity() {

    fun showDialog(message: String, title: String, positive: String?, negative: String?,
                   onPositive: (() -> Unit)?, onNegative: (() -> Unit)?) = runOnUiThread {
        AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(positive) { _, _ -> onPositive?.invoke() }
            .setNegativeButton(negative) { _, _ -> onNegative?.invoke() }
            .show()
    }

    /** Forgets the current user and goes back to the intro, leaving no screen behind it. */
    fun logout() {
        InstalibSDK.repository.logout()
        listOf("CurrentUserInstaId", "CurrentUserId", "CurrentUserName", "InstaCookies").forEach { appStorage().remove(it) }
        val intent = Intent(this, IntroNewActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /** Shows a rewarded ad and calls [onUnlocked] once the reward is earned. */
    fun unlockFeature(onUnlocked: () -> Unit) = RewardedAd.show(this, onUnlocked)

    companion object {
        /** The account in use; the instalib repository keeps it. */
        var currentUser: AppUserModel?
            get() = InstalibSDK.repository.getDefaultAppUser()
            set(value) = InstalibSDK.repository.setDefaultAppUser(value)

        fun currentUser() = currentUser
        val session get() = this
        val userManager get() = this
        fun saveUser(user: AppUserModel) { currentUser = user }

        /** True while the dashboard's data loads. */
        val loadingState = MutableLiveData(false)
    }
}
