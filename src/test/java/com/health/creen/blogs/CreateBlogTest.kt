/*
 * Walks the create-blog form, opened from the feed's floating button. Each send stops at the first
 * thing missing, in this order: title, details, image, category. Then a server error leaves the
 * form as it was, and a last send saves, closes the form and puts the new blog first in the feed.
 * The saved blog is finally read back from the server.
 */
package com.health.creen.blogs

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.health.creen.R
import com.health.creen.TestSupport
import com.health.creen.TestSupport.waitUntil
import com.health.creen.ui.adapters.Subjects
import com.health.creen.ui.fragments.main.blogs.CreateBlogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.BackendServer

@RunWith(RobolectricTestRunner::class)
class CreateBlogTest {
    private lateinit var server: BackendServer

    @Before fun start() { server = TestSupport.startBackend() }
    @After fun stop() { server.stop() }

    @Test
    fun refusesEachMissingFieldInOrderThenPublishesToTheFeed() {
        val activity = openBlogsTab("omar@example.com", "omar1234")
        // The floating button on the feed opens the form.
        activity.findViewById<View>(R.id.fab).performClick()
        waitUntil("create form") { activity.top() is CreateBlogFragment }
        val create = activity.top()!!
        val form = create.requireView()
        val send = form.findViewById<View>(R.id.shareTv)

        // With nothing filled in, the title gets the error first.
        send.performClick()
        assertNotNull(form.findViewById<EditText>(R.id.etBlogTitle).error)
        form.findViewById<EditText>(R.id.etBlogTitle).setText("Morning stretch")
        send.performClick()
        assertNotNull(form.findViewById<EditText>(R.id.etBlogDetails).error)
        form.findViewById<EditText>(R.id.etBlogDetails).setText("Five minutes after waking.")
        send.performClick()
        // The image check reports through a toast, not a field error.
        assertEquals("Please add at least one image", ShadowToast.getTextOfLatestToast())

        val covers = form.findViewById<RecyclerView>(R.id.coversRv)
        // The covers list starts with a single cell, the one that adds an image.
        waitUntil("add cell") { covers.childCount == 1 }
        // The cell takes a touch tap rather than performClick, because its listener reads touch
        // events.
        tap(covers, covers.getChildAt(0))
        pickImage(activity, "blog3.png")
        // The picked image adds a cell, making 2.
        waitUntil("picked image") { covers.adapter!!.itemCount == 2 }
        send.performClick()
        assertEquals("Please choose a category", ShadowToast.getTextOfLatestToast())

        // The dropdown opens on a touch; the second entry is "Nutrition" (id 2).
        val categories = form.findViewById<AutoCompleteTextView>(R.id.etCatgs)
        val t = SystemClock.uptimeMillis()
        // The category dropdown opens on a touch rather than on focus.
        categories.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        categories.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        waitUntil("dropdown") { categories.isPopupShowing }
        val list = shadowOf(TestSupport.app).latestPopupWindow.contentView as ListView
        waitUntil("dropdown rows") { list.childCount > 1 }
        // Index 1 is the second entry.
        list.performItemClick(list.getChildAt(1), 1, list.adapter.getItemId(1))
        assertEquals("Nutrition", categories.text.toString())
        // Then "Sleep" (id 4), the one left when "Sl" is typed.
        pickTypedCategory(form, "Sl")
        assertEquals("Sleep", categories.text.toString())

        // An error answer ends the loading and leaves the form as it was.
        val relay = TestSupport.relay(server, mutableListOf(), mapOf("blogs/create" to { ex -> TestSupport.answer(ex, 500, ByteArray(0)) }))
        send.performClick()
        // No showing dialog means the loading dialog has been dismissed after the error.
        waitUntil("the error's end") { ShadowDialog.getShownDialogs().none { it.isShowing } }
        assertEquals("Sleep", categories.text.toString())
        relay.stop(0)
        // The API address goes back to the server, away from the stopped relay.
        System.setProperty("creen.api.url", server.apiUrl())

        send.performClick()
        waitUntil("screen closed") { !create.isAdded }
        assertEquals("Your blog has been saved", ShadowToast.getTextOfLatestToast())
        val feed = feedOf(activity).adapter as Subjects
        // The feed reloads and shows the new blog first.
        waitUntil("feed refreshed") { feed.itemList.first().title == "Morning stretch" }
        val blog = serverBlog(feed.itemList.first().id).body()!!.data!!
        assertEquals("Five minutes after waking.", blog.content)
        assertEquals(4, blog.category_id)
        // One picked image gives exactly one stored image.
        assertEquals(1, blog.images.size)
    }
}
