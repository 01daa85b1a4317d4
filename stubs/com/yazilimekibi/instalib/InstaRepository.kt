// Stand-in for the Instagram client library's repository and local database (com.yazilimekibi.instalib), and for
// the Instagram server it talks to. The "server" is a JSON file of accounts, read anew on every call from the path in
// the system property "instalib.server" (default: stubs/instagram-server.json). The batch calls copy what they name
// from it into an in-memory snapshot per account; the queries compute from that snapshot.
package com.yazilimekibi.instalib

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.yazilimekibi.instalib.database.models.AppUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.database.models.FriendDetailModel
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.database.models.StalkerCandidateWithMetadataModel
import com.yazilimekibi.instalib.database.models.UserDashboardDetailView
import com.yazilimekibi.instalib.database.models.UserMediaModel
import java.io.File

private class Story(val id: String = "", val viewers: List<String> = emptyList())

private class Account(
    val pk: String = "",
    val cookie: String = "",
    val followers: List<String> = emptyList(), // newest first
    val followings: List<String> = emptyList(),
    val blockers: List<String> = emptyList(),
    val posts: List<UserMediaModel> = emptyList(), // newest first
    val stories: List<Story> = emptyList(),
    val liked_feeds: List<String> = emptyList(),
)

private class Server(val users: List<InstaUserMetadataModel> = emptyList(), val accounts: List<Account> = emptyList())

/** What the local database holds of one account. */
private class Snapshot {
    var profile: InstaUserMetadataModel? = null
    var followers: List<String>? = null
    var previousFollowers: List<String>? = null
    var followings = emptyList<String>()
    var blockers = emptyList<String>()
    val posts = LinkedHashMap<String, UserMediaModel>()
    var storyIds = emptyList<String>()
    val storyViewers = HashMap<String, List<String>>()
    var likedFeeds = emptyList<String>()
}

class InstaRepository : IRepository {
    private val appUsers = ArrayList<AppUserModel>()
    private var defaultUser: AppUserModel? = null
    private val snapshots = HashMap<String, Snapshot>()
    private val users = HashMap<String, InstaUserMetadataModel>()

    @Synchronized
    fun clear() {
        appUsers.clear(); defaultUser = null; snapshots.clear(); users.clear()
    }

    /** Like the library's database, a query hands its result to the main thread after the call returns. */
    private fun <T> live(value: T): LiveData<T> = MutableLiveData<T>().apply { postValue(value) }

    private fun server(): Server =
        File(System.getProperty("instalib.server", "stubs/instagram-server.json")).reader()
            .use { Gson().fromJson(it, Server::class.java) }.also { server -> server.users.forEach { users[it.pk ?: ""] = it } }

    /** Reads the server and the account of [userId]; an unknown account fails like a refused request. */
    private fun fetch(userId: String?): Account =
        server().accounts.firstOrNull { it.pk == userId } ?: throw IllegalStateException("no account $userId")

    private fun snapshot(userId: String?) = snapshots.getOrPut(userId ?: "") { Snapshot() }
    private fun current() = snapshot(defaultUser?.userId)
    private fun user(pk: String) = users[pk] ?: InstaUserMetadataModel(pk)

    private fun copyProfile(account: Account) {
        snapshot(account.pk).profile = user(account.pk).copy(follower_count = account.followers.size, following_count = account.followings.size)
    }

    @Synchronized override fun getDefaultAppUser() = defaultUser
    @Synchronized override fun setDefaultAppUser(user: AppUserModel?) { defaultUser = user }
    @Synchronized override fun getAppUsers(): List<AppUserModel> = ArrayList(appUsers)

    @Synchronized
    override fun updateAppUser(user: AppUserModel?) {
        val index = appUsers.indexOfFirst { it.userId == user?.userId }
        if (user != null && index >= 0) appUsers[index] = user
    }

    @Synchronized
    override fun loginWithCookie(cookie: String): LiveData<AppUserModel?> {
        val account = server().accounts.firstOrNull { it.cookie == cookie } ?: return live(null)
        copyProfile(account)
        val profile = user(account.pk)
        val user = appUsers.firstOrNull { it.userId == account.pk }
            ?: AppUserModel(appUsers.size + 1L, account.pk).also { appUsers.add(it) }
        user.apply { userName = profile.username; fullName = profile.full_name; profilePictureUrl = profile.profile_pic_url; this.cookie = cookie }
        defaultUser = user
        return live(user)
    }

    @Synchronized
    override fun logout() {
        appUsers.remove(defaultUser)
        defaultUser = null
    }

    @Synchronized override fun refreshCurrentUser() = copyProfile(fetch(defaultUser?.userId))

    @Synchronized
    override fun getUserFriendshipBatch(userId: String?): Boolean {
        val account = runCatching { fetch(userId) }.getOrNull() ?: return false
        copyProfile(account)
        snapshot(userId).apply {
            previousFollowers = followers
            followers = account.followers
            followings = account.followings
            blockers = account.blockers
        }
        return true
    }

    @Synchronized
    override fun getLastFollowerChanges(userId: String?, count: Int): Boolean {
        val account = runCatching { fetch(userId) }.getOrNull() ?: return false
        snapshot(userId).apply { followers = (account.followers.take(count) + followers.orEmpty()).distinct() }
        return true
    }

    private fun copyPosts(userId: String?, posts: List<UserMediaModel>) = posts.forEach { snapshot(userId).posts[it.shortcode ?: ""] = it }

    @Synchronized override fun getUserMediaDataBatch(userId: String?) = copyPosts(userId, fetch(userId).posts)

    /** Only the newest posts. */
    @Synchronized override fun getUserLastMediasDataBatch(userId: String?) = copyPosts(userId, fetch(userId).posts.take(12))

    @Synchronized
    override fun getUserStoriesBatch(userId: String?) {
        snapshot(userId).storyIds = fetch(userId).stories.map { it.id }
    }

    @Synchronized
    override fun getUserArchivedStoryViewersBatch(userId: String?, storyIds: List<String>?) {
        val stories = fetch(userId).stories
        storyIds?.forEach { id -> stories.firstOrNull { it.id == id }?.let { snapshot(userId).storyViewers[id] = it.viewers } }
    }

    @Synchronized
    override fun getLikedFeedsBash(userId: String?) {
        snapshot(userId).likedFeeds = fetch(userId).liked_feeds
    }

    @Synchronized override fun getStoryIds(userId: String?) = snapshot(userId).storyIds
    @Synchronized override fun getPost(shortcode: String?) = snapshots.values.firstNotNullOfOrNull { it.posts[shortcode] }
    @Synchronized override fun getFriendDetail(userId: String?): LiveData<FriendDetailModel?> =
        live(snapshot(userId).profile?.let { FriendDetailModel(it) })

    /** The account in use, while the server still knows its cookie. */
    @Synchronized
    override fun getCurrentUserInfo(): LiveData<AppUserModel?> =
        live(defaultUser?.takeIf { user -> runCatching { server().accounts.any { it.cookie == user.cookie } }.getOrDefault(false) })

    private fun followers() = current().followers.orEmpty()
    private fun gained() = current().previousFollowers?.let { followers() - it.toSet() }.orEmpty()
    private fun lost() = current().previousFollowers?.let { it - followers().toSet() }.orEmpty()
    private fun followBack() = current().followings.intersect(followers().toSet()).toList()
    private fun notFollowBack() = current().followings - followers().toSet()
    private fun followersNotFollowed() = followers() - current().followings.toSet()
    private fun closed() = (followers() + current().followings).distinct().map { user(it) }.filter { it.closed }

    /** Likes and comments per user over the stored posts. */
    private fun engagement(): Map<String, EngagedUserModel> {
        val map = LinkedHashMap<String, EngagedUserModel>()
        current().posts.values.forEach { post ->
            post.likers.forEach { map.getOrPut(it) { EngagedUserModel(it) }.likeCount++ }
            post.commenters.forEach { map.getOrPut(it) { EngagedUserModel(it) }.commentCount++ }
        }
        return map
    }

    private fun list(pks: List<String>): LiveData<List<EngagedUserWithMetadataModel>> {
        val engagement = engagement()
        return live(pks.map { EngagedUserWithMetadataModel(user(it), engagement[it] ?: EngagedUserModel(it)) })
    }

    @Synchronized
    override fun getDashboardDetail(): LiveData<UserDashboardDetailView> {
        val snapshot = current()
        val posts = snapshot.posts.values
        return live(UserDashboardDetailView(
            followingCount = snapshot.followings.size,
            followingFollowCount = followBack().size,
            followingNotFollowCount = notFollowBack().size,
            followerNotFollow = followersNotFollowed().size,
            newFollowerCount = gained().size,
            lostFollowerCount = lost().size,
            blockFollowerCount = snapshot.blockers.size,
            closedAccountsCount = closed().size,
            totalMediaCount = posts.size,
            totalLikeCount = posts.sumOf { it.like_count },
            totalCommentCount = posts.sumOf { it.comment_count },
        ))
    }

    @Synchronized
    override fun getMostPopularPosts(): LiveData<List<UserMediaModel>> =
        live(current().posts.values.filter { it.like_count > 0 }.sortedByDescending { it.like_count }.take(10))

    @Synchronized
    override fun getMostEngagedUsers(): LiveData<List<EngagedUserWithMetadataModel>> =
        live(engagement().values.sortedByDescending { it.likeCount + it.commentCount }.take(10)
            .map { EngagedUserWithMetadataModel(user(it.pk ?: ""), it) })

    /** Story viewers who don't follow the account. */
    @Synchronized
    override fun getProfileViewers(): LiveData<List<StalkerCandidateWithMetadataModel>> {
        val followers = followers().toSet()
        val engagement = engagement()
        return live(current().storyViewers.values.flatten().distinct().filter { it !in followers }
            .map { StalkerCandidateWithMetadataModel(user(it), engagement[it]) })
    }

    /** The library counts this for its own statistics; the stand-in keeps nothing. */
    override fun onProfileViewersShown() {}

    @Synchronized override fun getFollowers() = list(followers())
    @Synchronized override fun getFollowings() = list(current().followings)
    @Synchronized override fun getGainedFollowers() = list(gained())
    @Synchronized override fun getGainedFollowerCount() = gained().size
    @Synchronized override fun getLostFollowers() = list(lost())
    @Synchronized override fun getBlockers() = list(current().blockers)
    @Synchronized override fun getFollowersYouDontFollow() = list(followersNotFollowed())
    @Synchronized override fun getUsersYouDontFollow() = list(notFollowBack())
    @Synchronized override fun getFollowersYouFollow() = list(followBack())
    @Synchronized override fun getClosedAccounts(): LiveData<List<InstaUserMetadataModel>> = live(closed())
}
