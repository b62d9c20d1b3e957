/*
 * Holds helpers shared by the blog screen tests, plus tests of the feed, a user's blog list, and
 * the category and profile links. The helpers act the way a user would: openBlogsTab signs in,
 * builds MainActivity, waits for the stored categories and selects the blogs tab. row, pickImage
 * and pickTypedCategory wait on the main looper through waitUntil until the view or answer they
 * need is there; tap only sends its touch events. Tests mix screen actions with direct ApiClient
 * calls, both to change server data behind the app's back and to check what the server holds
 * afterwards.
 */
package com.health.creen.blogs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.health.creen.R
import com.health.creen.TestSupport
import com.health.creen.TestSupport.waitUntil
import com.health.creen.ui.activities.main.MainActivity
import com.health.creen.ui.adapters.Subjects
import com.health.creen.ui.fragments.main.blogs.BlogsFragment
import com.health.creen.ui.fragments.main.blogs.UpdateBlogFragment
import com.health.creen.ui.fragments.main.profile.FirstFragment
import com.health.creen.ui.fragments.main.profile.MyAccountFragmentV2
import com.health.creen.utils.ApiClient
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.extenstions.toRequestBody
import androidx.viewpager.widget.ViewPager
import java.io.File
import java.util.Collections
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.BackendServer

// Steps the blog screens' tests share.

/** Signs in, starts MainActivity, lets home save the categories, opens the blogs tab. */
internal fun openBlogsTab(email: String, password: String): MainActivity {
    // The user is stored before the activity is built, so MainActivity starts already signed in.
    TestSupport.signIn(email, password)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The categories reach the preferences from a request the app makes at start. The last-but-one
    // test shows that blogs in a category missing from this store show no category name.
    waitUntil("categories") { AppPreferenceManager.getInstance(TestSupport.app).cat?.isNotEmpty() == true }
    activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_subjects
    // A count above zero marks the arrival of the first page.
    waitUntil("feed") { feedOf(activity).adapter!!.itemCount > 0 }
    return activity
}

/**
 * The feed is the RecyclerView of the blogs tab, fragment2. The cast fails if fragment2 holds
 * another fragment type.
 */
internal fun feedOf(activity: MainActivity): RecyclerView =
    (activity.fragment2 as BlogsFragment).requireView().findViewById(R.id.subjectsRv)

/**
 * The container's top fragment: details, edit, profile and category screens each take this place
 * while they are open.
 */
internal fun MainActivity.top(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

/** The row at [position], scrolled into view. */
internal fun RecyclerView.row(position: Int): View {
    // scrollToPosition only asks for a layout, which runs on the main looper. The view holder
    // therefore appears only while waitUntil idles the looper, and a position past the adapter's
    // end times out after 15 seconds.
    scrollToPosition(position)
    waitUntil("row $position") { findViewHolderForAdapterPosition(position) != null }
    return findViewHolderForAdapterPosition(position)!!.itemView
}

internal fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
/**
 * createdFromResId gives the resource the drawable came from, so icons can be compared with
 * R.drawable ids.
 */
internal fun View.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
/**
 * Runs synchronously on the test thread, apart from the app's screens. It returns the whole
 * Response, so a 404 can be checked through code().
 */
internal fun serverBlog(id: Int) = ApiClient().getClient(TestSupport.app).getBlogById(id).execute()

/** A finger tap on [child] of [list], which RecyclerItemClickListener reads. */
internal fun tap(list: RecyclerView, child: View) {
    // Down and up land at the child's centre, 50 ms apart. left and top are relative to the list,
    // which is the frame the list's dispatchTouchEvent uses.
    val t = SystemClock.uptimeMillis()
    val x = child.left + child.width / 2f
    val y = child.top + child.height / 2f
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
}

/** The system picker answers the chooser ImagePicker started with a file Uri of a real image. */
internal fun pickImage(activity: MainActivity, image: String) {
    // ImagePicker's chooser wraps the GET_CONTENT intent inside EXTRA_INTENT.
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    // The image is copied into the app's cache, so the file Uri points to a file the app can read.
    val file = File(TestSupport.app.cacheDir, image)
    File("stubs/data/images/$image").copyTo(file, true)
    // receiveResult returns RESULT_OK to the activity, as the system picker would.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Types [typed] into the form's category field and picks the one suggestion left. */
internal fun pickTypedCategory(form: View, typed: String) {
    val field = form.findViewById<AutoCompleteTextView>(R.id.etCatgs)
    // Focus comes first, so that setText makes the field filter and suggest.
    field.requestFocus()
    field.setText(typed)
    // The wait holds until filtering leaves exactly one suggestion; a typed prefix matching
    // several categories would time out here.
    waitUntil("suggestions for $typed") { field.adapter.count == 1 }
    // The dropdown is opened by hand only if filtering did not already show it.
    if (!field.isPopupShowing) field.showDropDown()
    val list = shadowOf(TestSupport.app).latestPopupWindow.contentView as ListView
    waitUntil("suggestion row") { list.childCount == 1 }
    // Clicking the one row picks it and fills the field with that category's name.
    list.performItemClick(list.getChildAt(0), 0, list.adapter.getItemId(0))
}

@RunWith(RobolectricTestRunner::class)
class BlogsFeedTest {
    /**
     * Set in start and stopped in stop, so each test sees the server's starting data.
     */
    private lateinit var server: BackendServer

    @Before fun start() { server = TestSupport.startBackend() }
    @After fun stop() { server.stop() }

    @Test
    fun feedPagesRefreshesLikesCommentsAndDeletesOwnBlogs() {
        val activity = openBlogsTab("sara@example.com", "sara1234")
        val feed = feedOf(activity)
        // The first page holds 10 blogs.
        assertEquals(10, feed.adapter!!.itemCount)
        assertEquals("Write three good things", feed.row(0).text(R.id.postTitleTv))
        assertEquals("Mental health", feed.row(0).text(R.id.categoryNameTv))
        assertEquals("2024-03-23 20:10:00", feed.row(0).text(R.id.timeTv)) // when it was written

        // Pull to refresh shows what changed on the server since.
        ApiClient().getClient(TestSupport.app).comment(12, "Tried it").execute()
        val swipe = (activity.fragment2 as BlogsFragment).requireView() as SwipeRefreshLayout
        // The refresh listener is a private field of SwipeRefreshLayout, so reflection reads it.
        // Setting isRefreshing first matches what a pull does, and the wait below ends when the
        // app clears it after the answer.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("refresh") { !swipe.isRefreshing }
        assertEquals("1 Comments", feed.row(0).text(R.id.commectCountsTv))
        // Refreshing replaces the first page rather than appending to it, so the count stays 10.
        assertEquals(10, feed.adapter!!.itemCount)

        feed.scrollToPosition(9)
        // Showing the last row loads the next page: 10 plus 2 gives 12.
        waitUntil("next page") { feed.adapter!!.itemCount == 12 }
        assertEquals("Start running in four weeks", feed.row(11).text(R.id.postTitleTv))

        // Like toggles: the first tap likes and the second unlikes, and after each tap the
        // server's count is checked, 1 and then 0.
        feed.row(0).findViewById<View>(R.id.likeImg).performClick()
        waitUntil("like") { feed.row(0).text(R.id.likedCountTv) == "1 Likes" }
        assertEquals(R.drawable.ic_like_active, feed.row(0).icon(R.id.likeImg))
        assertEquals(1, serverBlog(12).body()!!.data!!.likes_count)
        feed.row(0).findViewById<View>(R.id.likeImg).performClick()
        waitUntil("unlike") { feed.row(0).text(R.id.likedCountTv) == "0 Likes" }
        assertEquals(R.drawable.ic_like_unactive, feed.row(0).icon(R.id.likeImg))
        assertEquals(0, serverBlog(12).body()!!.data!!.likes_count)

        feed.row(0).findViewById<View>(R.id.commentImg).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // An empty comment is refused with an error on the field.
        dialog.findViewById<View>(R.id.addCommentBtn).performClick()
        assertNotNull(dialog.findViewById<EditText>(R.id.etComment).error)
        dialog.findViewById<EditText>(R.id.etComment).setText("Nice one")
        dialog.findViewById<View>(R.id.addCommentBtn).performClick()
        // On success the dialog closes.
        waitUntil("comment") { !dialog.isShowing }
        assertEquals("Your comment has been added", ShadowToast.getTextOfLatestToast())
        assertEquals("Nice one", serverBlog(12).body()!!.data!!.commentsModels.last().comment)

        // Only her own blogs (row 2 is sara's) can be deleted, and only after "yes".
        assertEquals(View.GONE, feed.row(0).findViewById<View>(R.id.deleteImg).visibility)
        // Only the signed-in user's own blog shows the delete icon.
        assertEquals(View.VISIBLE, feed.row(2).findViewById<View>(R.id.deleteImg).visibility)
        // A refusal whose body isn't the server's JSON shows the general error, and the blog stays.
        val relay = TestSupport.relay(server, mutableListOf(), mapOf("blogs/delete" to { ex -> TestSupport.answer(ex, 401, "Unauthorized".toByteArray()) }))
        feed.row(2).findViewById<View>(R.id.deleteImg).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm_button).performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.server_error) }
        // Stopping the relay is not enough: relay had pointed creen.api.url at itself, so the
        // property is set back to the server.
        relay.stop(0)
        System.setProperty("creen.api.url", server.apiUrl())
        // After the refusal the list still holds all 12 blogs.
        assertEquals(12, feed.adapter!!.itemCount)
        feed.row(2).findViewById<View>(R.id.deleteImg).performClick()
        // Tapping the icon alone deletes nothing; the server still has blog 10 until the dialog is
        // confirmed.
        assertEquals(200, serverBlog(10).code())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm_button).performClick()
        // 12 becomes 11, and the next blog moves up into row 2.
        waitUntil("delete") { feed.adapter!!.itemCount == 11 }
        assertEquals("Stretch after, not before", feed.row(2).text(R.id.postTitleTv))
        assertEquals(404, serverBlog(10).code())
    }

    @Test
    fun aUsersBlogListPagesOnWithHerBlogs() {
        // Lina writes seven more: eleven, a page and one.
        TestSupport.signIn("lina@example.com", "lina1234")
        // Seven blogs are created through the API as another user, so that user's list runs past
        // one page of 10.
        val image = File("stubs/data/images/blog1.png")
        repeat(7) {
            // The image goes up as a multipart part named images[].
            val part = MultipartBody.Part.createFormData("images[]", image.name, RequestBody.create(MediaType.parse("image/*"), image))
            ApiClient().getClient(TestSupport.app).createBlog(arrayListOf(part), "Walk $it".toRequestBody(),
                "Walk a while.".toRequestBody(), "1".toRequestBody()).execute()
        }
        val activity = openBlogsTab("sara@example.com", "sara1234")
        // The avatar opens that user's profile.
        feedOf(activity).row(0).findViewById<View>(R.id.userImg).performClick()
        waitUntil("profile") { activity.top() is MyAccountFragmentV2 }
        val profile = activity.top()!!
        // The profile's blog list is a child BlogsFragment, which exists only once the profile is
        // resumed and its pager has built the page.
        waitUntil("her blog list") { profile.isResumed && profile.childFragmentManager.fragments.any { it is BlogsFragment && it.view != null } }
        // Page 1 of the profile pager is the blog list.
        profile.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val list = profile.childFragmentManager.fragments.first { it is BlogsFragment }.requireView().findViewById<RecyclerView>(R.id.subjectsRv)
        waitUntil("the first page") { list.adapter!!.itemCount == 10 }
        list.scrollToPosition(9)
        // Paging on gives 11 rows, and every one has the same user id 3, so the second page is
        // filtered by user as well.
        waitUntil("her next page") { list.adapter!!.itemCount == 11 }
        assertEquals(List(11) { 3 }, (list.adapter as Subjects).itemList.map { it.user.id })
    }

    @Test
    fun blogsOfACategoryNotStoredShowNoCategoryName() {
        // Synchronized because the relay's threads add to the list while the test thread reads it.
        val asked = Collections.synchronizedList(ArrayList<String>())
        // Categories are answered with an empty list, so the app stores none.
        val relay = TestSupport.relay(server, asked, mapOf("categories" to { ex -> TestSupport.answer(ex, 200, """{"data":[]}""".toByteArray()) }))
        TestSupport.signIn("sara@example.com", "sara1234")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The wait is on the request itself, since the category store stays empty.
        waitUntil("categories") { "categories" in asked }
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_subjects
        val feed = feedOf(activity)
        waitUntil("feed") { feed.adapter!!.itemCount > 0 }
        // With no stored categories, the category name is empty in the row and then in the
        // details.
        assertEquals("", feed.row(0).text(R.id.categoryNameTv))
        feed.row(0).findViewById<View>(R.id.postImg).performClick()
        waitUntil("details") { activity.top()?.view?.text(R.id.titleTv) == "Write three good things" }
        assertEquals("", activity.top()!!.requireView().text(R.id.categoryNameTv))
        relay.stop(0)
    }

    @Test
    fun rowOpensEditFormCategoryProfileAndBlogGrid() {
        val activity = openBlogsTab("sara@example.com", "sara1234")
        val feed = feedOf(activity)
        // The edit icon on the signed-in user's own row opens the edit form.
        feed.row(2).findViewById<View>(R.id.edirImg).performClick()
        waitUntil("edit form") { activity.top() is UpdateBlogFragment }
        assertEquals("Dates for energy", activity.top()!!.requireView().text(R.id.etBlogTitle))
        activity.onBackPressed()

        // Row 0 is lina's "Mental health" blog; that category holds three blogs.
        feed.row(0).findViewById<View>(R.id.categoryNameTv).performClick()
        waitUntil("category") { activity.top().let { it is BlogsFragment && it.view != null } }
        val category = activity.top()!!.requireView().findViewById<RecyclerView>(R.id.subjectsRv)
        waitUntil("category rows") { category.childCount > 0 }
        activity.onBackPressed()

        feed.row(0).findViewById<View>(R.id.userImg).performClick()
        waitUntil("profile") { activity.top() is MyAccountFragmentV2 }
        val profile = activity.top()!!
        // The profile gets the author's id as its userId argument.
        assertEquals(3, profile.requireArguments().getInt("userId"))
        waitUntil("profile name") { profile.view?.text(R.id.tvUserName) == "Lina Khaled" }
        // Meanwhile the category list got no more pages of the general feed.
        assertEquals(listOf(3, 3, 3), (category.adapter as Subjects).itemList.map { it.category_id })
        activity.onBackPressed()

        // The author's name opens a different screen from the avatar: a grid of that user's blogs.
        feed.row(0).findViewById<View>(R.id.userNameTv).performClick()
        waitUntil("blog grid") { activity.top() is FirstFragment }
        val grid = activity.top()!!
        waitUntil("her four blogs") { grid.view?.findViewById<RecyclerView>(R.id.blogsRv)?.adapter?.itemCount == 4 }
    }
}
