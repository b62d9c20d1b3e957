/*
 * Follows a tap on a blog author's picture in the subjects feed to that author's profile, with a
 * signed-in user and a local backend. The test reads the profile header and then toggles following
 * twice. Each time it checks the button label, the chat button's visibility and the server's
 * followings list. It then opens a chat and reads the author's blogs from the profile's two child
 * pages. api builds a new client on each call, so these checks ask the server directly instead of
 * relying on the screen.
 */
package com.health.creen

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.health.creen.ui.activities.chat.ChatActivity
import com.health.creen.ui.activities.main.MainActivity
import com.health.creen.ui.fragments.main.blogs.BlogsFragment
import com.health.creen.ui.fragments.main.profile.FirstFragment
import com.health.creen.ui.fragments.main.profile.MyAccountFragmentV2
import com.health.creen.utils.ApiClient
import kotlinx.android.synthetic.main.profile_fragment.view.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.BackendServer

@RunWith(RobolectricTestRunner::class)
class OtherProfileTest {
    private lateinit var server: BackendServer

    @Before
    fun start() {
        server = TestSupport.startBackend()
        TestSupport.signIn("sara@example.com", "sara1234")
    }

    @After
    fun stop() = server.stop()

    private fun api() = ApiClient().getClient(TestSupport.app)

    /**
     * Asks the server for the followings of user "1" and answers whether any of them has id 2. A
     * null body or null data throws, which fails the test.
     */
    private fun followsOmar() = 2 in api().getFollowings("1").execute().body()!!.data!!.map { it.user_following.id }

    @Test
    fun authorsProfileFollowsChatsAndShowsTheirBlogs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_subjects
        val feed = activity.fragment2.requireView().findViewById<RecyclerView>(R.id.subjectsRv)
        // The feed's second blog is Omar's: scroll to it, tap its author's picture.
        TestSupport.waitUntil("the feed") { feed.adapter!!.itemCount > 1 }
        // Scrolling does not bind the row at once, so the next wait polls until position 1 has a
        // view holder.
        feed.scrollToPosition(1)
        TestSupport.waitUntil("the second row") { feed.findViewHolderForAdapterPosition(1) != null }
        val row = feed.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Omar Hassan", row.findViewById<TextView>(R.id.userNameTv).text.toString())
        row.findViewById<View>(R.id.userImg).performClick()

        var profile: MyAccountFragmentV2? = null
        // The container is looked up again on each poll, since the profile may not be there yet.
        // The wait ends only once its name text is non-empty.
        TestSupport.waitUntil("Omar's profile") {
            profile = activity.supportFragmentManager.findFragmentById(R.id.container) as? MyAccountFragmentV2
            profile?.view?.tvUserName?.text?.isNotEmpty() == true
        }
        val screen = profile!!.requireView()
        val header = listOf(screen.tvUserName, screen.tvPostNumbers, screen.tvFollowersNumbers, screen.tvFollowingNumbers)
        assertEquals(listOf("Omar Hassan", "4", "2", "1"), header.map { it.text.toString() })
        assertTrue(screen.aboutTv.text.startsWith("Nutrition student"))

        // Sara follows Omar: unfollow, then follow again; the chat button goes and comes with it.
        assertEquals("Unfollow", screen.followBtn.text.toString())
        // Sara starts out following Omar. The first click unfollows: the label becomes Follow, the
        // chat button is gone and the server check gives false. The second click follows again:
        // Unfollow, chat visible, true.
        for (following in listOf(false, true)) {
            screen.followBtn.performClick()
            val label = if (following) "Unfollow" else "Follow"
            TestSupport.waitUntil("the button to flip") { screen.followBtn.text.toString() == label }
            assertEquals(if (following) View.VISIBLE else View.GONE, screen.chatFab.visibility)
            assertEquals(following, followsOmar())
        }
        screen.chatFab.performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        // The chat intent must carry, under picker_phone, the mobile number the server returns for
        // profile 2.
        assertEquals(api().getProfile(2).execute().body()!!.data!!.mobile, chat.getStringExtra("picker_phone"))

        // Omar's four blogs, as a grid on the first tab and as a list on the second.
        val pages = profile!!.childFragmentManager.fragments
        val grid = pages.first { it is FirstFragment }.requireView() as RecyclerView
        val list = pages.first { it is BlogsFragment }.requireView().findViewById<RecyclerView>(R.id.subjectsRv)
        TestSupport.waitUntil("Omar's blogs") { grid.adapter!!.itemCount == 4 && list.adapter!!.itemCount == 4 }
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        // Selecting the second tab brings the list on screen, so the wait can see its first row's
        // holder appear.
        screen.tabLayout.getTabAt(1)!!.select()
        TestSupport.waitUntil("the list's first row") { list.findViewHolderForAdapterPosition(0) != null }
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Screens off at ten", first.findViewById<TextView>(R.id.postTitleTv).text.toString())
    }
}
