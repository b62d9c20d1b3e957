/*
 * Opens the edit form for the user's own blog from the feed and checks that it is filled from that
 * blog. It then refuses an empty title, adds an image, renames the blog, changes its category and
 * saves. The feed row and the server's copy are both checked afterwards, including that the old
 * image is still there beside the new one.
 */
package com.health.creen.blogs

import android.graphics.BitmapFactory
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.health.creen.R
import com.health.creen.TestSupport
import com.health.creen.TestSupport.waitUntil
import com.health.creen.ui.fragments.main.blogs.UpdateBlogFragment
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubserver.BackendServer

@RunWith(RobolectricTestRunner::class)
class UpdateBlogTest {
    private lateinit var server: BackendServer

    @Before fun start() { server = TestSupport.startBackend() }
    @After fun stop() { server.stop() }

    @Test
    fun savesTheFilledFormWithItsImagesAndANewOne() {
        val activity = openBlogsTab("sara@example.com", "sara1234")
        val feed = feedOf(activity)
        // Row 2 is sara's blog 10, "Nutrition", with one image.
        feed.row(2).findViewById<View>(R.id.edirImg).performClick()
        waitUntil("edit form") { activity.top() is UpdateBlogFragment }
        val update = activity.top()!!
        val form = update.requireView()
        assertEquals("Dates for energy", form.text(R.id.etBlogTitle))
        assertEquals("Three dates give quick energy before a long run.", form.text(R.id.etBlogDetails))
        assertEquals("Nutrition", form.text(R.id.etCatgs))
        val covers = form.findViewById<RecyclerView>(R.id.coversRv)
        // Two cells: the blog's one image and the add cell.
        waitUntil("image and add cell") { covers.childCount == 2 }

        form.findViewById<EditText>(R.id.etBlogTitle).setText("")
        form.findViewById<View>(R.id.shareTv).performClick()
        // The empty title is refused before any request is sent.
        assertNotNull(form.findViewById<EditText>(R.id.etBlogTitle).error)

        // Child 1 is the add cell, after the existing image.
        tap(covers, covers.getChildAt(1))
        pickImage(activity, "blog5.png")
        // The new image makes 3 cells.
        waitUntil("picked image") { covers.adapter!!.itemCount == 3 }
        form.findViewById<EditText>(R.id.etBlogTitle).setText("Dates before a run")
        pickTypedCategory(form, "Sl") // "Sleep", id 4
        form.findViewById<View>(R.id.shareTv).performClick()
        waitUntil("screen closed") { !update.isAdded }
        assertEquals("Your blog has been saved", ShadowToast.getTextOfLatestToast())
        // The feed row shows the new title after saving.
        assertEquals("Dates before a run", feed.row(2).text(R.id.postTitleTv))
        val blog = serverBlog(10).body()!!.data!!
        assertEquals("Dates before a run", blog.title)
        assertEquals(4, blog.category_id)
        // The old image went up again beside the new one, both as images.
        assertEquals(2, blog.images.size)
        for (image in blog.images) {
            val bytes = URL(image.url).readBytes()
            // Each stored image is downloaded and decoded, and the test expects both to be 48
            // pixels wide.
            assertEquals(48, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        }
    }
}
