/*
 * Drives the signed-in main screen through Robolectric against a local backend. setUp starts the
 * backend and then signs in, so the activity the test builds already has a user, and tearDown
 * stops that same server. The test first walks the bottom navigation, checking that only one tab
 * fragment is visible at a time and that the floating button shows only on the subjects tab. It
 * then follows the + button into CreateBlogFragment and back. Last, it checks the back key's
 * order: full screen on the video is left first, and the home tab then closes the app.
 */
package com.health.creen

import android.view.KeyEvent
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.health.creen.ui.activities.main.MainActivity
import com.health.creen.ui.fragments.main.blogs.CreateBlogFragment
import com.health.creen.utils.AppPreferenceManager
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.BackendServer

/** Job 5: the main screen's tabs, its + button and the back key. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: BackendServer

    @Before fun setUp() {
        server = TestSupport.startBackend()
        TestSupport.signIn("sara@example.com", "sara1234")
    }
    @After fun tearDown() = server.stop()

    @Test
    fun tabsPlusButtonAndBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        val fab = activity.findViewById<View>(R.id.fab)
        // Home first, with the categories that "create blog" offers.
        TestSupport.waitUntil("categories") { AppPreferenceManager.getInstance(activity).cat != null }
        // Each pair links a menu item to the activity's fragment for it. The list ends on home, so
        // the loop leaves the app on its start tab.
        val tabs = listOf(R.id.navigation_subjects to activity.fragment2, R.id.navigation_sorts to activity.fragment3,
            R.id.navigation_account to activity.fragment4, R.id.navigation_home to activity.fragment1)
        for ((item, fragment) in tabs) {
            nav.selectedItemId = item
            TestSupport.waitUntil("tab $item") { fragment.isVisible }
            // Every tab's fragment is mapped out and only the visible ones kept. The assertion
            // therefore fails if an earlier tab stays visible beside the one just selected.
            assertEquals(listOf(fragment), tabs.map { it.second }.filter { it.isVisible })
            // Both sides are booleans. On the subjects tab both must be true, and on every other
            // tab both false; for the account tab, false == false passes.
            assertEquals(item == R.id.navigation_subjects, fab.visibility == View.VISIBLE)
        }
        nav.selectedItemId = R.id.navigation_subjects
        fab.performClick()
        val container = activity.supportFragmentManager
        TestSupport.waitUntil("create blog") { container.findFragmentById(R.id.container) is CreateBlogFragment }
        activity.onBackPressed()
        TestSupport.waitUntil("back to blogs") { container.findFragmentById(R.id.container) !is CreateBlogFragment }
        assertTrue(activity.fragment2.isVisible)

        // Back first leaves the video's full screen.
        val player = activity.fragment3.requireView().findViewById<YouTubePlayerView>(R.id.youTubePlayerView)
        // This player sits on the sports tab while the subjects tab is selected. The next back
        // press must only leave full screen and must not finish the activity.
        player.enterFullScreen()
        activity.onBackPressed()
        assertFalse(player.isFullScreen())
        assertFalse(activity.isFinishing)
        // The back key on the home tab closes the app.
        nav.selectedItemId = R.id.navigation_home
        TestSupport.waitUntil("home") { activity.fragment1.isVisible }
        // A key press is sent as its down and up events. isFinishing is read only after the up
        // event has been dispatched.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }
}
