/*
 * Forwards each login, dashboard and friendship request to the repository from InstalibSDK, which
 * it takes once when the view model is built. Fragments that share the activity's view model
 * therefore reach the same repository instance. It keeps no state or results of its own; every
 * call returns whatever the repository returns.
 */
package com.fenrino.xprofile.viewmodel

import androidx.lifecycle.ViewModel
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.AppUserModel

/** The dashboard's data, as the instalib repository holds it. */
class MainViewModel : ViewModel() {
    /**
     * Read once per view model, and every forwarding method below uses this same instance.
     */
    private val repository = InstalibSDK.getRepository()

    fun loginWithCookie(cookie: String) = repository.loginWithCookie(cookie)
    fun getCurrentUserInfo() = repository.getCurrentUserInfo()
    fun updateAppUser(user: AppUserModel?) = repository.updateAppUser(user)
    fun getFriendDetail(userId: String?) = repository.getFriendDetail(userId)
    fun getDashboardDetail() = repository.getDashboardDetail()
    fun getMostPopularPosts() = repository.getMostPopularPosts()
    fun getMostEngagedUsers() = repository.getMostEngagedUsers()
    fun getProfileViewers() = repository.getProfileViewers()
    fun onProfileViewersShown() = repository.onProfileViewersShown()
    fun getFollowers() = repository.getFollowers()
    fun getFollowings() = repository.getFollowings()
    fun getGainedFollowers() = repository.getGainedFollowers()
    fun getLostFollowers() = repository.getLostFollowers()
    fun getBlockers() = repository.getBlockers()
    fun getFollowersYouDontFollow() = repository.getFollowersYouDontFollow()
    fun getUsersYouDontFollow() = repository.getUsersYouDontFollow()
    fun getFollowersYouFollow() = repository.getFollowersYouFollow()
    fun getClosedAccounts() = repository.getClosedAccounts()
}
