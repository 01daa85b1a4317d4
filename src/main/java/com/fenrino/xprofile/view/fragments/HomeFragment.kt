/*
 * Builds and keeps the home dashboard: a header, a grid of count tiles, stat rows and two popular
 * lists, all filled from view-model LiveData, plus background refresh work. onCreateView wires
 * every listener and observer for the first inflated view only. The shared
 * BaseActivity.loadingState flag ties the parts together: a swipe, or follower growth under the
 * limit, enqueues work and posts true, WorkStateObserver posts false when the watched work ends,
 * and each false value reruns loadUserProfile, bindDashboardStats and loadPopularLists. The five
 * tile models are shared by the grid adapter and the observers that set their counts, so each
 * count change is followed by notifyDataSetChanged.
 */
package com.fenrino.xprofile.view.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.fenrino.xprofile.R
import com.fenrino.xprofile.appStorage
import com.fenrino.xprofile.models.CustomAdModel
import com.fenrino.xprofile.models.FollowerDataItemModel
import com.fenrino.xprofile.ui.adapters.DashboardRecyclerViewAdapter
import com.fenrino.xprofile.ui.adapters.EngagedUsersAdapter
import com.fenrino.xprofile.ui.adapters.PopularPostsAdapter
import com.fenrino.xprofile.utils.loadImage
import com.fenrino.xprofile.view.activities.BaseActivity
import com.fenrino.xprofile.view.activities.DownloadedFilesActivity
import com.fenrino.xprofile.view.activities.MainActivity
import com.fenrino.xprofile.view.activities.PostViewActivity
import com.fenrino.xprofile.view.activities.SettingsActivity
import com.fenrino.xprofile.workmanager.QuickFollowerRefreshWorkManager
import com.fenrino.xprofile.workmanager.RefreshLastMediaWorkManager
import com.fenrino.xprofile.workmanager.RefreshUserFriendshipWorkManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.EngagedUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.database.models.UserDashboardDetailView
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home dashboard. The inflated view is cached and returned on later onCreateView calls, so the
 * listeners and observers below are registered only once per cached view. Observers are bound to
 * the activity's lifecycle. Those added on each refresh, tap or event take one value and are then
 * removed, so they don't pile up.
 */
class HomeFragment : BaseFragment() {

    //Counting total followers/following etc...
    private val followersItem = FollowerDataItemModel()
    /**
     * These same instances go into the grid list in onCreateView, so setting count on them changes
     * what the adapter shows after its next notifyDataSetChanged.
     */
    private val followingItem = FollowerDataItemModel()
    private val postsItem = FollowerDataItemModel()
    private val likesItem = FollowerDataItemModel()
    private val commentsItem = FollowerDataItemModel()

    /**
     * Stays null until onCreateView creates the grid adapter, so redraw calls made before then use
     * ?. and do nothing.
     */
    private var dashboardAdapter: DashboardRecyclerViewAdapter? = null

    /**
     * Registers a wrapper on the activity lifecycle that handles one value and then unregisters;
     * if the LiveData already holds a value, that value is the one delivered. requireActivity
     * throws when the fragment is detached, so callers must still be attached.
     */
    private fun <T> LiveData<T>.observeOnce(observer: Observer<T>) = observe(requireActivity(), object : Observer<T> {
        // Removal runs before the caller's observer, so a value set from inside that observer is
        // not delivered to this wrapper again.
        override fun onChanged(t: T) = removeObserver(this).also { observer.onChanged(t) }
    })

    /**
     * Rebinds the header and the follower and following tiles from the stored friend detail. It
     * runs every time loadingState turns false, and each call reads the detail once.
     */
    private fun loadUserProfile() {
        getViewModel().getFriendDetail(BaseActivity.currentUser?.userId).observeOnce(Observer {
            // A null detail returns at once and leaves the header, the tiles and the stored
            // follower baseline unchanged.
            it ?: return@Observer

            // The fragment view may be gone by the time the value arrives; the ?. calls then skip
            // only the view updates, while the counts and storage below still change.
            this.view?.findViewById<CircleImageView>(R.id.profile_photo)?.let { photo ->
                photo.loadImage(it.user?.profile_pic_url)
            }

            // The full name is preferred; an empty or missing full name falls back to the
            // username.
            if (!it.user?.full_name.isNullOrEmpty()) {
                this.view?.findViewById<TextView>(R.id.tv_main_tool_username)?.text =
                    getString(R.string.dashboard_txt_hello) + " " + it.user?.full_name
            } else {
                this.view?.findViewById<TextView>(R.id.tv_main_tool_username)?.text =
                    getString(R.string.dashboard_txt_hello) + " " + it.user?.username
            }

            // Keeps the shared current user in step with the latest detail and persists it through
            // updateAppUser, which is skipped when no current user is set.
            BaseActivity.currentUser?.fullName = it.user?.full_name
            BaseActivity.currentUser?.profilePictureUrl = it.user?.profile_pic_url
            BaseActivity.currentUser?.userName = it.user?.username
            if (BaseActivity.currentUser != null) {
                getViewModel().updateAppUser(BaseActivity.currentUser)
            }
            // A missing user or count sets the tile to 0 instead of keeping the old number.
            followersItem.count = it.user?.follower_count ?: 0

            followingItem.count = it.user?.following_count ?: 0
            // Only the following count has its own TextView here; the follower count appears only
            // through its grid tile.
            view?.findViewById<TextView>(R.id.txt_followings_count)?.text =
                it.user?.following_count?.toString()

            dashboardAdapter?.notifyDataSetChanged()
            // Stores the follower count as the baseline that the friend-detail observer in
            // onCreateView compares against before starting a quick follower refresh, so growth is
            // measured from the count this reload saw; a null count keeps the old baseline.
            it.user?.follower_count?.let {
                appStorage().storeInt("LastFetchedFollowerCountKey", it)
            }
        })
    }

    /**
     * The last dashboard detail received; both blocker unlock callbacks read blockFollowerCount
     * from it, and it stays null until the first bindDashboardStats result arrives.
     */
    private var dashboardDetail : UserDashboardDetailView? = null

    /**
     * When the fragment root is null, only the grid tile counts update.
     */
    private fun bindDashboardStats(root: View?) {
        // The value is read without a null check, so getDashboardDetail must deliver a non-null
        // detail here.
        getViewModel().getDashboardDetail().observeOnce(Observer {
            this.dashboardDetail = it
            postsItem.count = it.totalMediaCount
            likesItem.count = it.totalLikeCount
            commentsItem.count = it.totalCommentCount
            dashboardAdapter?.notifyDataSetChanged()


            // Each side is a whole percent of all followings, and 0 followings gives 0 for both so
            // nothing is divided by zero. Example: 37 followings with 5 following back gives
            // round(500 / 37.0) = 14, and 32 not following back gives round(3200 / 37.0) = 86.
            var percentFollowing =
                if (it.followingCount != 0) (((it.followingFollowCount * 100) / it.followingCount.toDouble()).roundToInt()) else 0
            var percentNot =
                if (it.followingCount != 0) (((it.followingNotFollowCount * 100) / it.followingCount.toDouble()).roundToInt()) else 0
            // A share from 1 to 19 percent is raised to a 20/80 split, so the smaller bar is drawn
            // at least 20% wide; 0 stays 0, so an empty side still collapses. In the example
            // above, 14 becomes 20 and the other side 80.
            if (1 <= percentFollowing && 19 >= percentFollowing) {
                percentFollowing = 20
                percentNot = 80
            }
            // The first clamp sets percentNot to 80, so this clamp runs only when percentFollowing
            // was 0 or at least 20, and at most one of the two clamps applies.
            if (1 <= percentNot && 19 >= percentNot) {
                percentNot = 20
                percentFollowing = 80
            }

            // Width 0 with a weight makes the row share its width by weight, so 20 and 80 percent
            // become weights 0.2 and 0.8; a 0/0 split gives both bars weight 0.
            root?.findViewById<LinearLayout>(R.id.lyt_not_followings)?.layoutParams =
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                    (percentNot / 100f))
            root?.findViewById<LinearLayout>(R.id.lyt_followings)?.layoutParams =
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                    (percentFollowing / 100f))
            root?.findViewById<TextView>(R.id.txt_followings_not_follow_you_count)?.text = it.followingNotFollowCount.toString()
            root?.findViewById<TextView>(R.id.txt_not_followings_count)?.text = it.followingNotFollowCount.toString()

            root?.findViewById<TextView>(R.id.txt_followings_follow_count)?.text = it.followingFollowCount.toString()

            root?.findViewById<TextView>(R.id.txt_earned_followers_count)?.text = it.newFollowerCount.toString()
            root?.findViewById<TextView>(R.id.txt_lost_followers_count)?.text = it.lostFollowerCount.toString()
            // Premium users see the blocker count as it is; others see it only when it is above 0
            // and "?" otherwise, until an unlock callback below writes the real number.
            if (appStorage().getBoolean("IS_USER_PREMIUM", false)){
                root?.findViewById<TextView>(R.id.txt_blockers_count)?.text = it.blockFollowerCount.toString()
            }else {
                root?.findViewById<TextView>(R.id.txt_blockers_count)?.text = (if (it.blockFollowerCount > 0) it.blockFollowerCount.toString() else "?")

            }
            root?.findViewById<TextView>(R.id.txt_close_account_count)?.text = it.closedAccountsCount.toString()
            root?.findViewById<TextView>(R.id.txt_followers_you_not_follow_count)?.text = it.followerNotFollow.toString()
            root?.findViewById<TextView>(R.id.txt_followers_you_follow_count)?.text = it.followingFollowCount.toString()
        })
        // The profile viewer count is read once with its own observer on the same root, so when
        // root is null that read changes nothing either.
        getViewModel().getProfileViewers().observeOnce(ProfileViewersObserver(root))
    }

    /**
     * Fills the popular posts list and the most engaged users list, each from one read. An empty
     * or null result only reveals that list's placeholder and does not touch an adapter set by an
     * earlier load.
     */
    private fun loadPopularLists(root: View?) {
        getViewModel().getMostPopularPosts().observeOnce(Observer {
            if (it.isNullOrEmpty()) {
                root?.findViewById<RelativeLayout>(R.id.lyt_no_most_popular_posts)?.visibility =
                    View.VISIBLE
            } else {
                // A tapped post opens PostViewActivity with its shortcode; a null item passes a
                // null shortcode.
                val mostPopularPostsAdapter = PopularPostsAdapter(it) { item ->
                    val intent = Intent(context, PostViewActivity::class.java)
                    intent.putExtra("postType", "post")
                    intent.putExtra("postShortcode", item?.shortcode)
                    startActivity(intent)
                }
                root?.findViewById<RecyclerView>(R.id.recyclerview_most_popular_posts)?.adapter =
                    mostPopularPostsAdapter
                root?.findViewById<RelativeLayout>(R.id.lyt_no_most_popular_posts)?.visibility =
                    View.GONE

            }
        })

        getViewModel().getMostEngagedUsers().observeOnce(Observer {
            //Set Engaged accounts datas
            if (it.isNullOrEmpty()) {
                root?.findViewById<RelativeLayout>(R.id.lyt_no_most_engagaed_people)?.visibility =
                    View.VISIBLE
            } else {

                // The tapped user's metadata, which may be null, is passed under the key "user" to
                // the user profile destination.
                val mostEngagedPeopleAdapter = EngagedUsersAdapter(it) { item ->
                        runOnUi {
                            val arg = bundleOf(
                                "user" to item?.userMetadataModel
                            )

                            NavHostFragment.findNavController(this)
                                .navigate(R.id.action_homeFragment_to_userProfileFragment2, arg)

                        }
                    }

                root?.findViewById<RecyclerView>(R.id.recyclerview_most_engagaed_people)?.adapter =
                    mostEngagedPeopleAdapter
                root?.findViewById<RelativeLayout>(R.id.lyt_no_most_engagaed_people)?.visibility =
                    View.GONE

            }
        })
    }

    /**
     * Builds a two-step refresh chain, friendship data then last media, with both steps held until
     * a network connection exists. It saves both request ids in appStorage and enqueues the chain
     * 600 ms later from a timer thread.
     */
    private fun scheduleRefreshWork() {
        val constraint = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Tags let every worker, or only the main data workers, be looked up or cancelled as a
        // group in WorkManager; each request also carries a tag equal to the key its id is stored
        // under.
        val userCountWorker =
            OneTimeWorkRequestBuilder<RefreshUserFriendshipWorkManager>()
                .setConstraints(constraint)
                .addTag("AllWorkers")
                .addTag("MainDataWorkers")
                .addTag("RunningTaskForFollowers")
                .build()

        val lastMediaWorker =
            OneTimeWorkRequestBuilder<RefreshLastMediaWorkManager>()
                .setConstraints(constraint)
                .addTag("AllWorkers")
                .addTag("MainDataWorkers")
                .addTag("RunningTaskForLastMediaKey")
                .build()

        // The ids are saved right away, even when the timer below later finds the fragment
        // detached and enqueues nothing.
        appStorage().storeObject("RunningTaskForLastMediaKey", lastMediaWorker.id)
        appStorage().storeObject("RunningTaskForFollowers", userCountWorker.id)

        // The TimerTask runs on the Timer's own thread, not the main thread; isAdded is checked
        // there because requireContext and requireActivity throw once the fragment is detached.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (isAdded) {
                // then() starts the media refresh only after the friendship refresh succeeds; if
                // the first fails or is cancelled, WorkManager gives the second the same end
                // state, so watching the second work alone catches the end of the whole chain.
                WorkManager.getInstance(requireContext()).beginWith(userCountWorker).then(lastMediaWorker).enqueue()
                // Views must be changed on the main thread. Setting loadingState to true shows the
                // loading overlay until the chain's last work ends, which WorkStateObserver reports.
                requireActivity().runOnUiThread {
                  // The swipe spinner stops once the chain is enqueued, and the loading overlay
                  // takes over.
                  view?.findViewById<SwipeRefreshLayout>(R.id.lyt_swipe)?.isRefreshing = false
                BaseActivity.loadingState.postValue(true)
                // LiveData.observe has to be called on the main thread, which is why this
                // registration sits inside runOnUiThread; the shared WorkStateObserver stays
                // registered on the activity lifecycle.
                WorkManager.getInstance(requireContext()).getWorkInfoByIdLiveData(lastMediaWorker.id)
                    .observe(requireActivity(), WorkStateObserver)
                }
                }

            }
        }, 600)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returning early also skips the timers, the observers and the first loads below; on a
        // cached view, later data comes from the observers registered the first time.
        if (getCachedView() != null) return getCachedView()

        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // A pull to refresh starts the full worker chain, and scheduleRefreshWork clears the
        // spinner once the chain is enqueued.
        view.findViewById<SwipeRefreshLayout>(R.id.lyt_swipe).setOnRefreshListener {
            this.scheduleRefreshWork()
        }

        // Pop up
        if (!appStorage().getBoolean("isFirstOpenApp", false)) {
            // From API 23 on, the notice is shown after 1000 ms from a timer thread, and
            // isFirstOpenApp is stored only inside the isAdded branch, so a fragment detached by
            // then leaves the notice for a later launch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        if (isAdded) {
                            val alert = e.h.a.b.c.b(requireActivity())
                            alert.k(getString(R.string.dashboard_title_info))
                            alert.i(getString(R.string.dashboard_info_message))
                            alert.h(10000L)
                            alert.j(R.style.AlerterTextStyle)
                            alert.l(R.style.AlerterTextStyle)
                            alert.g(R.color.colorAccent)
                            alert.m()
                            appStorage().storeBoolean("isFirstOpenApp", true)
                        }
                    }
                }, 1000)
            } else {
                //Api 23 altı kullanımlar için
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        // Below API 23 the notice goes through BaseActivity.showDialog. Any
                        // exception, such as a null activity or one that is not a BaseActivity, is
                        // swallowed, and the flag is stored anyway, so this path makes one try
                        // only.
                        try {
                            (activity as BaseActivity).showDialog(
                                getString(R.string.dashboard_info_message),
                                getString(R.string.dashboard_title_info),
                                "OK",
                                null,
                                null,
                                null
                            )
                        } catch (e: Exception) {

                        }
                        appStorage().storeBoolean("isFirstOpenApp", true)
                    }
                }, 1000)
            }
        }

        // The profile viewers row, whose click handler is set further down, is always shown.
        view.findViewById<RelativeLayout>(R.id.lyt_6)
            .visibility = View.VISIBLE

        // Any exception while reading or binding the stored ad model is recorded to Crashlytics
        // and leaves the card in whatever state it had reached.
        try {
            // With no stored model, the default has isShow false, so the card is hidden.
            val customize = appStorage().getObject("CustomAdModel", CustomAdModel::class.java, CustomAdModel(false, "", "", ""))
            if (customize != null && customize.isShow) {
                view.findViewById<CardView>(R.id.custom_ad).visibility = View.VISIBLE

                val lang = Locale.getDefault().language
                // Any language code that contains "en" gets the English text; all other languages
                // get getText().
                if (lang.contains("en")) {
                    view.findViewById<TextView>(R.id.txt_custom_ad).text =
                        customize.getTextEn()
                } else {
                    view.findViewById<TextView>(R.id.txt_custom_ad).text = customize.getText()
                }

                // The surrounding try/catch covers only this setup; the click code runs later,
                // outside it.
                view.findViewById<CardView>(R.id.custom_ad).setOnClickListener {
                    // A URL that contains "market" is opened as it is first. If no app handles it,
                    // the text between the first and second "=" is taken as a package name and
                    // opened as a web store link; for example, a URL ending in
                    // "details?id=pkg.name" opens the prefix followed by "pkg.name".
                    if (customize.getUrl().contains("market")) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW,
                                Uri.parse(customize.getUrl()))
                            startActivity(intent)
                        } catch (ex: ActivityNotFoundException) {
                            val prefix = "https://play.google.com/store/apps/details?id="
                            val packageName = customize.getUrl().split("=")[1]
                            try {
                                val intent = Intent(Intent.ACTION_VIEW,
                                    Uri.parse(prefix + packageName))
                                startActivity(intent)
                            } catch (e: Exception) {
                                // A failure of the web fallback is only recorded, and nothing is
                                // shown to the user.
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }
                        }
                    } else {
                        // Any other URL is opened directly with ACTION_VIEW.
                        val intent = Intent(Intent.ACTION_VIEW,
                            Uri.parse(customize.getUrl()))
                        startActivity(intent)
                    }
                }
            } else {
                view.findViewById<CardView>(R.id.custom_ad).visibility = View.GONE
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // Each time the connection state reports true, the current user is checked once.
        // Each report of false shows a toast.
        getConnectionState().observe(requireActivity(), Observer {
            it.let { isConnected ->
                if (isConnected) {
                    getViewModel().getCurrentUserInfo().observeOnce(Observer {
                        // A null current user after reconnecting makes the activity log out and
                        // shows a toast, but only while the fragment is attached.
                        if (it == null) {
                            if (isAdded) {
                                (requireActivity() as BaseActivity).logout()
                                Toast.makeText(
                                    requireContext(),
                                    getString(R.string.user_automatically_logout),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    })
                }else{
                    // This toast calls requireContext without an isAdded check, so it depends on
                    // the fragment being attached when a false value arrives.
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.internet_not_available),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
        // Show the loading screen while data loads, reload the dashboard once it is done
        BaseActivity.loadingState.observe(requireActivity(), Observer {

            // The observer is bound to the activity, so it can fire while this fragment is not
            // added; the guard keeps the reloads, whose requireActivity calls throw when detached,
            // from running then.
            if(!isAdded || isStateSaved) return@Observer

            if (it) {
                view.findViewById<RelativeLayout>(R.id.lyt_data_loading).visibility = View.VISIBLE
            } else {
                view.findViewById<RelativeLayout>(R.id.lyt_data_loading).visibility = View.GONE
                // The three reloads start in this order each time loading ends, but each one
                // registers its own one-time observers, so their results can arrive in any order.
                loadUserProfile()
                bindDashboardStats(view)
                loadPopularLists(view)
            }

        })
        val usergridData = ArrayList<FollowerDataItemModel>()


        // Every tile starts at 0, and its icon also serves as the tile's identity in the grid
        // click handler below.
        followersItem.count = 0
        followersItem.title = getString(R.string.dashboard_title_follower)
        followersItem.icon = R.drawable.ic_user_follower
        followingItem.count = 0
        followingItem.title = getString(R.string.dashboard_title_following)
        followingItem.icon = R.drawable.ic_user_following
        postsItem.count = 0
        postsItem.title = getString(R.string.dashboard_title_post)
        postsItem.icon = R.drawable.ic_post
        likesItem.count = 0
        likesItem.title = getString(R.string.dashboard_title_total_like)
        likesItem.icon = R.drawable.ic_like

        commentsItem.count = 0
        commentsItem.title = getString(R.string.dashboard_title_total_comments)
        commentsItem.icon = R.drawable.ic_comment

        // The order of this list is the order of the tiles in the grid.
        usergridData.addAll(listOf(followersItem, followingItem, postsItem, likesItem,
            commentsItem))

        // Tiles are told apart by icon: the follower and following tiles open a user list dialog,
        // while the post, like and comment tiles do nothing when tapped.
        dashboardAdapter =
            DashboardRecyclerViewAdapter(usergridData) { item ->

                    if (item?.icon == R.drawable.ic_user_follower) {
                        getViewModel().getFollowers().observeOnce(Observer {
                            // Showing a DialogFragment after the state is saved throws
                            // IllegalStateException, so results that arrive that late are dropped.
                            // The same check guards each list dialog below.
                            if(!isStateSaved) UserListDialogFragment.newInstance(it, NavHostFragment.findNavController(this),
                                getViewModel()).show(childFragmentManager, "userList")
                        })
                    } else if (item?.icon == R.drawable.ic_user_following) {

                        getViewModel().getFollowings().observeOnce(Observer {

                            if(!isStateSaved) UserListDialogFragment.newInstance(it, NavHostFragment.findNavController(this),
                                getViewModel()).show(childFragmentManager, "userList")

                        })

                    }

                }
        view.findViewById<RecyclerView>(R.id.recyclerview_dashboard).adapter = dashboardAdapter

        // The observer given here rereads the friend detail once and updates only the follower and
        // following counts, leaving the header and the stored baseline alone; unlike the header
        // observers, it accepts a null detail and sets both counts to 0.
        f.a.a.c.c("UnfollowUsersEvent", requireActivity(), Observer<f.a.a.a> {
            getViewModel().getFriendDetail(BaseActivity.currentUser?.userId).observeOnce(Observer {
                followersItem.count = it?.user?.follower_count ?: 0

                followingItem.count = it?.user?.following_count ?: 0
                view.findViewById<TextView>(R.id.txt_followings_count).text =
                    it?.user?.following_count?.toString()

                dashboardAdapter?.notifyDataSetChanged()

            })
        })

        // Unlike loadUserProfile, this observer stays registered on the activity, so each new
        // friend detail rebinds the header and counts and can start a quick follower refresh.
        getViewModel().getFriendDetail(BaseActivity.currentUser?.userId).observe(requireActivity(), Observer {
            if(it == null) return@Observer

            view.findViewById<CircleImageView>(R.id.profile_photo).loadImage(it.user?.profile_pic_url)

            if (!it.user?.full_name.isNullOrEmpty()) {
                view.findViewById<TextView>(R.id.tv_main_tool_username).text =
                    getString(R.string.dashboard_txt_hello) + " " + it.user?.full_name
            } else {
                view.findViewById<TextView>(R.id.tv_main_tool_username).text =
                    getString(R.string.dashboard_txt_hello) + " " + it.user?.username
            }

            BaseActivity.currentUser?.fullName = it.user?.full_name
            BaseActivity.currentUser?.profilePictureUrl = it.user?.profile_pic_url
            BaseActivity.currentUser?.userName = it.user?.username
            if (BaseActivity.currentUser != null) {
                getViewModel().updateAppUser(BaseActivity.currentUser)
            }
            followersItem.count = it.user?.follower_count ?: 0

            followingItem.count = it.user?.following_count ?: 0
            view.findViewById<TextView>(R.id.txt_followings_count).text =
                it.user?.following_count?.toString()

            dashboardAdapter?.notifyDataSetChanged()

            // Quickly fetch the new followers when the follower count grew by less than 1000
            val lastFetchedFollowerCount = appStorage().getInt("LastFetchedFollowerCountKey", -1)
            // The quick refresh needs all of these: a stored baseline (-1 means none was ever
            // stored), no load already running, a follower count that grew, and a growth below
            // 1000. Example: baseline 950 and count 1005 send userDiffCount 55, while a count of
            // 1950 sends nothing.
            if (
                isAdded &&
                BaseActivity.loadingState.value == false &&
                lastFetchedFollowerCount > 0 &&
                followersItem.count > lastFetchedFollowerCount &&
                followersItem.count - lastFetchedFollowerCount < 1000
            ) {

                // This worker has no constraints, so it is not held for a network, and it receives
                // the follower growth as userDiffCount.
                val quickFollowerCountWorker =
                    OneTimeWorkRequest.Builder(QuickFollowerRefreshWorkManager::class.java)
                        .setConstraints(Constraints.Builder().build())
                        .addTag("AllWorkers")
                        .addTag("MainDataWorkers")
                        .setInputData(
                            Data.Builder().putInt(
                                "userDiffCount",
                                followersItem.count - lastFetchedFollowerCount,
                            )
                                .build()
                        )
                        .build()

                val workManager: WorkManager = WorkManager.getInstance(requireContext())
                workManager.enqueue(quickFollowerCountWorker)

                // Posting true shows the overlay and, once the post is applied, makes
                // loadingState.value no longer false, so later emissions skip the quick refresh
                // until WorkStateObserver posts false.
                BaseActivity.loadingState.postValue(true)
                workManager.getWorkInfoByIdLiveData(quickFollowerCountWorker.id)
                    .observe(requireActivity(), WorkStateObserver)

            }

            // The baseline is stored on every emission, even when no quick refresh starts.
            // Example: with baseline 950 and a count of 1950, no work is enqueued and 1950 becomes
            // the new baseline.
            it.user?.follower_count?.let {
                appStorage().storeInt("LastFetchedFollowerCountKey", it)
            }

        })



        // The first loads for a newly built view; both also run again each time loadingState turns
        // false.
        bindDashboardStats(view)
        loadPopularLists(view)

        view.findViewById<ImageView>(R.id.btn_settings).setOnClickListener {
            val intent = Intent(requireContext(), SettingsActivity::class.java)
            startActivity(intent)
        }

        view.findViewById<RelativeLayout>(R.id.lyt_insights).setOnClickListener {
            // The isAdded check keeps findNavController from running for a detached fragment.
            if(isAdded) NavHostFragment.findNavController(this)
                .navigate(R.id.action_homeFragment_to_graphicsFragment)
        }

        // These two buttons are looked up with ?. calls, so a layout without them just gets no
        // listener.
        val imgDownload = view.findViewById<ImageView>(R.id.img_download)
        imgDownload?.setOnClickListener {
            val intent = Intent(requireContext(), DownloadedFilesActivity::class.java)
            startActivity(intent)
        }

        val imgSearchView = view.findViewById<ImageView>(R.id.img_search_user)
        imgSearchView?.setOnClickListener {
            if(isAdded)NavHostFragment.findNavController(this)
                .navigate(R.id.action_homeFragment_to_searchFragment2)
        }


        //Gained users
        view.findViewById<RelativeLayout>(R.id.lyt_gained_users).setOnClickListener {
            runOnUi {
                getViewModel().getGainedFollowers().observeOnce(Observer {
                    if(!isStateSaved) UserListDialogFragment.newInstance(it, NavHostFragment.findNavController(this),
                        getViewModel()).show(childFragmentManager, "userList")
                })
            }
        }

        //Blockers
        view.findViewById<RelativeLayout>(R.id.lyt_blockme_followers).setOnClickListener {
            // Premium users get the blocker list right away. Others get the unlock dialog, and a
            // successful unlock only replaces the hidden count with blockFollowerCount from
            // dashboardDetail; the list is not opened.
            if (appStorage().getBoolean("IS_USER_PREMIUM", false)){
                getViewModel().getBlockers().observeOnce(Observer {
                    if(!isStateSaved) UserListDialogFragment.newInstance(it, NavHostFragment.findNavController(this),
                        getViewModel()).show(childFragmentManager, "userList")

                })
            }else{
                // The first callback receives the unlock result; the second passes a callback to
                // BaseActivity.unlockFeature. Both write the count on the main thread, and a null
                // dashboardDetail sets the text to null.
                UnlockDialogFragment.newInstance({ isUnlocked ->

                    if (isUnlocked && isAdded) {
                        requireActivity().runOnUiThread {
                            view?.findViewById<TextView>(R.id.txt_blockers_count)?.text = this.dashboardDetail?.blockFollowerCount?.toString()
                        }
                    }
                }, {
                    (requireActivity() as BaseActivity).unlockFeature {
                        requireActivity().runOnUiThread {
                            view?.findViewById<TextView>(R.id.txt_blockers_count)?.text = this.dashboardDetail?.blockFollowerCount?.toString()
                        }
                    }
                }).show(childFragmentManager, "show")
            }
        }

        //Lost followers
        view.findViewById<RelativeLayout>(R.id.lyt_lost_followers).setOnClickListener {
            runOnUi {
                getViewModel().getLostFollowers().observeOnce(Observer {
                    if(!isStateSaved) UserListDialogFragment.newInstance(it, NavHostFragment.findNavController(this),
                        getViewModel()).show(childFragmentManager, "userList")

                })
            }
        }

        //Closed account
        view.findViewById<RelativeLayout>(R.id.lyt_closed_followers).setOnClickListener {
            // Closed accounts arrive as user metadata only, so each one is paired with an empty
            // EngagedUserModel to fit the dialog's item type; a null list opens an empty dialog.
            getViewModel().getClosedAccounts().observeOnce(Observer {
                val finalList = ArrayList<EngagedUserWithMetadataModel>()
                it?.forEach { item ->
                    finalList.add(EngagedUserWithMetadataModel(item, EngagedUserModel()))
                }
                if(!isStateSaved) UserListDialogFragment.newInstance(finalList, NavHostFragment.findNavController(this),
                    getViewModel()).show(childFragmentManager, "userList")
            })
        }

        //Follower you dont follow
        view.findViewById<RelativeLayout>(R.id.lyt_4).setOnClickListener {
            runOnUi {
                getViewModel().getFollowersYouDontFollow().observeOnce(Observer {
                    if(!isStateSaved) UserListDialogFragment.newInstance(it, NavHostFragment.findNavController(this),
                        getViewModel()).show(childFragmentManager, "userList")

                })
            }
        }

        //People you not follow
        view.findViewById<RelativeLayout>(R.id.lyt_3).setOnClickListener {
            runOnUi {
                getViewModel().getUsersYouDontFollow().observeOnce(Observer {
                    if(!isStateSaved) UserListDialogFragment.newInstance(it, NavHostFragment.findNavController(this),
                        getViewModel()).show(childFragmentManager, "userList")
                })
            }
        }


        //Follower you follows
        view.findViewById<RelativeLayout>(R.id.lyt_5).setOnClickListener {
            runOnUi {
                getViewModel().getFollowersYouFollow().observeOnce(Observer {
                    if(!isStateSaved) UserListDialogFragment.newInstance(it, NavHostFragment.findNavController(this),
                        getViewModel()).show(childFragmentManager, "userList")
                })
            }
        }

        //People who watch your profile
        view.findViewById<RelativeLayout>(R.id.lyt_6).setOnClickListener {
            // Missing metadata or engagement parts are replaced with empty models, so each viewer
            // still fits EngagedUserWithMetadataModel; onProfileViewersShown runs only after the
            // dialog is shown.
            if (appStorage().getBoolean("IS_USER_PREMIUM", false)){
                getViewModel().getProfileViewers().observeOnce(Observer {
                    val finalList = ArrayList<EngagedUserWithMetadataModel>()
                    it?.forEach { item ->
                        val userMetadata = item.userMetadataModel ?: InstaUserMetadataModel()
                        val userModelMetadata = item.engagedUserModel ?: EngagedUserModel()
                        finalList.add(EngagedUserWithMetadataModel(userMetadata, userModelMetadata))
                    }
                    if(!isStateSaved) {
                        UserListDialogFragment.newInstance(finalList, NavHostFragment.findNavController(this),
                            getViewModel()).show(childFragmentManager, "userList")
                        getViewModel().onProfileViewersShown()
                    }
                })
            }else{
                // Only the first callback acts here, and the second is NoOpAction. After an
                // unlock, the list is read once, the count text is replaced by the real size
                // (overwriting any "?"), and then the same dialog opens.
                UnlockDialogFragment.newInstance({ isUnlocked ->
                    if (isUnlocked && isAdded) {
                        requireActivity().runOnUiThread {
                            getViewModel().getProfileViewers().observeOnce(Observer {
                                val finalList = ArrayList<EngagedUserWithMetadataModel>()
                                it?.forEach { item ->
                                    val userMetadata =
                                        item.userMetadataModel ?: InstaUserMetadataModel()
                                    val userModelMetadata = item.engagedUserModel
                                        ?: EngagedUserModel()
                                    finalList.add(EngagedUserWithMetadataModel(userMetadata,
                                        userModelMetadata))
                                }
                                if (!isStateSaved) {
                                    view?.findViewById<TextView>(R.id.txt_profile_viewers_count)?.text = it?.size?.toString()
                                    UserListDialogFragment.newInstance(finalList, NavHostFragment.findNavController(this),
                                        getViewModel()).show(childFragmentManager, "userList")
                                    getViewModel().onProfileViewersShown()
                                }
                            })
                        }
                    }
                }, NoOpAction).show(childFragmentManager, "show")
            }
        }
        // The first callback opens the login dialog and recreates the activity once a login
        // completes; the second switches to the account chosen in the dialog.
        view.findViewById<RelativeLayout>(R.id.lyt_profile_photo).setOnClickListener {
            UserChangeDialogFragment.newInstance(
                {
                    LoginDialogFragment.newInstance(getViewModel()) {
                        requireActivity().recreate()
                    }.show(childFragmentManager, "login")
                },
                {
                    val current = BaseActivity.currentUser
                    // Choosing the account already in use does nothing.
                    val sameUser = current?.userId == it?.userId
                    if(!sameUser) {
                        // Each field is stored only when present, so a missing field leaves the
                        // previous account's value in storage.
                        it?.userId?.toLong()?.let { instaId ->
                            appStorage().storeString("CurrentUserInstaId",
                                instaId.toString())
                        }
                        it?.uid?.let { uid ->
                            appStorage().storeObject("CurrentUserId",
                                uid)
                        }
                        it?.userName?.let { userName ->
                            appStorage().storeString("CurrentUserName",
                                userName)
                        }
                        it?.cookie?.let { cookie ->
                            appStorage().storeString("InstaCookies",
                                cookie)
                        }
                        // The shared current user is switched before logging in, so the cookie
                        // read below belongs to the new account.
                        BaseActivity.currentUser = it

                        val cookies = BaseActivity.currentUser?.cookie
                        if (!cookies.isNullOrEmpty()) {
                            // The !! relies on the check above, because cookies was read from the
                            // same current user; an empty cookie ends the switch after storage is
                            // updated.
                            getViewModel().loginWithCookie(BaseActivity.currentUser?.cookie!!).observe(requireActivity(), Observer {
                                // Each emission from the login LiveData starts this coroutine. It
                                // refreshes the repository's current user on GlobalScope's default
                                // dispatcher, then returns to Dispatchers.Main to restart
                                // MainActivity as a new task with the old task cleared.
                                GlobalScope.launch {
                                    InstalibSDK.getRepository().refreshCurrentUser()
                                    withContext(Dispatchers.Main) {
                                      val intent = Intent(context, MainActivity::class.java)
                                      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                      startActivity(intent)
                                      activity?.finish()
                                    }
                                }
                            })
                        }
                    }
                }
            ).show(childFragmentManager, "userChange")
        }
        // The view is cached only after all the wiring is done, so a later onCreateView returns a
        // fully set-up view.
        cacheView(view)

        return view
    }

    override fun onResume() {
        super.onResume()


        // LanguageChange defaults to true, so the first resume restarts MainActivity; the flag is
        // cleared before the restart, so the new instance does not restart again.
        val changeLang = appStorage().getBoolean("LanguageChange", true)
        if (changeLang && isAdded && activity != null) {
            appStorage().storeBoolean("LanguageChange", false)
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            activity?.finish()
        }

    }

    override fun hideDataLoading() {
        // Hides the overlay directly, without posting to loadingState, so the flag keeps its
        // current value.
        view?.findViewById<RelativeLayout>(R.id.lyt_data_loading)?.visibility = View.GONE
    }

}
