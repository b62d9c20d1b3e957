/*
 * Checks the followers and following lists that MainActivity's account tab opens, against a
 * backend started before each test and stopped after. openLists() taps one of the two counts,
 * waits until FollowersMainFragmentV2 holds both pager pages, and returns their views as
 * (followers, following). The tests read rows through row() and text(), and compare the follow
 * buttons with the server's list that followings() fetches. They cover buttons that flip and reach
 * the server, a page whose view is destroyed and made again or left before an answer arrives, and
 * the empty hints shown for a user with no links.
 */
package com.health.creen

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.health.creen.ui.activities.main.MainActivity
import com.health.creen.ui.fragments.main.profile.followers.FollowersFragment
import com.health.creen.ui.fragments.main.profile.followers.FollowersMainFragmentV2
import com.health.creen.ui.fragments.main.profile.followers.FollowingsFragment
import com.health.creen.utils.ApiClient
import com.health.creen.utils.AppPreferenceManager
import kotlinx.android.synthetic.main.fragment_followers.view.*
import kotlinx.android.synthetic.main.fragment_followers_main.view.*
import kotlinx.android.synthetic.main.fragment_myaccount.view.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubserver.BackendServer

@RunWith(RobolectricTestRunner::class)
class FollowersTest {
    /**
     * Started in start() and stopped in stop(), once per test.
     */
    private lateinit var server: BackendServer

    @Before
    fun start() { server = TestSupport.startBackend() }

    @After
    fun stop() = server.stop()

    /** My account, then a count: the followers page and the following page. */
    private fun openLists(following: Boolean): Pair<View, View> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_account
        val account = activity.fragment4.requireView()
        TestSupport.waitUntil("the profile") { account.userNameTv.text.isNotEmpty() }
        (if (following) account.followingsView else account.followrsView).performClick()
        var lists: FollowersMainFragmentV2? = null
        // lists is looked up again on every poll, since the fragment may not be in the container
        // yet. The wait ends only when its child manager holds both pages.
        TestSupport.waitUntil("the lists") {
            lists = activity.supportFragmentManager.findFragmentById(R.id.container) as? FollowersMainFragmentV2
            lists?.childFragmentManager?.fragments?.size == 2
        }
        // Page 0 is the followers list and page 1 the following list.
        assertEquals(if (following) 1 else 0, lists!!.requireView().viewPager.currentItem)
        val pages = lists!!.childFragmentManager.fragments
        // The pages are found by their type rather than their index, so the pair is always
        // (followers, following).
        return pages.first { it is FollowersFragment }.requireView() to pages.first { it is FollowingsFragment }.requireView()
    }

    /**
     * The ids of the users that userId follows, in the order the server returns them.
     */
    private fun followings(userId: Int) =
        ApiClient().getClient(TestSupport.app).getFollowings(userId.toString()).execute().body()!!.data!!.map { it.user_following.id }

    /**
     * Only rows that have been laid out have a view holder; for any other position the !! throws.
     */
    private fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun followersRowFollowsAndUnfollows() {
        TestSupport.signIn("sara@example.com", "sara1234")
        val (followers, following) = openLists(false)
        val rows = followers.followrsRv
        TestSupport.waitUntil("both lists") {
            // The wait also needs a holder for position 1, so the row() calls below do not throw.
            following.followrsRv.adapter!!.itemCount == 1 && rows.adapter!!.itemCount == 2 && rows.findViewHolderForAdapterPosition(1) != null
        }
        assertEquals("Omar Hassan", following.followrsRv.row(0).text(R.id.user_following_name))
        // Sara follows Omar, not Lina.
        val shown = (0..1).map { rows.row(it) }.map { listOf(it.text(R.id.user_following_name), it.text(R.id.btnFollow)) }
        // The button text shows whether the signed-in user follows that row's user: the first row
        // is followed and the second is not.
        assertEquals(listOf(listOf("Omar Hassan", "Unfollow"), listOf("Lina Khaled", "Follow")), shown)
        assertEquals(View.VISIBLE, rows.row(1).findViewById<View>(R.id.btnFollow).visibility)

        // Each step builds on the one before. Tapping row 1 turns it to "Unfollow" and makes user
        // 1's followings [2, 3]. Tapping row 0 then turns it to "Follow", which leaves [3].
        for ((i, after, followed) in listOf(Triple(1, "Unfollow", listOf(2, 3)), Triple(0, "Follow", listOf(3)))) {
            rows.row(i).findViewById<View>(R.id.btnFollow).performClick()
            TestSupport.waitUntil("row $i to flip") { rows.row(i).text(R.id.btnFollow) == after }
            assertEquals(followed, followings(1))
        }
        assertEquals(TestSupport.app.getString(R.string.followed_hint), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pagesMadeAgainOrLeftEarlyKeepTheirRows() {
        TestSupport.signIn("sara@example.com", "sara1234")
        val (followers, _) = openLists(false)
        TestSupport.waitUntil("the followers") { followers.followrsRv.adapter!!.itemCount == 2 }
        // Android destroys a page's view and makes it again (as a pager does with far pages).
        val page = FragmentManager.findFragment<FollowersFragment>(followers)
        // The parent and the activity are taken now, because requireParentFragment and
        // requireActivity throw once the page is no longer added after the back press.
        val lists = page.requireParentFragment()
        val activity = page.requireActivity()
        // detach destroys the page's view and attach makes a new one, while the fragment instance
        // stays. commitNow runs each transaction at once.
        lists.childFragmentManager.beginTransaction().detach(page).commitNow()
        lists.childFragmentManager.beginTransaction().attach(page).commitNow()
        TestSupport.settle()
        // The new view's adapter comes back with the same two rows.
        assertEquals(2, page.requireView().followrsRv.adapter!!.itemCount)

        // A follow whose answer comes after the user went back: nothing to show it on.
        page.requireView().followrsRv.row(1).findViewById<View>(R.id.btnFollow).performClick()
        activity.onBackPressed()
        TestSupport.settle()
        assertFalse(page.isAdded)
        // The follow still reaches the server even though the page was gone before its answer
        // arrived.
        assertEquals(listOf(2, 3), followings(1))
    }

    @Test
    fun emptyListsShowTheirHints() {
        // Registers a fresh user, who has no followers and follows nobody.
        val user = ApiClient().getClient(TestSupport.app)
            .register("Nour", "01000000009", "nour@example.com", "nour1234", "", "", "").execute().body()!!.data
        // Stores the new user as the signed-in user, which takes the place of a TestSupport.signIn
        // call.
        AppPreferenceManager.getInstance(TestSupport.app).saveUserInfo(Gson().toJson(user))
        // Opening through the following count starts the pager on page 1, but openLists still
        // returns both page views.
        val (followers, following) = openLists(true)
        // isShown requires the hint and all its ancestors to be visible, and this must hold on
        // both pages.
        TestSupport.waitUntil("both hints") { listOf(followers, following).all { it.tvEmptyData.isShown } }
        assertEquals(TestSupport.app.getString(R.string.no_followers_hint), followers.tvEmptyData.text.toString())
        assertEquals(TestSupport.app.getString(R.string.no_followings_hint), following.tvEmptyData.text.toString())
    }
}
