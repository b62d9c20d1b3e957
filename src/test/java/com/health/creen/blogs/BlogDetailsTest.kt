/*
 * Drives the blog details screen under Robolectric against a test backend. Each test signs in,
 * opens the blogs tab through openBlogsTab, taps a feed row's picture and then works on the
 * details fragment. openDetails waits twice: first for the fragment to reach the top of the
 * container, then for its title to fill, because the blog arrives later from the network. A fresh
 * backend runs for each test, so likes, comments and deletions made in one test never reach the
 * next. Results are checked on the screen and also on the server through serverBlog.
 */
package com.health.creen.blogs

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.booking.rtlviewpager.RtlViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.health.creen.R
import com.health.creen.TestSupport
import com.health.creen.TestSupport.waitUntil
import com.health.creen.ui.activities.chat.ChatActivity
import com.health.creen.ui.activities.main.MainActivity
import com.health.creen.ui.fragments.main.blogs.BlogDetailsFragment
import com.health.creen.ui.fragments.main.blogs.UpdateBlogFragment
import com.health.creen.utils.AppPreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.BackendServer

@RunWith(RobolectricTestRunner::class)
class BlogDetailsTest {
    /**
     * Set in start and stopped in stop. startBackend also clears the stored preferences, so every
     * test begins with no saved user or language until it sets one.
     */
    private lateinit var server: BackendServer

    @Before fun start() { server = TestSupport.startBackend() }
    @After fun stop() { server.stop() }

    /** Taps the picture of the feed's row [position] and waits for the blog to show. */
    private fun openDetails(activity: MainActivity, position: Int): View {
        // The click goes to the picture, not the whole row. row scrolls first, so the view holder
        // exists when it is looked up.
        feedOf(activity).row(position).findViewById<View>(R.id.postImg).performClick()
        // The fragment transaction lands as soon as the main looper runs.
        waitUntil("details") { activity.top() is BlogDetailsFragment }
        val details = activity.top()!!.requireView()
        // The title fills only after the blog's answer comes back, so reading the text right after
        // the first wait could still find it empty.
        waitUntil("blog") { details.text(R.id.titleTv).isNotEmpty() }
        return details
    }

    @Test
    fun showsLikesCommentsSharesAndChatsAboutAnotherUsersBlog() {
        val activity = openBlogsTab("sara@example.com", "sara1234")
        // Row 3 is lina's blog 9: two images, liked by sara, one comment, seen 25 times.
        val details = openDetails(activity, 3)
        assertEquals("Stretch after, not before", details.text(R.id.titleTv))
        assertEquals("Warm up with light movement; keep the long stretches for the end.", details.text(R.id.description))
        // The pager holds one page per image, so two images give a count of 2 and a visible
        // indicator. The single-image blog in the Arabic test expects the indicator gone.
        assertEquals(2, details.findViewById<RtlViewPager>(R.id.viewpager).adapter!!.count)
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.indicator).visibility)
        assertEquals("2 Likes", details.text(R.id.likedCountTv))
        assertEquals("1 Comments", details.text(R.id.commectCountsTv))
        // The test expects 26, one more than the 25 views noted above, so the opening itself is
        // counted.
        assertEquals("26 Views", details.text(R.id.viewsCountsTv))
        assertEquals("Fitness", details.text(R.id.categoryNameTv))
        assertEquals("Lina Khaled", details.text(R.id.userNameTv))
        assertEquals("2024-03-17 09:00:00", details.text(R.id.timeTv)) // when it was written
        // The active icon shows that the signed-in user has already liked this blog.
        assertEquals(R.drawable.ic_like_active, details.icon(R.id.likeImg))
        // The blog belongs to another user, so both the edit and the delete icons stay hidden.
        assertEquals(View.GONE, details.findViewById<View>(R.id.edirImg).visibility)
        assertEquals(View.GONE, details.findViewById<View>(R.id.deleteImg).visibility)

        details.findViewById<View>(R.id.likeImg).performClick()
        // Tapping like on a liked blog unlikes it: the count goes from 2 to 1.
        waitUntil("unlike") { details.text(R.id.likedCountTv) == "1 Likes" }
        assertEquals(R.drawable.ic_like_unactive, details.icon(R.id.likeImg))
        // The feed row behind the details also reads 1 Likes, so the change reaches the list
        // without any reload by the test.
        assertEquals("1 Likes", feedOf(activity).row(3).text(R.id.likedCountTv))

        details.findViewById<View>(R.id.commentImg).performClick()
        // The latest dialog is the comment dialog that the click just opened.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etComment).setText("Will try")
        dialog.findViewById<View>(R.id.addCommentBtn).performClick()
        val comments = details.findViewById<RecyclerView>(R.id.commentsRv)
        // After the post the comment list reloads from the server: the one comment already there
        // plus the new one gives 2.
        waitUntil("comments reload") { comments.adapter!!.itemCount == 2 }
        assertEquals("Your comment has been added", ShadowToast.getTextOfLatestToast())

        details.findViewById<View>(R.id.shareImg).performClick()
        // nextStartedActivity hands out started intents in order, so the share chooser is read
        // here, before the chat intent below.
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val link = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        // The shared link ends in the blog's id, 9.
        assertEquals("http://app-host.example/blog/view/9", link)

        details.findViewById<View>(R.id.chatImg).performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The phone extra is compared with the author's mobile as the server returns it, not with
        // a fixed value.
        assertEquals(serverBlog(9).body()!!.data!!.user.mobile, chat.getStringExtra("picker_phone"))
    }

    @Test
    fun androidMakesTheScreenAgainWithTheSameTabsAndBlog() {
        TestSupport.signIn("sara@example.com", "sara1234")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // This waits for the categories stored by the home tab before switching tabs, as
        // openBlogsTab does. It keeps the controller so that recreate can be called later.
        waitUntil("categories") { AppPreferenceManager.getInstance(TestSupport.app).cat.isNotEmpty() }
        screen.get().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_subjects
        waitUntil("feed") { feedOf(screen.get()).adapter!!.itemCount > 0 }
        openDetails(screen.get(), 3)

        // recreate destroys the activity and builds it again from its saved state, and the
        // fragment manager restores the fragments. The checks below test that fragment1 to
        // fragment4 point at those restored fragments rather than at new copies.
        screen.recreate() // as after a rotation
        val activity = screen.get()
        waitUntil("the blog again") { activity.top()?.view?.text(R.id.titleTv) == "Stretch after, not before" }
        val tabs = listOf(activity.fragment1, activity.fragment2, activity.fragment3, activity.fragment4)
        val others = activity.supportFragmentManager.fragments.filter { it.id == R.id.container && it !is BlogDetailsFragment }
        // Exactly four non-details fragments should sit in the container. Any duplicate tab added
        // while rebuilding would raise this count.
        assertEquals(4, others.size)
        assertEquals(tabs.toSet(), others.toSet())
        // Under the details, only the blogs tab, fragment2, stays shown.
        assertEquals(listOf(activity.fragment2), tabs.filter { !it.isHidden })
        // Back pops the details, and switching to the account tab then leaves fragment4 as the
        // only visible tab.
        activity.onBackPressed()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_account
        waitUntil("account tab") { activity.fragment4.isVisible }
        assertEquals(listOf(activity.fragment4), tabs.filter { it.isVisible })
    }

    @Test
    fun authorEditsAndDeletesOwnSingleImageBlogInArabic() {
        // The language is saved before the activity is built, so the screen starts in Arabic and
        // the category name comes back in Arabic.
        AppPreferenceManager.getInstance(TestSupport.app).saveLanguage("ar")
        val activity = openBlogsTab("sara@example.com", "sara1234")
        // Row 2 is sara's blog 10, with one image, in "Nutrition".
        val details = openDetails(activity, 2)
        // With one image the pager indicator is hidden.
        assertEquals(View.GONE, details.findViewById<View>(R.id.indicator).visibility)
        assertEquals("تغذية", details.text(R.id.categoryNameTv))
        // The signed-in user wrote this blog, so the edit icon shows.
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.edirImg).visibility)

        details.findViewById<View>(R.id.edirImg).performClick()
        waitUntil("edit form") { activity.top() is UpdateBlogFragment }
        assertEquals("Dates for energy", activity.top()!!.requireView().text(R.id.etBlogTitle))
        // Back leaves the edit form and returns to the same details view, which the next lines use
        // again.
        activity.onBackPressed()

        details.findViewById<View>(R.id.deleteImg).performClick()
        // Delete asks first; only the dialog's confirm button sends the request.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm_button).performClick()
        waitUntil("closed") { activity.top() !is BlogDetailsFragment }
        // Closing the details shows the bottom navigation again.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nav_view).visibility)
        assertEquals(activity.getString(R.string.success_deleted), ShadowToast.getTextOfLatestToast())
        // After the deletion the server answers 404 for the blog.
        assertEquals(404, serverBlog(10).code())
    }
}
