/*
 * Checks the sport tab of the main screen against a local backend reached through a relay that
 * records each endpoint the app calls. Every test must call openSportTab, because stop also stops
 * the relay that it sets. openSportTab builds MainActivity, switches to the sport tab and returns
 * that tab's view. A club handler supplies the users/club answer, and an optional channel handler
 * the channel answer. Latches hold an answer back so a test can destroy the activity first, then
 * check that the late answer changes neither the screen nor the requests that follow.
 */
package com.health.creen

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.health.creen.TestSupport.answer
import com.health.creen.TestSupport.settle
import com.health.creen.ui.activities.main.MainActivity
import com.health.creen.utils.AppPreferenceManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.Collections
import java.util.concurrent.CountDownLatch
import kotlinx.android.synthetic.main.fragment_sportapp.view.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.BackendServer

@RunWith(RobolectricTestRunner::class)
class SportAppTest {
    private lateinit var server: BackendServer
    private lateinit var relay: HttpServer
    /**
     * Synchronised because the relay adds endpoints from its own threads while the test thread
     * reads the list.
     */
    private val asked = Collections.synchronizedList(ArrayList<String>())
    /**
     * Kept as the controller, not the activity, so a test can drive pause, stop and destroy
     * itself.
     */
    private lateinit var screen: ActivityController<MainActivity>

    @Before
    fun start() {
        server = TestSupport.startBackend()
        TestSupport.signIn("sara@example.com", "sara1234")
    }

    @After
    fun stop() {
        relay.stop(0)
        server.stop()
    }

    /**
     * The sport tab, the app asking through a relay that notes each endpoint and passes it to the
     * stand-in, but lets [club] answer users/club (only a test may say "paid") and [channel] channel.
     */
    private fun openSportTab(club: ((HttpExchange) -> Unit)?, channel: ((HttpExchange) -> Unit)? = null): View {
        // The map holds only the handlers that were given. openSportTab(null) therefore leaves
        // both users/club and channel to the backend's own answers.
        relay = TestSupport.relay(server, asked, listOfNotNull(club?.let { "users/club" to it }, channel?.let { "channel" to it }).toMap())
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen.get().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_sorts
        return screen.get().fragment3.requireView()
    }

    /**
     * Any dialog still showing counts here as the loading indicator.
     */
    private fun loadingShown() = ShadowDialog.getShownDialogs().any { it.isShowing }

    @Test
    fun unpaidClubKeepsTheTabWithoutChannel() {
        val tab = openSportTab(null)
        // Waits for both the request and the end of loading, since the views are read only once
        // loading has finished.
        TestSupport.waitUntil("the club check's end") { "users/club" in asked && !loadingShown() }
        assertEquals(View.VISIBLE, tab.offlineView.visibility)
        assertEquals(View.GONE, tab.channelView.visibility)
        assertEquals(0, tab.advntgsContainer.childCount)
        assertFalse("channel" in asked)
    }

    @Test
    fun paidClubShowsTheChannelAndAdvantages() {
        val tab = openSportTab({ answer(it, 200, """{"data":"paid"}""".toByteArray()) })
        TestSupport.waitUntil("the channel") { tab.channelView.visibility == View.VISIBLE && !loadingShown() }
        assertEquals("Creen Sport Club", tab.channelName.text.toString())
        assertEquals(View.GONE, tab.offlineView.visibility)
        // This test overrides only users/club, so the stored channel URL comes from the backend's
        // own channel answer.
        assertEquals("https://www.youtube.com/watch?v=M7lc1UVf-VE", AppPreferenceManager.getInstance(TestSupport.app).channel)
        assertEquals(TestSupport.app.resources.getStringArray(R.array.sportAppArray).size, tab.advntgsContainer.childCount)
    }

    @Test
    fun channelAnsweredAfterTheScreenClosedShowsNothing() {
        val gate = CountDownLatch(1)
        // The channel handler blocks on the latch on the relay's thread. The request is therefore
        // recorded in asked before its answer is sent.
        val tab = openSportTab({ answer(it, 200, """{"data":"paid"}""".toByteArray()) }) {
            gate.await()
            answer(it, 200, """{"data":{"title":"Creen Sport Club","url":"https://youtu.be/M7lc1UVf-VE"}}""".toByteArray())
        }
        TestSupport.waitUntil("the channel request") { "channel" in asked }
        screen.pause().stop().destroy() // the user leaves the app meanwhile
        gate.countDown()
        // The late answer must still be saved, but the destroyed screen's channel view must stay
        // gone.
        TestSupport.waitUntil("the channel saved") { AppPreferenceManager.getInstance(TestSupport.app).channel == "https://youtu.be/M7lc1UVf-VE" }
        assertEquals(View.GONE, tab.channelView.visibility)
    }

    @Test
    fun paidAnswerAfterTheScreenClosedAsksNoChannel() {
        val gate = CountDownLatch(1)
        openSportTab({ gate.await(); answer(it, 200, """{"data":"paid"}""".toByteArray()) })
        // The other tabs have their answers; the club check waits.
        TestSupport.waitUntil("the other tabs' requests") { listOf("users/club", "categories", "blogs", "profile").all { it in asked } }
        settle()
        screen.pause().stop().destroy() // the user leaves the app meanwhile
        gate.countDown()
        settle()
        assertFalse("channel" in asked)
    }

    @Test
    fun clubCheckWithoutAnswerEndsTheLoading() {
        // Closing the exchange without a response makes the request fail. Loading must still end,
        // and no channel may be requested.
        val tab = openSportTab({ it.close() }) // the connection drops
        TestSupport.waitUntil("the club check's end") { "users/club" in asked && !loadingShown() }
        assertEquals(View.GONE, tab.channelView.visibility)
        assertFalse("channel" in asked)
    }
}
