/*
 * Checks that CategoriesFragment, added on top of the blogs tab, shows two tabs, and that the
 * BlogsFragment behind each tab loads a list that starts with the expected blog.
 */
package com.health.creen.blogs

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.health.creen.R
import com.health.creen.TestSupport
import com.health.creen.TestSupport.waitUntil
import com.health.creen.ui.fragments.main.CategoriesFragment
import com.health.creen.ui.fragments.main.blogs.BlogsFragment
import com.health.creen.utils.extenstions.addFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.BackendServer

@RunWith(RobolectricTestRunner::class)
class CategoriesTest {
    private lateinit var server: BackendServer

    @Before fun start() { server = TestSupport.startBackend() }
    @After fun stop() { server.stop() }

    @Test
    fun bothTabsShowBlogLists() {
        val activity = openBlogsTab("lina@example.com", "lina1234")
        val categories = CategoriesFragment()
        // addFragment puts the screen in place; its view exists only once the looper has run the
        // transaction.
        activity.addFragment(categories)
        waitUntil("opened") { categories.view != null }
        val tabs = categories.requireView().findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Follows", "Favourites"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        for (tab in 0..1) {
            tabs.getTabAt(tab)!!.select()
            // The child BlogsFragment instances are picked by position, which relies on them being
            // kept in tab order.
            val page = categories.childFragmentManager.fragments.filterIsInstance<BlogsFragment>()[tab]
            // The page's view is null until its tab has built it, so a missing view counts as zero
            // rows.
            waitUntil("tab $tab rows") { page.view?.findViewById<RecyclerView>(R.id.subjectsRv)?.childCount ?: 0 > 0 }
            assertEquals("Write three good things", page.requireView().findViewById<RecyclerView>(R.id.subjectsRv).row(0).text(R.id.postTitleTv))
        }
    }
}
