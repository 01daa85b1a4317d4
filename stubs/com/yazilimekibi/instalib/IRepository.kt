// Stand-in for the repository interface of the Instagram client library (com.yazilimekibi.instalib): the batch calls
// copy from the Instagram server into the local database; the queries read that database.
package com.yazilimekibi.instalib

import androidx.lifecycle.LiveData
import com.yazilimekibi.instalib.database.models.AppUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.database.models.FriendDetailModel
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.database.models.StalkerCandidateWithMetadataModel
import com.yazilimekibi.instalib.database.models.UserDashboardDetailView
import com.yazilimekibi.instalib.database.models.UserMediaModel

interface IRepository {
    /** The account in use, or null when none is signed in. */
    fun getDefaultAppUser(): AppUserModel?
    fun setDefaultAppUser(user: AppUserModel?)
    fun getAppUsers(): List<AppUserModel>
    fun updateAppUser(user: AppUserModel?)
    /** Signs in the account of the session cookie; emits it, or null when the server knows no such cookie. */
    fun loginWithCookie(cookie: String): LiveData<AppUserModel?>
    /** Forgets the account in use. */
    fun logout()
    fun refreshCurrentUser()

    fun getUserFriendshipBatch(userId: String?): Boolean
    /** Fetches the [count] newest followers. */
    fun getLastFollowerChanges(userId: String?, count: Int): Boolean
    fun getUserMediaDataBatch(userId: String?)
    fun getUserLastMediasDataBatch(userId: String?)
    fun getUserStoriesBatch(userId: String?)
    fun getUserArchivedStoryViewersBatch(userId: String?, storyIds: List<String>?)
    fun getLikedFeedsBash(userId: String?)

    fun getStoryIds(userId: String?): List<String>
    fun getPost(shortcode: String?): UserMediaModel?
    fun getFriendDetail(userId: String?): LiveData<FriendDetailModel?>
    fun getCurrentUserInfo(): LiveData<AppUserModel?>
    fun getDashboardDetail(): LiveData<UserDashboardDetailView>
    fun getMostPopularPosts(): LiveData<List<UserMediaModel>>
    fun getMostEngagedUsers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getProfileViewers(): LiveData<List<StalkerCandidateWithMetadataModel>>
    fun onProfileViewersShown()
    fun getFollowers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getFollowings(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getGainedFollowers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getGainedFollowerCount(): Int
    fun getLostFollowers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getBlockers(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getFollowersYouDontFollow(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getUsersYouDontFollow(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getFollowersYouFollow(): LiveData<List<EngagedUserWithMetadataModel>>
    fun getClosedAccounts(): LiveData<List<InstaUserMetadataModel>>
}
