// Stand-in for the models of the Instagram client library's local database (com.yazilimekibi.instalib),
// which no registry serves: only the fields that the app reads.
package com.yazilimekibi.instalib.database.models

import java.io.Serializable

/** An Instagram user as the library stores it; it goes into a Bundle, so it is Serializable. */
data class InstaUserMetadataModel(
    var pk: String? = null,
    var username: String? = null,
    var full_name: String? = null,
    var profile_pic_url: String? = null,
    var follower_count: Int? = null,
    var following_count: Int? = null,
    var closed: Boolean = false,
) : Serializable

/** An account signed in to the app. */
data class AppUserModel(
    var uid: Long? = null,
    var userId: String? = null,
    var userName: String? = null,
    var fullName: String? = null,
    var profilePictureUrl: String? = null,
    var cookie: String? = null,
)

/** The signed-in account's own profile. */
data class FriendDetailModel(var user: InstaUserMetadataModel? = null)

/** How often a user liked and commented on the account's posts. */
data class EngagedUserModel(var pk: String? = null, var likeCount: Int = 0, var commentCount: Int = 0)

data class EngagedUserWithMetadataModel(
    var userMetadataModel: InstaUserMetadataModel? = null,
    var engagedUserModel: EngagedUserModel? = null,
)

data class StalkerCandidateWithMetadataModel(
    var userMetadataModel: InstaUserMetadataModel? = null,
    var engagedUserModel: EngagedUserModel? = null,
)

/** A post with the users who liked and commented on it. */
data class UserMediaModel(
    var shortcode: String? = null,
    var display_url: String? = null,
    var likers: List<String> = emptyList(),
    var commenters: List<String> = emptyList(),
) {
    val like_count get() = likers.size
    val comment_count get() = commenters.size
}

data class UserDashboardDetailView(
    var followingCount: Int = 0,
    var followingFollowCount: Int = 0,
    var followingNotFollowCount: Int = 0,
    var followerNotFollow: Int = 0,
    var newFollowerCount: Int = 0,
    var lostFollowerCount: Int = 0,
    var blockFollowerCount: Int = 0,
    var closedAccountsCount: Int = 0,
    var totalMediaCount: Int = 0,
    var totalLikeCount: Int = 0,
    var totalCommentCount: Int = 0,
)
